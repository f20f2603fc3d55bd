/*
 * Calls the bridge methods through BridgePage, which invokes the BDPJsBridge JavaScript interface
 * directly, idles the main looper and returns the last script the activity evaluated in the
 * WebView. answer(id, ok, data) builds the expected window.BDPJsBridgeCallback call, and a null
 * result means no script was evaluated. Calls that open another screen are followed through the
 * shadow activity's started intents. For scanning, the result is handed back with receiveResult,
 * and the answer is checked after that.
 */
package com.solsatro.x5

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solsatro.x5.BridgePage.Companion.answer
import com.solsatro.x5.BridgePage.Companion.browser
import com.solsatro.x5.BridgePage.Companion.page
import com.solsatro.x5.widget.WatermarkLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.yzq.zxinglibrary.android.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The bridge as the page calls it in BrowserActivity: window.BDPJsBridge.call(method, data, callbackId). */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Built per test instance, so each test gets a fresh activity and page.
     */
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
        // WatermarkLayout's root is a ConstraintLayout whose first child holds the text views; a
        // new layout built after saveUserInfo shows the saved name and card next to the place
        // passed to get.
        val label = WatermarkLayout(activity).get("126.5", "45.8", "哈尔滨").let { (it as ConstraintLayout).getChildAt(0) as ConstraintLayout }
        val texts = (0 until label.childCount).mapNotNull { (label.getChildAt(it) as? TextView)?.text?.toString() }
        assertTrue(texts.toString(), texts.containsAll(listOf("张三", "A123", "哈尔滨")))
    }

    @Test
    fun finishClosesWithResultOk() {
        // finish sends no callback: the activity closes with RESULT_OK and no answer script is
        // evaluated.
        assertNull(page.call("finish", "", "f"))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun callPhoneOpensDialer() {
        assertEquals(answer("c", true), page.call("doAction", """{"actionType":"callPhone","phoneNum":"12345"}""", "c"))
        // The dialer is started for a result, so it shows up in nextStartedActivityForResult
        // rather than as a plain start.
        val dial = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:12345"), dial.data)
    }

    @Test
    fun errorsReachThePage() {
        // Blank data is refused, and the data of a failure answer is a quoted JSON string.
        assertEquals(answer("b", false, "\"parameter data is blank\""), page.call("doAction", " ", "b"))
        // Truncated JSON fails while being parsed; only the prefix is checked, leaving the
        // parser's own message out of the assertion.
        assertTrue(page.call("doAction", "{\"actionType\":\"callPhone\",", "j")!!.startsWith("window.BDPJsBridgeCallback(\"j\", false, \""))
        assertEquals(answer("m", false, "\"no such method: nope\""), page.call("nope", "{}", "m"))
        // an unknown action does nothing but is answered
        assertEquals(answer("a", true), page.call("doAction", """{"actionType":"nope"}""", "a"))
        // None of the failed or unknown calls above started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun takeScanHandsScannedTextToPage() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // With the camera permission denied, takeScan answers with a failure at once.
        assertEquals(answer("s", false, "\"未开启 摄像头 相关权限\""), page.call("takeScan", "", "s"))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        page.call("takeScan", "", "s")
        // With permission, takeScan starts the scanner for a result and holds its answer until
        // that result comes back.
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        // the scanner sees a QR code in its preview
        val scanner = Robolectric.buildActivity(CaptureActivity::class.java, scan).setup().get()
        // The scanner's private camera field is read by reflection to reach the shadow camera and
        // its preview size.
        val camera = CaptureActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scanner) as Camera
        val size = camera.parameters.previewSize
        // The QR matrix has the preview's size, so byte i maps to column i % width and row i /
        // width.
        val code = QRCodeWriter().encode("SCAN-42", BarcodeFormat.QR_CODE, size.width, size.height)
        // Each byte is one luminance sample: 0 for a dark module and -1 (0xFF) for a light one.
        shadowOf(camera).invokePreviewCallback(ByteArray(size.width * size.height) { i -> if (code[i % size.width, i / size.width]) 0 else -1 })
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        // Robolectric does not deliver activity results by itself, so the scanner's result intent
        // is passed back by hand.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
        BridgePage.idle()
        // The scanned text reaches the page under the original callback id s.
        assertEquals(answer("s", true, "\"SCAN-42\""), shadowOf(page.view).lastEvaluatedJavascript)
    }
}
