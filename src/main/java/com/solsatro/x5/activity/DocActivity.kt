/*
 * Hosts a document web page in an X5 WebView and routes the results of activities started from
 * that page back to it. onCreate builds the JavaScript bridge and then the WebView. The WebView
 * depends on the bridge and on views found in initView, so both must exist first. One result
 * launcher is shared by the bridge, the file-chooser callback and the page's own requests. Its
 * handler picks the receiver of each result from the returned intent's scheme and its
 * INTENT_HANDLER extra.
 */
package com.solsatro.x5.activity

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.activity.result.contract.ActivityResultContracts

import com.solsatro.network.data.Data
import com.solsatro.x5.R
import com.solsatro.x5.activity.base.X5BaseActivity
import com.solsatro.x5.provide.BDPJsBridge
import com.solsatro.x5.provide.BDPValueCallback
import com.solsatro.x5.provide.INTENT_HANDLER
import com.solsatro.x5.provide.JS_NAME_OPEN_DOC
import com.solsatro.x5.provide.JS_NAME_TAKE_PHOTO
import com.solsatro.x5.provide.JS_NAME_TAKE_VIDEO
import com.solsatro.x5.web.JsBridgeWebView
import com.solsatro.x5.web.WVChromeClient
import com.solsatro.x5.web.base.BaseWebViewClient
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.hjq.toast.ToastUtils
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView

import java.io.File

class DocActivity : X5BaseActivity() {
    private var mWebView: JsBridgeWebView? = null
    private var mChromeClient: WVChromeClient? = null

    /**
     * Replaced on each file-chooser request from the page and kept so the launcher's result can be
     * handed back to it; while it is null, results meant for it are dropped by the safe calls.
     */
    private var mValueCallback: BDPValueCallback? = null
    private lateinit var mPageLoadingProgressBar: LinearProgressIndicator
    private lateinit var mViewParent: ViewGroup
    private lateinit var bdpJsBridge: BDPJsBridge
    /**
     * Registered in the property initializer, at construction, because result launchers must be
     * registered before the activity starts. Example: a RESULT_OK intent with a content URI goes
     * to the file chooser, while a non-content intent whose INTENT_HANDLER extra equals
     * JS_NAME_OPEN_DOC makes the page refresh its document list.
     */
    private val launcher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result?.data == null || result.resultCode != RESULT_OK) {
                // Any cancelled or data-less result, whatever started it, is reported to the
                // current file-chooser callback if there is one.
                mValueCallback?.cancel()
            } else {
                if (ContentResolver.SCHEME_CONTENT == result.data?.scheme) {
                    mValueCallback?.onActivityResultFileChooser(result)
                } else {
                    when (result.data?.getStringExtra(INTENT_HANDLER)) {
                        JS_NAME_OPEN_DOC -> {
                            mWebView?.callJsFunction("window.refreshDocumentList()")
                        }
                        JS_NAME_TAKE_PHOTO, JS_NAME_TAKE_VIDEO -> {
                            mValueCallback?.activityResult(result)
                        }
                        else -> {
                            // Results with an unknown or missing INTENT_HANDLER extra fall through
                            // to the bridge.
                            bdpJsBridge.activityResult(result)
                        }
                    }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: initWebView registers bdpJsBridge, a lateinit that initJsInterface
        // assigns, and would throw if it ran first.
        initJsInterface()
        initWebView()
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_doc
    }

    /**
     * mViewParent and mPageLoadingProgressBar are lateinit, so this must run before initWebView
     * uses them.
     */
    override fun initView() {
        mViewParent = findViewById(R.id.doc_web_view_parent)
        mPageLoadingProgressBar = findViewById(R.id.doc_progress_bar)
        mChromeClient = WVChromeClient(launcher, mPageLoadingProgressBar)
    }

    override fun initData() {

    }

    override fun initListener() {

    }

    override fun onDestroy() {
        super.onDestroy()
        // The field is nullable, so nothing is destroyed if initWebView never created the WebView.
        mWebView?.destroy()
    }

    private fun initJsInterface() {
        bdpJsBridge = BDPJsBridge(this, launcher)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up button returns the launching intent unchanged with RESULT_OK.
                setResult(RESULT_OK, intent)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    private fun initWebView() {
        mWebView = JsBridgeWebView(this)
        mWebView?.addJavascriptInterface(bdpJsBridge)
        mViewParent.addView(mWebView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mWebView?.webViewClient = (object : BaseWebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                mPageLoadingProgressBar.hide()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Each new page restarts the bar at 0 without animation; onProgressChanged then
                // animates it and onPageFinished hides it.
                mPageLoadingProgressBar.show()
                mPageLoadingProgressBar.setProgress(0, false)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return false
            }
        })
        mWebView?.webChromeClient = (object : WebChromeClient() {
            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                return super.onJsConfirm(view, url, message, result)
            }

            override fun onShowCustomView(view: View?, callback: IX5WebChromeClient.CustomViewCallback?) {
                super.onShowCustomView(view, callback)
            }


            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Shows the page URL and alert text as a toast, then applies the default handling.
                ToastUtils.show("$url $message")
                return super.onJsAlert(null, url, message, result)
            }

            override fun onShowFileChooser(
                webView: WebView,
                valueCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Each request replaces the previous callback, so only the latest chooser receives
                // the launcher's result; returning true tells the WebView that this activity will
                // deliver the chosen files through valueCallback.
                mValueCallback =
                    BDPValueCallback(this@DocActivity, valueCallback, launcher)
                mValueCallback?.handler(fileChooserParams)
                return true
            }

            override fun onProgressChanged(view: WebView?, progress: Int) {
                super.onProgressChanged(view, progress)
                mPageLoadingProgressBar.setProgress(progress, true)
            }
        })
        mWebView?.settingsExtension?.setDisplayCutoutEnable(true)
        mWebView?.settingsExtension?.setContentCacheEnable(true)
        (mWebView?.settings ?: return).apply {
            this.allowFileAccess = true
            this.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            this.setSupportZoom(true)
            this.builtInZoomControls = true
            this.useWideViewPort = true
            this.setSupportMultipleWindows(false)
            this.setAppCacheEnabled(true)
            this.domStorageEnabled = true
            this.javaScriptEnabled = true
            this.setGeolocationEnabled(true)
            this.setAppCacheMaxSize(Long.MAX_VALUE)
            this.setAppCachePath(File(cacheDir, "appcache").path)
            this.databasePath = File(cacheDir, "databases").path
            this.setGeolocationDatabasePath(File(cacheDir, "geolocation").path)
            this.pluginState = WebSettings.PluginState.ON_DEMAND
            // When Data.LOAD_BY_WEB is set, the page gets a desktop browser user agent instead of
            // the default one.
            if (Data.LOAD_BY_WEB) {
                this.userAgentString =
                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.134 Safari/537.36"
            }
        }

        val start = System.currentTimeMillis()
        mWebView?.loadUrl(url)
        // loadUrl returns before the page has loaded, so this logs only the time of the call
        // itself.
        Log.w("time-cost", "cost time: ${System.currentTimeMillis() - start}")
        // createInstance comes before getInstance, which relies on an existing instance.
        CookieSyncManager.createInstance(this)
        CookieSyncManager.getInstance().sync()
    }

    private val url: String
        get() {
            // Falls back to an empty string when actionData is null or has no url entry.
            return actionData?.getString("url") ?: ""
        }
}
