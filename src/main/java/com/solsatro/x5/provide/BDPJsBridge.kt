/*
 * A bridge object whose @JavascriptInterface methods a WebView page calls, each with a data string
 * and a WebJsCallback that carries the answer back. Toast, user-info, location and address calls
 * answer directly, and doAction hands off to ActionHelper. Scanning is asynchronous: takeScan
 * stores the callback in map under its function name and launches CaptureActivity with that name
 * in the INTENT_HANDLER extra. The host must forward the activity result to activityResult. That
 * method reads the name from the result intent, finds the stored callback and answers it with the
 * value from getNativeData.
 */
package com.solsatro.x5.provide

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.fastjson.JSONObject
import com.solsatro.core.location.LocationHelper
import com.solsatro.x5.user.App
import com.solsatro.x5.utils.BDPUtils
import com.solsatro.x5.web.WebJsCallback
import com.hjq.toast.ToastUtils
import com.yzq.zxinglibrary.android.CaptureActivity

/**
 * Extra key that tags launch intents with a JS function name; activityResult reads it from the
 * result intent to choose the stored callback.
 */
const val INTENT_HANDLER = "jsHandler"
//系统原始 API 函数
/**
 * 打开相册
 */
const val JS_NAME_GALLERY = "openGallery"
/**
 * 拍摄照片
 */
const val JS_NAME_TAKE_PHOTO = "takePhoto"
/**
 * 拍摄视频
 */
const val JS_NAME_TAKE_VIDEO = "takeVideo"
/**
 * 扫描条码 or 二维码
 */
const val JS_NAME_TAKE_SCAN = "takeScan"

/**
 * 人脸 获取
 */
const val JS_NAME_GET_FACE_DATA = "faceData"
/**
 * 打开文档
 */
const val JS_NAME_OPEN_DOC = "openDoc"

//数据库 API 函数
const val JS_NAME_SAVE_HISTORY = "saveHistory"

const val JS_NAME_GET_HISTORY = "getHistory"

const val JS_NAME_EXEC_SQL = "execSQL"

const val JS_NAME_RAW_QUERY = "rawQuery"

class BDPJsBridge(private val context: Context,
                  private val launcher: ActivityResultLauncher<Intent>,
                  private val actionCallBack: (JSONObject) -> Unit = {}) {

    // Keeps a pending call's request data and callback together, so a later activity result can
    // answer that same JS call.
    data class BridgeHandlerData(val jsData: String, val function: WebJsCallback)

    // Keyed by JS function name, so a second takeScan before a result arrives replaces the first
    // entry.
    private val map: HashMap<String, BridgeHandlerData> = hashMapOf()

    @JavascriptInterface
    fun jsTest(data: String, callback: WebJsCallback) {
        ToastUtils.show("$data 2111")
        callback.success()
    }

    @JavascriptInterface
    fun toast(data: String, callback: WebJsCallback) {
        ToastUtils.show(data)
        callback.success()
    }

    @JavascriptInterface
    fun takeScan(data: String, callback: WebJsCallback) {
        // Without camera permission the page gets an error, and the thrown exception stops the
        // scanner from launching.
        if (!BDPUtils.checkCameraPermission(context)) {
            callback.error("未开启 摄像头 相关权限")
            throw Exception("未开启 摄像头 相关权限")
        }
        // Stored before launching, so the entry exists by the time activityResult looks it up.
        map[JS_NAME_TAKE_SCAN] = BridgeHandlerData(data, callback)
        val intent = Intent(context, CaptureActivity::class.java).apply {
            putExtra(INTENT_HANDLER, JS_NAME_TAKE_SCAN)
        }
        launcher.launch(intent)
    }

    @JavascriptInterface
    fun execSQL(data: String, callback: WebJsCallback) {


    }

    @JavascriptInterface
    fun rawQuery(data: String, callback: WebJsCallback) {


    }

    @JavascriptInterface
    fun saveUserInfo(data: String, callback: WebJsCallback) {
        App.saveUserInfo(data, context)
        callback.success()
    }

    @JavascriptInterface
    fun getLocation(data: String, callback: WebJsCallback) {
        try {
            val helper = LocationHelper.getInstance()

            // The listener answers with each fix it receives; removal is posted 3000 ms after a
            // fix rather than done at once.
            helper.create(context) {
                callback.success(it)
                Handler(Looper.getMainLooper()).postDelayed({
                    helper.removeListener()
                }, 3000)
            }
            // Runs after create so the listener is registered before the request starts.
            helper.requestLocation()
        } catch (e: Exception) {
            e.printStackTrace()
            callback.error(e.message)
        }
    }

    @JavascriptInterface
    fun getAddress(data: String, callback: WebJsCallback) {
        try {
            val helper = LocationHelper.getInstance()

            helper.create(context) {
                // Answers with the helper's resolved address rather than the raw fix.
                callback.success(helper.getAddress(context = context))
                Handler(Looper.getMainLooper()).postDelayed({
                    helper.removeListener()
                }, 3000)
            }
            helper.requestLocation()
        } catch (e: Exception) {
            e.printStackTrace()
            callback.error(e.message)
        }
    }


    @JavascriptInterface
    fun getHistory(data: String, callback: WebJsCallback) {

    }

    @JavascriptInterface
    fun saveHistory(data: String, callback: WebJsCallback) {

    }

    @JavascriptInterface
    fun clearDiskCache(data: String, callback: WebJsCallback) {

    }

    @JavascriptInterface
    fun finish(data: String, callback: WebJsCallback) {
        // For any other context nothing is closed and the callback is never answered.
        if (context is AppCompatActivity) {
            // Hands the activity's own launch intent back as its result data.
            context.setResult(Activity.RESULT_OK, context.intent)
            context.finish()
        }
    }

    @JavascriptInterface
    fun doAction(data: String, callback: WebJsCallback?) {
        // Shares this bridge's launcher and actionCallBack, so results of actions it starts also
        // come back through the host.
        ActionHelper.doAction(context, data, callback, launcher, actionCallBack)
    }

    fun activityResult(activityResult: ActivityResult?) {
        activityResult ?: return
        activityResult.data ?: return
        // A result with no data or no handler name is dropped silently, as is one whose name has
        // no stored entry.
        val handlerName = activityResult.data!!.getStringExtra(INTENT_HANDLER) ?: return
        val bridgeHandlerData = map[handlerName]
        bridgeHandlerData ?: return
        val nativeData = getNativeData(activityResult.data, handlerName)
        Log.w("BDPJsBridge", "activityResult: $nativeData")
        bridgeHandlerData.function.success(nativeData)
    }

    // Maps a handler name to its payload: for takeScan it returns the "codedContent" string extra,
    // and any other name yields "".
    private fun getNativeData(data: Intent?, bridgeKey: String): Any {
        var nativeData: Any = ""
        when (bridgeKey) {
            JS_NAME_TAKE_SCAN -> {
                nativeData = data?.getStringExtra("codedContent") ?: ""
            }
        }
        return nativeData
    }


}
