/*
 * Hosts a JavaScript-bridged WebView page screen with a platform switch button and an update
 * button. onCreate reads the launch intent, builds the bridge, attaches and configures the
 * WebView, and then loads a URL built from the intent extras. Page results flow back in two ways.
 * Bridge callbacks arrive as JSON actions that can show the switch button. Activity results come
 * through one shared launcher, which routes them to the file chooser callback, reloads the page's
 * document list, or hands them to the bridge. Switching platform saves a module choice, writes the
 * new URL into the intent and recreates the activity.
 */
package com.solsatro.x5

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import cn.cb.baselibrary.utils.DensityUtil
import cn.cb.baselibrary.utils.LogHelper
import cn.cb.baselibrary.utils.NavigationUtils
import cn.cb.baselibrary.utils.SPUtils
import cn.cb.baselibrary.utils.SystemInit
import com.alibaba.fastjson.JSONObject
import com.solsatro.core.helper.UpdateHelper
import com.solsatro.network.data.Data
import com.solsatro.x5.provide.ActionHelper
import com.solsatro.x5.provide.BDPJsBridge
import com.solsatro.x5.provide.BDPValueCallback
import com.solsatro.x5.provide.INTENT_HANDLER
import com.solsatro.x5.provide.JS_NAME_OPEN_DOC
import com.solsatro.x5.provide.JS_NAME_TAKE_PHOTO
import com.solsatro.x5.provide.JS_NAME_TAKE_VIDEO
import com.solsatro.x5.user.App
import com.solsatro.x5.web.JsBridgeWebView
import com.solsatro.x5.web.base.BaseWebViewClient
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.hjq.toast.ToastUtils
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX
import java.io.File
import kotlinx.coroutines.launch

/**
 * The launcher property is initialized during construction, before onCreate runs, so it is
 * registered early enough and already exists when initJsInterface passes it to the bridge.
 */
class BrowserActivity : AppCompatActivity() {
    lateinit var updateBtn: MaterialButton
    private val tag = javaClass.simpleName

    /**
     * Set from the intent; when true, url appends the user name and ticket as query parameters.
     */
    private var isPlugin = false

    private lateinit var mWebView: JsBridgeWebView
    private lateinit var mPageLoadingProgressBar: LinearProgressIndicator
    /**
     * Replaced on each file chooser request, so launcher results reach only the latest request.
     */
    private var mValueCallback: BDPValueCallback? = null
    private lateinit var switchTv: TextView
    private lateinit var bdpJsBridge: BDPJsBridge
    private lateinit var setView: View
    private lateinit var switchLayout: ConstraintLayout

    private lateinit var mViewParent: ViewGroup

    private var userName = ""
    private var ssoTicket = ""
    private var phoneNumber = ""
    private var paramUrl = ""

