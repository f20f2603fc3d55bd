/*
 * Runs JSON action requests sent from web page JavaScript. The request string is parsed and its
 * actionType picks one step: launch an activity, send a face detection broadcast, or open the
 * dialer. The parsed object is then passed to actionCallBack, and the outcome is reported through
 * WebJsCallback. For face data, a listener holding the caller's callback is kept in this singleton
 * and given to CameraActivity before the camera starts.
 */
package com.solsatro.x5.provide

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.solsatro.core.broadcast.CurrentHandingBroadcast
import com.solsatro.x5.activity.CameraActivity
import com.solsatro.x5.activity.DocActivity
import com.solsatro.x5.activity.DownloadOpenActivity
import com.solsatro.x5.web.WebJsCallback

object ActionHelper {
    /**
     * Public so other code can read or write the same key that selects the action.
     */
    const val ACTION_TYPE = "actionType"
    private const val TYPE_OPEN_DOC = "openDoc"//打开文档
    private const val TYPE_GET_FACE_DATA = "getFaceData"//获取人脸数据
    private const val TYPE_OPEN_NET_FILE = "openNetFile"//打开网络文件
    private const val TYPE_OPEN_LOCAL_FILE = "openLocalFile"//打开本地文件
    const val TYPE_FACE_DETECTOR_STATE = "faceDetectorState"//人脸动作状态
    const val TYPE_SWITCH_PLATFORM = "switchPlatform"//切换模块
    private const val TYPE_CALL_PHONE = "callPhone"//拨打电话
    /**
     * Held in the object so the listener outlives the getFaceData call, and each face request
     * replaces it.
     */
    private var onFaceDataListener: CameraActivity.OnFaceDataListener? = null

    /**
     * 执行js传递来的操作
     */
    fun doAction(context: Context, data: String, callback: WebJsCallback? = null, launcher: ActivityResultLauncher<Intent>, actionCallBack: (JSONObject) -> Unit = {}) {
        if (data.isBlank()){
            callback?.error("parameter data is blank")
            return
        }
        try {
            val objData = JSON.parseObject(data)
            // get returns Any?, so a missing or non-string type matches no branch, yet
            // actionCallBack and success still run; for example, switchPlatform reaches only
            // actionCallBack here.
            val actionType = objData.get(ACTION_TYPE)
            if (actionType == TYPE_OPEN_DOC) {//打开文档
                val intent = Intent(context, DocActivity::class.java)
                // fastjson's JSONObject is Serializable, so the whole request reaches the started
                // activity.
                intent.putExtra(Intent.EXTRA_TEXT, objData)
                intent.putExtra(INTENT_HANDLER, TYPE_OPEN_DOC)
                // Document opening goes through the launcher so the caller gets a result, while
                // file opening below uses startActivity and gets none.
                launcher.launch(intent)
            } else if (actionType == TYPE_OPEN_NET_FILE || actionType == TYPE_OPEN_LOCAL_FILE) {//打开网络文件或打开本地文件
                val intent = Intent(context, DownloadOpenActivity::class.java)
                intent.putExtra(Intent.EXTRA_TEXT, objData)
                context.startActivity(intent)
            } else if (actionType == TYPE_GET_FACE_DATA) {//获取人脸数据
                getFaceData(context = context, callback, launcher)
            } else if (actionType == TYPE_FACE_DETECTOR_STATE) {//控制脸谱状态
                CurrentHandingBroadcast.sendFaceDetectionState(context = context, objData)
            } else if (actionType == TYPE_CALL_PHONE) {//拨打电话
                goCall(objData, callback, launcher)
            }
            // Runs for every request that parses, including unknown types, before success is sent.
            actionCallBack(objData)
            // getFaceData answers with the face data, and goCall answers itself
            if (actionType != TYPE_GET_FACE_DATA && actionType != TYPE_CALL_PHONE) callback?.success()
        }catch (e: Exception){
            e.printStackTrace()
            callback?.error(e.message)
        }

    }

    /**
     * 获取人脸数据
     */
    private fun getFaceData(context: Context, callback: WebJsCallback? = null, launcher: ActivityResultLauncher<Intent>){
        onFaceDataListener = null
        // The listener captures this request's callback and is registered before the launch, so it
        // is in place when the camera starts.
        onFaceDataListener = object : CameraActivity.OnFaceDataListener{
            override fun onDataChanged(faceData: String) {
                val json = JSONObject()
                json["faceDada"] = faceData
                callback?.success(json)
            }
        }
        CameraActivity.setOnFaceDataListener(onFaceDataListener)
        val intent = Intent(context, CameraActivity::class.java)
        intent.putExtra(Intent.EXTRA_TITLE, "人脸识别")
        launcher.launch(intent)
    }

    /**
     * 拨打电话
     */
    private fun goCall(json: JSONObject, callback: WebJsCallback? = null, launcher: ActivityResultLauncher<Intent>) {
        val number = json.getString("phoneNum")
        val intent = Intent()
        // ACTION_DIAL only fills in the dialer; for example, phoneNum 12345 becomes tel:12345.
        intent.action = Intent.ACTION_DIAL
        intent.data = Uri.parse("tel:$number")
        launcher.launch(intent)
        // Success is sent as soon as the dialer opens, not after the user calls.
        callback?.success()
    }

}
