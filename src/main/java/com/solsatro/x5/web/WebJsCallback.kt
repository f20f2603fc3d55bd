/*
 * Sends the page a single result by building a script call, with callbackId and data serialized as
 * JSON.
 */
package com.solsatro.x5.web

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature

/**
 * 回传给页面 callbackId 对应的回调：window.BDPJsBridgeCallback(callbackId, ok, data)，data 为 JSON
 */
class WebJsCallback(private val webView: JsBridgeWebView, private val callbackId: String) {

    // 是否已回传过，桥接在方法抛出异常时据此决定是否补发 error
    var answered = false
        private set

    fun success() {
        answer(true, null)
    }

    fun success(data: Any?) {
        answer(true, data)
    }

    fun error(message: String?) {
        answer(false, message)
    }

    private fun answer(ok: Boolean, data: Any?) {
        answered = true
        // Serializing data as JSON means strings arrive quoted and null arrives as null. For
        // example, error("bad") for id "7" runs window.BDPJsBridgeCallback("7", false, "bad").
        val json = JSON.toJSONString(data, SerializerFeature.IgnoreErrorGetter)
        webView.callJsFunction(
            "window.${JsBridgeWebView.CALLBACK_NAME}(${JSON.toJSONString(callbackId)}, $ok, $json)"
        )
    }
}
