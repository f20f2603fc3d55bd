package com.solsatro.x5

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import cn.cb.baselibrary.NO_SERVER
import cn.cb.baselibrary.freshFileProvider
import cn.cb.baselibrary.utils.SPUtils
import com.solsatro.network.data.Data
import com.solsatro.x5.web.JsBridgeWebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The page's side of the bridge: window.BDPJsBridge.call(...) and the answer the page then gets. */
class BridgePage(parent: ViewGroup) {
    val web = parent.getChildAt(0) as JsBridgeWebView
    val view = web.view as WebView

    fun call(method: String, data: String, id: String = "1"): String? {
        (shadowOf(view).getJavascriptInterface("BDPJsBridge") as JsBridgeWebView.Bridge).call(method, data, id)
        idle()
        return shadowOf(view).lastEvaluatedJavascript
    }

    companion object {
        const val PAGE = NO_SERVER + "index.html"

        fun answer(id: String, ok: Boolean, data: String = "null") = "window.BDPJsBridgeCallback(\"$id\", $ok, $data)"

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** BrowserActivity as SplashActivity starts it; its update check goes to a closed local port. */
        fun browser(intent: Intent = Intent().putExtra("paramUrl", PAGE)) = run {
            freshFileProvider()
            SPUtils.getInstance().put(Data.MultiModule.lastValue, NO_SERVER)
            intent.setClass(RuntimeEnvironment.getApplication(), BrowserActivity::class.java)
            Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().also { idle() }
        }

        /** The page of BrowserActivity, of BrowserFragment's host or of DocActivity. */
        fun page(a: Activity) = BridgePage(a.findViewById<ViewGroup>(R.id.web_view_parent) ?: a.findViewById(R.id.doc_web_view_parent))
    }
}
