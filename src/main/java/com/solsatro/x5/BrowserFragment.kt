/*
 * Hosts an X5 web view inside a fragment. It loads the URL given to newInstance, shows loading
 * progress in a bar, and connects page scripts to native photo, video, document and file-picking
 * features. onCreate reads the URL, then onCreateView finds the views, creates the JS bridge and
 * builds the web view, in that order because the web view registers the bridge and fills the found
 * parent. The bridge and file chooser share one activity-result launcher. Its callback routes each
 * result by the INTENT_HANDLER extra to the chooser callback, a page refresh, or the bridge.
 */
package com.solsatro.x5

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

import cn.cb.baselibrary.fragment.BaseFragment
import cn.cb.baselibrary.utils.LogHelper

import com.solsatro.x5.provide.BDPJsBridge
import com.solsatro.x5.provide.BDPValueCallback
import com.solsatro.x5.provide.INTENT_HANDLER
import com.solsatro.x5.provide.JS_NAME_OPEN_DOC
import com.solsatro.x5.provide.JS_NAME_TAKE_PHOTO
import com.solsatro.x5.provide.JS_NAME_TAKE_VIDEO
import com.solsatro.x5.web.JsBridgeWebView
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

class BrowserFragment : BaseFragment() {
    /**
     * Null when the fragment was not created through newInstance, because onCreate only reads it
     * from arguments.
     */
    private var paramUrl: String ?=null
    /**
     * Created in initWebView and destroyed in onDestroyView; it is null until the view is first
     * built.
     */
    private var mWebView: JsBridgeWebView ?= null
    /**
     * Assigned in initJsInterface, which must run before initWebView registers it, or the lateinit
     * access throws.
     */
    private lateinit var bdpJsBridge:BDPJsBridge
    /**
     * Holds the callback from the latest onShowFileChooser call so the shared launcher can deliver
     * the result to it; each new chooser request replaces it.
     */
    private var mValueCallback: BDPValueCallback ?=null


    // 页面 的 父元素
    private lateinit var mViewParent: ViewGroup

    // 进度条 元素
    private lateinit var mPageLoadingProgressBar: LinearProgressIndicator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            paramUrl = it.getString("paramUrl")
            LogHelper.w("BrowserFragment", "url=${paramUrl}")
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val fragmentView = inflater.inflate(R.layout.fragment_browser, container, false)

