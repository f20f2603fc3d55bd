/*
 * Checks the single-address screen: an invalid address is flagged while typed and blocks saving,
 * while a valid one is stored under "url" and opened in the browser as the screen closes.
 */
package com.solsatro.bdhybrid

import android.widget.EditText
import cn.cb.baselibrary.utils.SPUtils
import com.google.android.material.textfield.TextInputLayout
import com.solsatro.bdhybrid.activity.SetUrlActivity
import com.solsatro.x5.BrowserActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetUrlActivityTest {
    @Before
    fun setUp() = freshPrefs()

    @Test
    fun checksStoresAndOpensAddress() {
        val screen = open(SetUrlActivity::class.java)
        val input = screen.findViewById<EditText>(R.id.input_text)
        val save = screen.findViewById<android.view.View>(R.id.btn_save)
        input.setText("not an address")
        // The error sits on the surrounding layout and appears on text change, before save is
        // pressed.
        assertEquals("不合法的URL", screen.findViewById<TextInputLayout>(R.id.input_text_layout).error?.toString())
        save.performClick()
        assertNull(shadowOf(screen).nextStartedActivity)
        // Nothing was written, so the fallback comes back.
        assertEquals("none", SPUtils.getInstance().getString("url", "none"))

        input.setText("http://127.0.0.1:8080/app")
        save.performClick()
        // The same screen is reused, so the failed save left no intent queued ahead of this one.
        val intent = next(screen)
        assertEquals(BrowserActivity::class.java.name, intent.component!!.className)
        assertEquals("http://127.0.0.1:8080/app", intent.getStringExtra("paramUrl"))
        assertEquals("http://127.0.0.1:8080/app", SPUtils.getInstance().getString("url", ""))
        assertTrue(screen.isFinishing)
    }
}
