/*
 * Helpers for the request senders: one turns a nullable map into OkHttp headers, the other pulls a
 * file name out of a response's Content-Disposition header.
 */
package cn.cb.baselibrary.net.ktokhttp3

import java.net.URLDecoder
import okhttp3.Headers
import okhttp3.Response

object OkHttpUtils {
    /**
     * 添加请求头
     *
     * @param handlerMap 请求头键值对
     */
    fun getHeaders(handlerMap: Map<String, String>?): Headers {
        val headers = Headers.Builder()
        handlerMap?.run {
            for (entry in this.entries) {
                // Headers.Builder.add rejects names or values with characters illegal in headers
                // by throwing IllegalArgumentException, and a null map yields empty headers.
                headers.add(entry.key, entry.value)
            }
        }
        return headers.build()
    }

    fun getHeaderFileName(response: Response): String? {
        var dispositionHeader: String? =
            response.header("Content-Disposition")
        dispositionHeader?.run {
            if (isNotBlank()) {
                //文件名处理
                val split =
                    this.split("filename=", ignoreCase = true)
                if (split.size > 1) {
                    var fileName = URLDecoder.decode(
                        split[1],
                        Charsets.UTF_8.displayName()
                    )
                    fileName = fileName.replace("\"".toRegex(), "")
                    return fileName
                }
                return null
            }
            // A header that is present but blank is returned as-is rather than as null.
            return this
        }
        return null
    }
}
