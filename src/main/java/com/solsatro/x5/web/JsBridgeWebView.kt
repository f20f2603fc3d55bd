/*
 * Exposes one bridge object to page JavaScript and dispatches its calls by method name to a host
 * object through reflection. Calls from JavaScript are only posted here. Lookup and invocation run
 * on the main looper, and results go back through WebJsCallback, which posts script via
 * callJsFunction.
 */
package com.solsatro.x5.web

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.webkit.JavascriptInterface
import com.tencent.smtt.sdk.WebView
import java.lang.reflect.InvocationTargetException

/**
 * 带 JS 桥接的 WebView。页面通过 window.BDPJsBridge.call(method, data, callbackId) 调用
 * 原生方法，结果经 [WebJsCallback] 回传给 window.BDPJsBridgeCallback(callbackId, ok, data)。
 */
class JsBridgeWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 暴露 obj 中带 @JavascriptInterface、参数为 (data: String, callback: WebJsCallback) 的方法
     */
    fun addJavascriptInterface(obj: Any) {
        // The host object is wrapped, so pages see only Bridge.call and never obj's methods
        // directly.
        addJavascriptInterface(Bridge(obj), BRIDGE_NAME)
    }

    /**
     * 在主线程执行页面中的 JS
     */
    fun callJsFunction(js: String) {
        mainHandler.post { evaluateJavascript(js, null) }
    }

    inner class Bridge(private val obj: Any) {
        /**
         * 页面的唯一入口，在主线程按方法名分发
         */
        @JavascriptInterface
        fun call(method: String?, data: String?, callbackId: String?) {
            val callback = WebJsCallback(this@JsBridgeWebView, callbackId ?: "")
            // The call is posted to the main looper because JavascriptInterface calls do not
            // arrive on the UI thread.
            mainHandler.post {
                // A method matches by name, parameter count and annotation; the first match wins.
                // Parameter types are not checked, so a mismatch surfaces as an exception from
                // invoke below.
                val target = obj.javaClass.methods.firstOrNull {
                    it.name == method && it.parameterTypes.size == 2 &&
                            it.isAnnotationPresent(JavascriptInterface::class.java)
                }
                if (target == null) {
                    callback.error("no such method: $method")
                    return@post
                }
                try {
                    target.invoke(obj, data ?: "", callback)
                } catch (e: Exception) {
                    // Reflection wraps the method's own exception in InvocationTargetException,
                    // and unwrapping it keeps the real message. An error is sent only if the
                    // method has not answered yet, so the page gets one reply.
                    val cause = (e as? InvocationTargetException)?.targetException ?: e
                    Log.e("JsBridgeWebView", "$method failed", cause)
                    if (!callback.answered) callback.error(cause.message)
                }
            }
        }
    }

    companion object {
        const val BRIDGE_NAME = "BDPJsBridge"
        const val CALLBACK_NAME = "BDPJsBridgeCallback"
    }
}
