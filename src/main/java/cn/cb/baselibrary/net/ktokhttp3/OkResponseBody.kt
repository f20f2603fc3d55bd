/*
 * Wraps a response body so that each read through its source reports bytes read so far and the
 * fraction done to an optional ProgressCallback. Length and type are passed through from the
 * wrapped body.
 */
package cn.cb.baselibrary.net.ktokhttp3

import cn.cb.baselibrary.utils.LogHelper
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class OkResponseBody(
    private val responseBody: ResponseBody,
    internal val progressCallback: OkDownloadCallback.ProgressCallback?
) : ResponseBody() {
    /**
     * Lazy, so every source() call returns the same wrapped source and the byte count keeps adding
     * up across reads.
     */
    private val bufferedSource: BufferedSource by lazy {
        getWrappedSource(responseBody.source()).buffer()
    }


    override fun contentLength(): Long {
        val responseContentLength = responseBody.contentLength()
        // A value of -1 means the length is unknown, which turns progress reporting off in the
        // wrapped source.
        if (responseContentLength == -1L) {
            LogHelper.e("OkDownloadCallback", "response body has no content length ")
        }
        return responseContentLength
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {
        return bufferedSource
    }

    private fun getWrappedSource(source: Source): Source {
        return object : ForwardingSource(source) {

            private var bytesRead: Long = 0

            /**
             * This resolves to the outer body's contentLength, read once on the first read call.
             */
            private val contentLength: Long by lazy { contentLength() }

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesReadFromSuper = super.read(sink, byteCount)
                // At end of stream super.read returns -1, so the total stays the same, but
                // progress is still reported once more with the final figures.
                if (bytesReadFromSuper != -1L) {
                    bytesRead += bytesReadFromSuper
                }

                if (contentLength > 0) {
                    // For example, 512 bytes read of 2048 reports 512 and 0.25.
                    progressCallback?.onProgress(bytesRead, (bytesRead * 1.0 / contentLength))
                }

                return bytesReadFromSuper
            }
        }
    }
}