    /**
     * Set from a bridge action; 0 makes the switch button save the supervision module, and any
     * other value saves the enforce-law module.
     */
    private var platformType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)

        window.setFormat(PixelFormat.TRANSLUCENT)

        UltimateBarX.with(this)
            .transparent()
            .light(true)
            .applyStatusBar()
            .applyNavigationBar()

        // The order matters: initView binds updateBtn and mViewParent, initData fills the fields
        // that url reads, and initJsInterface creates bdpJsBridge before init attaches it to the
        // WebView.
        checkUpdate()
        initView()
        initData()
        initJsInterface()
        init()
        initListener()
    }

    /**
     * The check runs only in the HEI_LONG_JIANG flavor, and its callback reveals updateBtn.
     * setSwitchBtn calls it again when the switch is shown.
     */
    private fun checkUpdate() = lifecycleScope.launch {
        if (Data.FLAVOR == Data.Flavor.HEI_LONG_JIANG) {
            UpdateHelper.checkUpdate(this@BrowserActivity) {
                updateBtn.visibility = View.VISIBLE
            }
        }
    }


    private fun initJsInterface() {
        // Bridge messages are relaunched on lifecycleScope so the view changes run on the main
        // thread. Only TYPE_SWITCH_PLATFORM is acted on; other action types are ignored.
        bdpJsBridge = BDPJsBridge(this, launcher) { json ->
            lifecycleScope.launch {
                when (json[ActionHelper.ACTION_TYPE]) {
                    ActionHelper.TYPE_SWITCH_PLATFORM -> setSwitchBtn(json)
                }
            }
        }
    }


    private fun initView() {
        mViewParent = findViewById(R.id.web_view_parent)
        switchLayout = findViewById(R.id.switch_layout)
        switchTv = findViewById(R.id.switch_tv)
        setView = findViewById(R.id.set_view)
        updateBtn = findViewById(R.id.update_btn)
        mPageLoadingProgressBar = findViewById(R.id.browser_progress_bar)

        // When a navigation bar exists, the web container is sized to fit above it. For example, a
        // real height of 2400 px and a bar of 130 px give 2400 - 130 - 20 = 2250 px. The switch
        // button's bottom margin is also raised to 60 dp in pixels.
        if (NavigationUtils.hasNavigationBar(this)) {
            val windowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val realMetrics = DisplayMetrics()
            display.getRealMetrics(realMetrics)
            val realHeight = realMetrics.heightPixels
            val displayMetrics = DisplayMetrics()
            display.getMetrics(displayMetrics)
            val displayHeight = displayMetrics.heightPixels
            LogHelper.d(tag, "realHeight = $realHeight")
            LogHelper.d(tag, "displayHeight = $displayHeight")
            LogHelper.d(
                tag,
                "navigationBarHeight = " + NavigationUtils.getNavigationBarHeight(this)
            )
            val layoutParams = mViewParent.layoutParams
            layoutParams.height =
                realHeight - NavigationUtils.getNavigationBarHeight(this) - 20
            mViewParent.layoutParams = layoutParams
            val switchLayoutParams =
                switchLayout.layoutParams as ConstraintLayout.LayoutParams
            switchLayoutParams.bottomMargin = DensityUtil.dpToPx(this, 60)
        }
    }


    private fun initData() {
        // Missing string extras become empty strings, so url is never null.
        isPlugin = intent.getBooleanExtra(SystemInit.FIELD_IS_PLUGIN, false)
        ssoTicket = intent.getStringExtra(SystemInit.FIELD_SSO_TICKET) ?: ""
        userName = intent.getStringExtra(SystemInit.FIELD_USERNAME) ?: ""
        phoneNumber = intent.getStringExtra(SystemInit.FIELD_PHONE_NUMBER) ?: ""
        paramUrl = intent.getStringExtra(SystemInit.FIELD_PARAM_URL) ?: ""
    }


    private fun initListener() {
        setView.setOnClickListener { openSelectModule(it) }
        switchLayout.setOnClickListener {
            // Picks the other module's URL, stores it, then reads it back from SPUtils under
            // HLJ_CURRENT_PARAM_URL.
            if (platformType == 0) {
                Data.MultiModule.saveHljCurrentParamUrl(Data.SelectModule.MODULE_SUPERVISION.value)
            } else {
                Data.MultiModule.saveHljCurrentParamUrl(Data.SelectModule.MODULE_ENFORCE_LAW.value)
            }
            //获取不同的URL
            val currentParamUrl = SPUtils.getInstance().getString(Data.MultiModule.HLJ_CURRENT_PARAM_URL, "")
            // The new URL must be in the intent before recreate(), because the recreated activity
            // reads FIELD_PARAM_URL in initData.
            intent.putExtra(SystemInit.FIELD_PARAM_URL, currentParamUrl)
            mWebView.clearHistory()
            recreate()
        }

        //版本更新
        updateBtn.setOnClickListener {
            lifecycleScope.launch {
                UpdateHelper.checkUpdate(this@BrowserActivity, false)
            }
        }
    }


    private fun openSelectModule(v: View) {
        // The screen is looked up by class name at runtime; Class.forName throws
        // ClassNotFoundException if that class is not on the classpath.
        val selectModuleClass = Class.forName("com.solsatro.bdhybrid.activity.SelectModuleActivity")
        startActivity(Intent(this, selectModuleClass))
    }

    private fun init() {
        mWebView = JsBridgeWebView(this)
        mWebView.addJavascriptInterface(bdpJsBridge)
        mViewParent.addView(mWebView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        mWebView.webViewClient = object : BaseWebViewClient() {

            // Returning false lets the WebView load every redirect itself instead of handing it to
            // the app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // 当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序是否需要接管控制网页加载
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                mPageLoadingProgressBar.show() //显示进度条
                // Resets the bar without animation so a new page does not animate down from the
                // last page's value.
                mPageLoadingProgressBar.setProgress(0, false)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                mPageLoadingProgressBar.hide()  //隐藏进度条
            }
        }

        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                webView: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // Shows the alert text as a toast that includes the page URL, then falls back to
                // the default handling.
                ToastUtils.show("$url $message")
                return super.onJsAlert(null, url, message, result)
            }


            override fun onShowFileChooser(
                webView: WebView?,
                valueCallback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // Returning true tells the WebView that the app owns this request. The callback
                // must later be completed or cancelled through the launcher.
                mValueCallback = BDPValueCallback(this@BrowserActivity, valueCallback, launcher)
                mValueCallback?.handler(params)
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                mPageLoadingProgressBar.setProgress(newProgress, true)
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                return super.onJsConfirm(view, url, message, result)
            }

            override fun onShowCustomView(
                view: View?,
                callback: IX5WebChromeClient.CustomViewCallback?
            ) {
                super.onShowCustomView(view, callback)
            }
        }

        mWebView.settingsExtension?.run {
            setDisplayCutoutEnable(true) // 全面屏
            setContentCacheEnable(true) // 打开内容缓存
        }

        // If settings is null, the method returns here, so the user agent, page load, user info
        // save and cookie sync are all skipped.
        val settings = mWebView.settings ?: return
        settings.apply {
            allowFileAccess = true //支持顶层文件是否可读
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS //适应屏幕
            setSupportZoom(true) //支持缩放
            builtInZoomControls = true
            useWideViewPort = true
            setSupportMultipleWindows(false) //不支持弹窗
            setAppCacheEnabled(true) //开启应用程序缓存功能
            domStorageEnabled = true //缓存
            javaScriptEnabled = true //支持JavaScript
            setGeolocationEnabled(true) // 启用地理定位
            // The cache, database and geolocation stores are placed under the app's cacheDir.
            setAppCacheMaxSize(Long.MAX_VALUE)
            setAppCachePath(File(cacheDir, "appcache").toString())
            setDatabasePath(File(cacheDir, "databases").toString())
            setGeolocationDatabasePath(File(cacheDir, "geolocation").toString())
            pluginState = WebSettings.PluginState.ON_DEMAND
            blockNetworkImage = false
        }


        val startDecodeWebTime = System.currentTimeMillis()
        // Under LOAD_BY_WEB, a desktop browser user agent is sent instead of the default one.
        if (Data.LOAD_BY_WEB) {
            settings.userAgentString =
                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.134 Safari/537.36"
        }

        LogHelper.e("BrowserActivity", paramUrl)
        // Loads url, which is built from paramUrl and, in plugin mode, from the encoded
        // credentials.
        mWebView.loadUrl(url)

        App.saveUserInfo(context = this)

        // The logged time covers the user agent setup, starting the page load and saving user
        // info, not the full page load.
        val endTime = System.currentTimeMillis()
        Log.w("BrowserActivity", "cost time: " + (endTime - startDecodeWebTime))

        // Creates the cookie sync manager and flushes cookies once after the load starts.
        CookieSyncManager.createInstance(this)
        CookieSyncManager.getInstance().sync()

    }

    private val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A missing result or a non-OK result cancels the pending file chooser, so the page is
            // not left waiting.
            if (it.data == null || it.resultCode != Activity.RESULT_OK) {
                mValueCallback?.cancel()
                return@registerForActivityResult
            }

            // A content URI means the user picked a file, which is passed to the chooser callback.
            if (ContentResolver.SCHEME_CONTENT == it.data?.scheme) {
                mValueCallback?.onActivityResultFileChooser(it)
                return@registerForActivityResult
            }
            // Camera and video results go back to the chooser callback. A document result calls
            // the page's refreshDocumentList instead. Anything else falls through to the bridge.
            val jsHandler = it.data?.getStringExtra(INTENT_HANDLER)
            if (jsHandler != null) {
                when (jsHandler) {
                    JS_NAME_TAKE_PHOTO, JS_NAME_TAKE_VIDEO -> {
                        mValueCallback?.activityResult(it)
                        return@registerForActivityResult
                    }
                    JS_NAME_OPEN_DOC -> {
                        mWebView.callJsFunction("window.refreshDocumentList()")
                        return@registerForActivityResult
                    }
                }
            }

            bdpJsBridge.activityResult(it)
        }

    fun setSwitchBtn(json: JSONObject) {
        // An empty JSON object leaves the switch state and platformType unchanged.
        if (json.isEmpty()) {
            return
        }
        platformType = json.getIntValue("platformType")
        val switchName = json.getString("switchName")
        // A hidden switch also hides updateBtn. A shown switch re-runs the update check unless the
        // button is already visible.
        val isShow = json.getBoolean("isShow")
        switchLayout.visibility = if (isShow) View.VISIBLE else View.GONE
        if (isShow) {
            switchLayout.visibility = View.VISIBLE

            if (updateBtn.visibility != View.VISIBLE)
                checkUpdate()

        } else {
            switchLayout.visibility = View.GONE
            updateBtn.visibility = View.GONE
        }
        switchTv.text = switchName
    }


    /**
     * The back key first steps back through the web history, and only leaves the screen when there
     * is no page to go back to.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private val url get() = if (isPlugin) "$paramUrl?username=${Uri.encode(userName)}&ssoTicket=${Uri.encode(ssoTicket)}" else paramUrl

    override fun onDestroy() {
        super.onDestroy()
        // Destroys the WebView, which init created in code and added to mViewParent.
        mWebView.destroy()
    }

}
