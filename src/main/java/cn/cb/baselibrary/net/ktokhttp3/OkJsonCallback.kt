/*
 * Message codes and an OkHttp callback that turns each finished call into one
 * IOkCallback.OkResponse on the Android main thread. OkHttp calls onFailure or onResponse on a
 * worker thread; both build a Message whose what is one of the codes here and hand it to a Handler
 * bound to the main looper. The handler maps the code to a success flag, and the message obj
 * becomes the payload. On success the payload is a parsed object of cls, or the raw string when
 * cls is null.
 */
package cn.cb.baselibrary.net.ktokhttp3

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.alibaba.fastjson.JSON
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

const val SUCCESS = 2730
const val TIMEOUT = 257
const val CONNECT = 258
const val PARSE = 259
const val EXISTS = 260
const val SERVER = 261
const val UNKNOWN = 265
const val NETWORK_LOST = 266
const val DOWNLOAD = 267

@Suppress("unused")
open class OkJsonCallback(val cls: Class<*>?, open val callback: IOkCallback) :
    Callback {
    protected val handler =
        Handler(Looper.getMainLooper(), Handler.Callback { msg: Message ->
            val obj = msg.obj
            when (msg.what) {
                // Only SUCCESS sets the flag to true, and any code not listed here, UNKNOWN
                // included, is reported as UNKNOWN.
                SUCCESS -> callback.onCallback(IOkCallback.OkResponse(true, SUCCESS, obj))
                TIMEOUT -> callback.onCallback(IOkCallback.OkResponse(false, TIMEOUT, obj))
                CONNECT -> callback.onCallback(IOkCallback.OkResponse(false, CONNECT, obj))
                PARSE -> callback.onCallback(IOkCallback.OkResponse(false, PARSE, obj))
                SERVER -> callback.onCallback(IOkCallback.OkResponse(false, SERVER, obj))
                NETWORK_LOST -> callback.onCallback(IOkCallback.OkResponse(false, NETWORK_LOST, obj))
                DOWNLOAD -> callback.onCallback(IOkCallback.OkResponse(false, DOWNLOAD, obj))
                else ->  //Handle message
                    callback.onCallback(IOkCallback.OkResponse(false, UNKNOWN, obj))
            }
            return@Callback true
        })

    override fun onFailure(call: Call, e: IOException) {
        val message = handler.obtainMessage()
        // For most failures the payload is the failed Call; only a DownloadException replaces it
        // with the exception's message.
        message.obj = call
        when (e) {
            is SocketTimeoutException -> {
                //调用超时
                message.what = TIMEOUT
            }
            is ConnectException -> {
                //网络连接异常/lost no connect
                message.what = CONNECT
            }
            is OkException.NetworkLostException -> {
                message.what = NETWORK_LOST
            }
            is OkException.DownloadException -> {
                message.what = DOWNLOAD
                message.obj = e.message
            }
            else -> {
                message.what = UNKNOWN
            }
        }
        // Posting first and then sending queues the message again, so the callback runs on the
        // main thread after the posted runnable.
        handler.post {
            handler.sendMessage(message)
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // use closes the response once the body has been read, even when parsing fails.
        response.use {
            val message = handler.obtainMessage()
            // Any non-2xx status is sent as SERVER with the raw body string as payload, since
            // parsing is skipped for it.
            message.what = if (response.isSuccessful) SUCCESS else SERVER
            response.body?.run {
                var result: Any? = string()
                if (null != cls && response.isSuccessful) {
                    try {
                        // This is fastjson parsing into cls; on failure a PARSE message with a
                        // null payload is sent instead of the prepared message.
                        result = JSON.parseObject(result.toString(), cls)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        handler.post { handler.sendEmptyMessage(PARSE) }
                        return
                    }
                }
                message.obj = result
                // dispatchMessage runs the handler callback directly within the posted runnable on
                // the main thread; when the body is null, no message is sent.
                handler.post { handler.dispatchMessage(message) }
            }
        }

    }

}
