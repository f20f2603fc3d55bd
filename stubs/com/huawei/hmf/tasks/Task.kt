// Stand-in for the HMS task type (com.huawei.hmf.tasks.Task) that HWSLocationHelper chains: the
// outcome of one call, handed to the success or failure listeners on the main thread.
package com.huawei.hmf.tasks

import android.os.Handler
import android.os.Looper

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {

    private val handler = Handler(Looper.getMainLooper())

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) handler.post { listener(result as T) }
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = apply {
        exception?.let { handler.post { listener(it) } }
    }

    companion object {

        /**
         * Runs block now: its value is the result, an exception it throws is the failure.
         */
        internal fun <T> of(block: () -> T): Task<T> = try {
            Task(block(), null)
        } catch (e: Exception) {
            Task(null, e)
        }
    }
}
