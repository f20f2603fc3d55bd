/*
 * Passes JSON messages between parts of the same app through one package-scoped broadcast action.
 * register creates a receiver bound to a BRPostman, registers it on the given context and records
 * it in a map keyed by that context. unregister looks the receiver up there, so each register
 * should be paired with unregister on the same context. Senders put the JSONObject's text into the
 * POSTMAN_MESSAGE extra. The receiver parses it and forwards it to its postman only when opt
 * equals FACE_DETECTION_STATE.
 */
package com.solsatro.core.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.annotation.CallSuper
import cn.cb.baselibrary.utils.LogHelper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

/*
*   小程序处理中页面广播
* */
class CurrentHandingBroadcast: BroadcastReceiver(){

    companion object {
        /**
         * The map holds one receiver per context, so a second register on the same context
         * replaces the stored entry.
         */
        private val map = HashMap<Context, CurrentHandingBroadcast>()
        private const val tag = "CurrentHandingBroadcast"
        fun register(context: Context, man: BRPostman): CurrentHandingBroadcast {
            LogHelper.w(tag,"register=$context")
            val cr = CurrentHandingBroadcast()
            cr.setPostman(man)
            val intentFilter = IntentFilter()
            intentFilter.addAction(BROADCAST_ACTION)
            // From Android 13 the export flag can be given, and RECEIVER_NOT_EXPORTED stops other
            // apps from delivering to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(cr, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(cr, intentFilter)
            }
            map[context] = cr
            return cr
        }

        fun unregister(context: Context){
            LogHelper.w(tag,"unregister=$context")
            // A context that was never registered, or was already unregistered, is ignored instead
            // of causing a throw.
            if (map.containsKey(context)) {
                context.unregisterReceiver(map[context])
                map.remove(context)
            }
        }

        fun sendBroadcast(context: Context, jsonObject: JSONObject){
            LogHelper.w(tag,"sendBroadcast=$context jsonObject=$jsonObject")
            val intent = Intent(BROADCAST_ACTION)
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(context.packageName)
            intent.putExtra(POSTMAN_MESSAGE,jsonObject.toString())
            // The JSON is sent unchanged, so receivers drop it unless the caller already set opt
            // to FACE_DETECTION_STATE.
            context.sendBroadcast(intent)
        }

        fun sendFaceDetectionState(context: Context, jsonObject: JSONObject){
            LogHelper.w(tag,"sendBroadcast=$context jsonObject=$jsonObject")
            val intent = Intent(BROADCAST_ACTION)
            intent.setPackage(context.packageName)
            // This writes opt into the caller's own object, so the caller sees that field added
            // afterwards.
            jsonObject[OPT] = FACE_DETECTION_STATE
            intent.putExtra(POSTMAN_MESSAGE,jsonObject.toString())
            context.sendBroadcast(intent)
        }

    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val message = intent?.getStringExtra(POSTMAN_MESSAGE) ?: ""
        val jsonObject = JSON.parseObject(message)
        val opt = jsonObject.getString(OPT)
        // Only face-detection messages reach the postman, and any other opt is dropped without
        // notice.
        if (opt == FACE_DETECTION_STATE)
            brMan.onMessage(jsonObject)
    }

    /**
     * register sets this through setPostman before registering, so receivers created by register
     * always have a postman when onReceive runs.
     */
    private lateinit var brMan: BRPostman

    fun setPostman(man: BRPostman) {
        brMan = man
    }

    abstract class BRPostman{
        @CallSuper
        open fun onMessage(jsonObject: JSONObject){
        }
    }
}

/**
 * The action is private, so only this file's helpers build intents for it.
 */
private const val BROADCAST_ACTION = "com.solsatro.core.broadcast.CurrentHandingBroadcast"
const val POSTMAN_MESSAGE = "brMessage"

const val OPT = "opt"
/*
*   人脸识别开始/开始完成
* */
const val FACE_DETECTION_STATE = "faceDetectionState"
