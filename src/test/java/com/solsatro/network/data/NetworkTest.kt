/*
 * Checks how NetworkResponse.callback sorts answers by code, and how launchHttp turns exceptions
 * into toasts and error-callback calls. A bare ViewModel supplies viewModelScope, and each launch
 * runs to completion when the main looper is idled. The latest toast and the running toast count
 * are read from ShadowToast. The second test keeps totals across a fixed sequence of steps, so its
 * expected counts depend on the order of those steps.
 */
package com.solsatro.network.data

import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import com.solsatro.network.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

/** launchHttp and NetworkResponse.callback (the Retrofit update check: core UpdateHelperTest). */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val model = object : ViewModel() {}

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun callbackByCode() {
        val fails = mutableListOf<Int>()
        val data = mutableListOf<String?>()
        // Every answer carries 服务器错误 as its message, which callback shows as the toast for codes
        // it treats as failures.
        fun answer(code: Int, d: String?) = Data.NetworkResponse(code, "服务器错误", data = d).callback({ fails += it }) { data += it }
        answer(200, "ok")
        // A 200 with null data calls neither lambda, as the final data list holding only "ok"
        // shows.
        answer(200, null)
        assertNull(toast())
        answer(401, "x")
        assertEquals(app.getString(R.string.login_time_out), toast())
        // 401 shows the login timeout text but is not passed to the failure lambda.
        assertEquals(listOf<Int>(), fails)
        answer(500, "x")
        assertEquals("服务器错误", toast())
        // 500 toasts the server message and hands the code to the failure lambda.
        assertEquals(listOf(500), fails)
        assertEquals(listOf("ok"), data)
    }

    @Test
    fun launchHttpErrors() {
        var errors = 0
        // Idles right after launching so the block, its catch and any toast are done before the
        // next assertion.
        fun throwing(e: Exception) = model.launchHttp({ errors++ }) { throw e }.also { idle() }
        throwing(SocketTimeoutException())
        assertEquals(app.getString(R.string.network_failed_connect), toast())
        throwing(InterruptedIOException()) // without a message: silent
        assertEquals(1, ShadowToast.shownToastCount())
        // errors is 1, not 2: the messageless InterruptedIOException skipped the error lambda as
        // well as the toast.
        assertEquals(1, errors)
        throwing(InterruptedIOException("canceled"))
        // An IO exception's message gets the 【IO】 tag in front; other exceptions show their
        // message alone.
        assertEquals("请联系管理员：【IO】 canceled", toast())
        throwing(IllegalStateException("boom"))
        assertEquals("请联系管理员：boom", toast())
        assertEquals(3, errors)
        // the default error handler
        model.launchHttp { throw IllegalStateException() }
        idle()
        // Without an error lambda, launchHttp still toasts, here with network_failed_request.
        assertEquals(app.getString(R.string.network_failed_request), toast())
        // a request still running when the model is cleared is no failure
        model.launchHttp({ errors++ }) { awaitCancellation() }
        model.viewModelScope.cancel()
        idle()
        assertEquals(3, errors)
        assertEquals(5, ShadowToast.shownToastCount())
    }
}
