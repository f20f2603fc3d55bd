/*
 * Builds Retrofit services whose requests are re-addressed at send time to the stored update
 * address, runs ViewModel network work with toast-based error reporting, and routes response codes
 * to callbacks. The interceptor reads Data.MultiModule.currentUpdateUrl on every request, so a
 * changed address takes effect without recreating the service.
 */
package com.solsatro.network.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solsatro.network.R
import com.hjq.toast.ToastUtils

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Network {

    /**
     * 版本更新服务，每次请求都取当前的更新地址（未保存时为 UPDATE_URL）
     */
    fun <T> createUpdateService(service: Class<T>): T {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            // 无法使用的地址在请求中失败，由调用方处理
            val base = Data.MultiModule.currentUpdateUrl.toHttpUrlOrNull()
                ?: throw IOException("更新地址无效：${Data.MultiModule.currentUpdateUrl}")
            // Only scheme, host and port are replaced, so a path in the stored address is dropped:
            // with a stored https base on port 8443 with path /api, localhost/check goes to that
            // host and port as /check.
            val url = chain.request().url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        return Retrofit.Builder()
            .baseUrl("http://localhost/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
    }
}

fun ViewModel.launchHttp(
    error: () -> Unit = { ToastUtils.show(R.string.network_failed_request) },
    doAction: suspend CoroutineScope.() -> Unit
): Job = viewModelScope.launch {
    try {
        doAction()
    } catch (e: SocketTimeoutException) {
        e.printStackTrace()
        ToastUtils.show(R.string.network_failed_connect)
        error()
    } catch (e: InterruptedIOException) {
        e.printStackTrace()
        // Interrupted I/O without a message is ignored silently
        e.message?.let {
            ToastUtils.show("请联系管理员：【IO】 ${e.message}")
            error()
        }
    } catch (e: CancellationException) {
        // 协程被取消（如 ViewModel 已清除）不是请求失败
        throw e
    } catch (e: Exception) {
        // Cancellation never reaches here because its catch comes first.
        e.printStackTrace()
        ToastUtils.show("请联系管理员：${e.message}")
        error()
    }
}

fun <T> Data.NetworkResponse<T>.callback(fail:(Int) -> Unit={},
                                    success: (T) -> Unit) {
    when (code) {
        // A 200 with null data calls neither success nor fail.
        200 -> data?.let(success)
        // A 401 does not invoke fail.
        401 -> ToastUtils.show(R.string.login_time_out)
        else -> {
            ToastUtils.show(message)
            fail.invoke(code)
        }
    }
}
