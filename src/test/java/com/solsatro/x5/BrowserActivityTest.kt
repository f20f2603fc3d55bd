/*
 * Tests BrowserActivity's own handling of its page: the URL it loads from the intent, the progress
 * bar and alerts driven by its WebView clients, back-key navigation through page history, the
 * settings button, and the platform switch set up by doAction switchPlatform. Each test starts its
 * own activity through browser(). The switch test stores the two module URLs in SPUtils before the
 * activity starts. Client callbacks are invoked by hand on the shadow WebView's clients, and the
 * main looper is idled so posted UI updates take effect.
 */
package com.solsatro.x5

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import cn.cb.baselibrary.NO_SERVER
import cn.cb.baselibrary.utils.SPUtils
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.solsatro.network.data.Data
import com.solsatro.x5.BridgePage.Companion.PAGE
import com.solsatro.x5.BridgePage.Companion.browser
import com.solsatro.x5.BridgePage.Companion.idle
import com.solsatro.x5.BridgePage.Companion.page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {

    @Test
    fun loadsParamUrlShowsProgressAndAlerts() {
        val activity = browser().get()
        val view = page(activity).view
        val web = shadowOf(view)
        // Without isPlugin, the paramUrl extra is loaded unchanged.
        assertEquals(PAGE, web.lastLoadedUrl)

        val bar = activity.findViewById<LinearProgressIndicator>(R.id.browser_progress_bar)
        // After a start and 40% progress, the bar shows that value and stays visible until
        // onPageFinished hides it.
        web.webViewClient.onPageStarted(view, PAGE, null)
        web.webChromeClient!!.onProgressChanged(view, 40)
        idle()
        assertEquals(40, bar.progress)
        assertTrue(bar.isShown)
        web.webViewClient.onPageFinished(view, PAGE)
        idle()
        assertFalse(bar.isShown)

        // The alert is shown as a toast of the page URL and the message joined by a space; a null
        // JsResult is enough here.
        web.webChromeClient!!.onJsAlert(view, PAGE, "保存成功", null)
        assertEquals("$PAGE 保存成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pluginBuildAddsUserAndTicket() {
        val intent = Intent().putExtra("paramUrl", PAGE).putExtra("isPlugin", true)
            .putExtra("username", "u1").putExtra("ssoTicket", "t1")
        val activity = browser(intent).get()
        // With isPlugin set, the username and ssoTicket extras are appended to the URL as query
        // parameters.
        assertEquals("$PAGE?username=u1&ssoTicket=t1", shadowOf(page(activity).view).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInPageHistoryThenCloses() {
        val activity = browser().get()
        val web = shadowOf(page(activity).view)
        // Two history entries let the first back press step back to PAGE instead of closing.
        web.pushEntryToHistory(PAGE)
        web.pushEntryToHistory(NO_SERVER + "list.html")
        back(activity)
        assertEquals(1, web.goBackInvocations)
        assertEquals(PAGE, page(activity).view.url)
        assertFalse(activity.isFinishing)
        back(activity)
        // With no earlier entry left, the second back press finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsViewOpensModuleChoice() {
        val activity = browser().get()
        activity.findViewById<View>(R.id.set_view).performClick()
        // The target screen is compared only by its component class name.
        assertEquals("com.solsatro.bdhybrid.activity.SelectModuleActivity",
            shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun switchPlatformShowsButtonAndTapReloadsOtherModule() {
        val law = NO_SERVER + "law"
        val sup = NO_SERVER + "sup"
        // The tap reads these URLs: platformType 0 leads to secondValue and platformType 1 leads
        // to firstValue.
        SPUtils.getInstance().put(Data.MultiModule.firstValue, law)
        SPUtils.getInstance().put(Data.MultiModule.secondValue, sup)
        val controller = browser()
        // 行政执法 (platformType 0) offers 执法监督
        switchTo(controller.get(), """{"actionType":"switchPlatform","platformType":0,"switchName":"执法监督","isShow":true}""")
        assertEquals(sup, shadowOf(page(controller.get()).view).lastLoadedUrl)
        // The chosen URL is also saved as HLJ_CURRENT_PARAM_URL.
        assertEquals(sup, SPUtils.getInstance().getString(Data.MultiModule.HLJ_CURRENT_PARAM_URL, ""))
        // and back
        switchTo(controller.get(), """{"actionType":"switchPlatform","platformType":1,"switchName":"行政执法","isShow":true}""")
        assertEquals(law, shadowOf(page(controller.get()).view).lastLoadedUrl)

        val activity = controller.get()
        // With isShow false the switch button is hidden; this call's answer is not checked.
        page(activity).call("doAction", """{"actionType":"switchPlatform","platformType":0,"switchName":"x","isShow":false}""", "h")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.switch_layout).visibility)
    }

    private fun back(activity: BrowserActivity) {
        // Sends a full key press, down then up, then idles so any posted navigation or finish
        // takes effect.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    private fun switchTo(activity: BrowserActivity, data: String) {
        assertEquals(BridgePage.answer("s", true), page(activity).call("doAction", data, "s"))
        val switch = activity.findViewById<View>(R.id.switch_layout)
        assertEquals(View.VISIBLE, switch.visibility)
        // The button text must equal the switchName cut out of the JSON text.
        assertEquals(data.substringAfter("switchName\":\"").substringBefore('"'), activity.findViewById<TextView>(R.id.switch_tv).text)
        // Tapping loads the other module, and idling lets that load happen before the caller
        // checks lastLoadedUrl.
        switch.performClick()
        idle()
    }
}
