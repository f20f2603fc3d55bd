package com.solsatro.x5

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import cn.cb.baselibrary.freshFileProvider
import cn.cb.baselibrary.utils.SPUtils
import com.solsatro.network.data.Data
import com.solsatro.network.data.Network
import com.solsatro.network.service.UpdateService
import com.solsatro.x5.web.JsBridgeWebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Steps shared by DocActivityTest, DownloadTest and FileChooserTest: the browser and its page. */
object X5FileKit {
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** BrowserActivity on a page; its update check goes to a closed local port. */
    fun browser(): BrowserActivity {
        freshFileProvider()
        SPUtils.getInstance().put(Data.MultiModule.lastValue, "http://127.0.0.1:1/")
        UpdateService.instance = Network.createUpdateService(UpdateService::class.java)
        val intent = Intent().putExtra("paramUrl", "http://127.0.0.1:1/page")
        return Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
    }

    fun page(a: Activity): WebView = find(a.window.decorView)!!

    private fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** What the page does: window.BDPJsBridge.call(method, data, id). Gives the page's last answer. */
    fun call(a: Activity, method: String, data: String, id: String = "1"): String? {
        (shadowOf(page(a)).getJavascriptInterface("BDPJsBridge") as JsBridgeWebView.Bridge).call(method, data, id)
        idle()
        return shadowOf(page(a)).lastEvaluatedJavascript
    }

    /** Background downloads post back to the main thread: idle until [done] (10 s at most). */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(500) { if (done()) return; Thread.sleep(20); idle(20) }
        throw AssertionError("timed out waiting for $what")
    }
}