        // Order matters: initView supplies mViewParent and the progress bar, and initJsInterface
        // sets bdpJsBridge, and initWebView uses all three.
        initView(fragmentView)
        initJsInterface()
        initWebView()
        return fragmentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the web view's resources when the view goes away; the fragment instance itself
        // may outlive it and build a new one.
        mWebView?.destroy()
    }

    /**
     * 初始化 JS 桥接
     */
    private fun initJsInterface() {
        // Gets the shared launcher, so activities started from page scripts report back through
        // its callback.
        bdpJsBridge = BDPJsBridge(requireContext(), launcher)
    }

    private fun initView(fragmentView: View) {
        mViewParent = fragmentView.findViewById(R.id.web_view_parent)
        // initView 渐进条
        mPageLoadingProgressBar = fragmentView.findViewById(R.id.browser_progress_bar)

    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun initWebView() {
        // Built in code with the fragment's context, not inflated, then added to web_view_parent
        // to fill it.
        mWebView = JsBridgeWebView(requireContext())
        mWebView?.apply {
            addJavascriptInterface(bdpJsBridge)
            mViewParent.addView(this, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            /**
             * 用于页面状态监听
             */
            setWebViewClient(object : BaseWebViewClient() {

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    mPageLoadingProgressBar.hide()
                }

                override fun onPageStarted(
                    webView: WebView?,
                    url: String?,
                    favicon: Bitmap?
                ) {
                    super.onPageStarted(webView, url, favicon)
                    // Resetting to zero without animation keeps the bar from sliding down from the
                    // previous page's value.
                    mPageLoadingProgressBar.show()
                    mPageLoadingProgressBar.setProgress(0, false)
                }

                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // Returning false lets the web view load every navigation itself rather than
                    // handing URLs elsewhere.
                    return false
                }
            })

            /**
             * 用于导航进度变化、JS 弹窗及文件选择
             */
            setWebChromeClient(object : WebChromeClient() {

                override fun onShowCustomView(
                    view: View?,
                    callback: IX5WebChromeClient.CustomViewCallback?
                ) {
                    // 全屏显示 播放视频
                    super.onShowCustomView(view, callback)
                }

                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    // Shows the page URL and message as a toast before the default alert handling
                    // runs.
                    ToastUtils.show("$url $message")
                    return super.onJsAlert(null, url, message, result)
                }

                override fun onJsConfirm(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    return super.onJsConfirm(view, url, message, result)
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    valueCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: WebChromeClient.FileChooserParams?
                ): Boolean {
                    // Replaces any earlier chooser callback; returning true tells the web view the
                    // app will answer valueCallback later.
                    mValueCallback = BDPValueCallback(requireContext(), valueCallback, launcher)
                    mValueCallback?.handler(fileChooserParams)
                    return true
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    // Animates the bar to the reported value, which runs from 0 to 100.
                    mPageLoadingProgressBar.setProgress(newProgress, true)
                }
            })
            // X5-specific settings; this block is skipped when the extension object is
            // unavailable.
            settingsExtension?.apply {
                setDisplayCutoutEnable(true)
                setContentCacheEnable(true)
            }
            (settings ?: return).apply {
                // 支持访问本地文件
                allowFileAccess = true

                // 根据列宽重新布局
                layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
                // 支持缩放
                setSupportZoom(true)
                // Works with setSupportZoom above to allow pinch and control zooming.
                builtInZoomControls = true
                // 自适应屏幕
                useWideViewPort = true

                // 设置是否支持多窗口
                setSupportMultipleWindows(false)

                // 设置缓存
                setAppCacheEnabled(true)

                // 设置DOM storage API是否可用
                domStorageEnabled = true

                // 启用javascript
                javaScriptEnabled = true

                // 启用地理位置
                setGeolocationEnabled(true)

                // Places no size limit on the application cache.
                setAppCacheMaxSize(Long.MAX_VALUE)

                // Puts the cache, database and geolocation storage under the app's cache
                // directory, and is skipped when the fragment has no context.
                this@BrowserFragment.context?.let {
                    // 设置appCahce路径
                    setAppCachePath(File(it.cacheDir, "appcache").path)

                    // 设置database路径
                    setDatabasePath(File(it.cacheDir, "databases").path)

                    // 设置geolocation路径
                    setGeolocationDatabasePath(File(it.cacheDir, "geolocation").path)
                }

                // 插件权限
                pluginState = WebSettings.PluginState.ON_DEMAND
            }
            // Measures only how long loadUrl takes to return; the page itself finishes loading
            // later, as seen in onPageFinished.
            val startTime = System.currentTimeMillis()
            loadUrl(paramUrl) //加载页面
            val endTime = System.currentTimeMillis()
            val thisTime = endTime - startTime
            Log.w("time-cost", "cost time: $thisTime")
        }
        // createInstance must come before getInstance, which requires an existing instance; sync
        // then flushes cookies.
        CookieSyncManager.createInstance(requireContext())
        CookieSyncManager.getInstance().sync()
    }


    companion object {
        @JvmStatic
        fun newInstance(paramUrl: String) =
            BrowserFragment().apply {
                // Stores the URL under paramUrl, the key onCreate reads back.
                arguments = Bundle().apply {
                    putString("paramUrl", paramUrl)
                }
            }
    }
    /**
     * Registered as a property initializer, so the launcher exists from construction, before the
     * fragment is created, as registration requires.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.data == null) {
            mValueCallback?.cancel()
        }

        // Routes by the INTENT_HANDLER string extra carried in the returned Intent.
        when (result.data?.getStringExtra(INTENT_HANDLER)) {
            JS_NAME_TAKE_PHOTO, JS_NAME_TAKE_VIDEO-> mValueCallback?.activityResult(result)
            // After a document action, asks the page to reload its document list through a script
            // call.
            JS_NAME_OPEN_DOC-> { mWebView?.callJsFunction("window.refreshDocumentList()") }
            else -> {
                // A content-scheme result goes to the file chooser callback first; the bridge
                // receives every result that reaches this branch either way.
                if (ContentResolver.SCHEME_CONTENT == result.data?.scheme) mValueCallback?.onActivityResultFileChooser(result)
                bdpJsBridge.activityResult(result)
            }
        }

    }
}
