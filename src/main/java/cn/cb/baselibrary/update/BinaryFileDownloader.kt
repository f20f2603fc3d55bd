/*
 * Downloads a URL synchronously through the shared OkHttp client and streams the body into a
 * BinaryFileWriter, returning the number of bytes written. A failed response, a missing body or a
 * JSON reply is thrown as an exception instead of being written. Closing the downloader closes the
 * writer, and so its output stream.
 */
package cn.cb.baselibrary.update

import cn.cb.baselibrary.net.ktokhttp3.OkHttpHelper

import okhttp3.Headers
import okhttp3.Request

/**
 * @Description: 通过使用 OkHttp 来下载文件
 */

class BinaryFileDownloader(
    val writer: BinaryFileWriter,
    var expectedValue: Long
) : AutoCloseable {

    @Throws(Exception::class)
    fun download(url: String): Long {
        return download(url, null)
    }

    @Throws(Exception::class)
    fun download(url: String, headerMap: Map<String, String>?): Long {
        val request = Request.Builder().headers(getHeadsByMap(headerMap)).url(url).build()

        val response = OkHttpHelper.client.newCall(request).execute()
        return response.use {
            val body = it.body
            if (!it.isSuccessful || body == null) {
                throw IllegalStateException("response is not Successful")
            }
            // A JSON body means the server sent a message rather than the file, so its text
            // becomes the exception message.
            if(body.contentType()?.subtype.equals("json", ignoreCase = true)) {
                val msgBody = body.string()
                throw Exception(msgBody)
            }
            val value = body.contentLength()
            // When the server sends no length, contentLength is -1 and the caller-supplied
            // expectedValue becomes the total for progress ratios.
            writer.write(body.byteStream(), if (value == -1L) expectedValue else value)
        }
    }


    /**
     * 将Map转换成Headers
     */
    private fun getHeadsByMap(headerMap: Map<String, String>?): Headers {
        val headerBuilder = Headers.Builder()
        if (headerMap != null) {
            for (key in headerMap.keys) {
                val headValue = headerMap[key]
                // Blank keys are skipped.
                if (key.isNotBlank()) headerBuilder.add(key, headValue!!)
            }
        }
        return headerBuilder.build()
    }

    override fun close() {
        writer.close()
    }
}
