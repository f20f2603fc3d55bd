package com.solsatro.x5

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solsatro.x5.BridgePage.Companion.answer
import com.solsatro.x5.BridgePage.Companion.browser
import com.solsatro.x5.BridgePage.Companion.page
import com.solsatro.x5.widget.WatermarkLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The bridge as the page calls it in BrowserActivity: window.BDPJsBridge.call(method, data, callbackId). */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val activity = browser().get()
    private val page = page(activity)

    @Test
    fun toastAndJsTestShowTextAndAnswer() {
        assertEquals(answer("1", true), page.call("toast", "已保存", "1"))
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        assertEquals(answer("2", true), page.call("jsTest", "hi", "2"))
        assertEquals("hi 2111", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedUserIsShownInWatermark() {
        assertEquals(answer("u", true), page.call("saveUserInfo", """{"userName":"张三","userCard":"A123"}""", "u"))
        val label = WatermarkLayout(activity).get("126.5", "45.8", "哈尔滨").let { (it as ConstraintLayout).getChildAt(0) as ConstraintLayout }
        val texts = (0 until label.childCount).mapNotNull { (label.getChildAt(it) as? TextView)?.text?.toString() }
        assertTrue(texts.toString(), texts.containsAll(listOf("张三", "A123", "哈尔滨")))
    }

    @Test
    fun finishClosesWithResultOk() {
        assertNull(page.call("finish", "", "f"))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun callPhoneOpensDialer() {
        assertEquals(answer("c", true), page.call("doAction", """{"actionType":"callPhone","phoneNum":"12345"}""", "c"))
        val dial = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:12345"), dial.data)
    }

    @Test
    fun errorsReachThePage() {
        assertEquals(answer("b", false, "\"parameter data is blank\""), page.call("doAction", " ", "b"))
        assertTrue(page.call("doAction", "{\"actionType\":\"callPhone\",", "j")!!.startsWith("window.BDPJsBridgeCallback(\"j\", false, \""))
        assertEquals(answer("m", false, "\"no such method: nope\""), page.call("nope", "{}", "m"))
        // an unknown action does nothing but is answered
        assertEquals(answer("a", true), page.call("doAction", """{"actionType":"nope"}""", "a"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
