/*
 * A singleton that builds OkHttp requests and queues them on one shared client, so every public
 * method returns at once and the outcome arrives later through a callback. The GET, form, JSON and
 * multipart methods each build a URL, headers and body, then hand the call to an OkJsonCallback,
 * which turns the response into an IOkCallback result on the main thread. File downloads use an
 * OkDownloadCallback instead. The progress download builds its own client, whose network
 * interceptor wraps the body so bytes read can be reported. No call order is needed between
 * methods.
 */
package cn.cb.baselibrary.net.ktokhttp3

import cn.cb.baselibrary.utils.LogHelper
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

@Suppress("unused")
object OkHttpHelper {

    /**
     * The value is in seconds and is used for the connect, read and write timeouts, while the call
     * timeout of 120 seconds limits the whole call, body included.
     */
    private const val timeout: Long = 70
    val client: OkHttpClient

    init {
        // Built once when the object is first used; the logger prints full request and response
        // bodies at error level through LogHelper.
        client = OkHttpClient.Builder()
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .pingInterval(5, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)//设置读取超时
            .writeTimeout(timeout, TimeUnit.SECONDS)//设置写的超时时间
            .addInterceptor(HttpLoggingInterceptor { message: String ->
                LogHelper.e("OkHttp", message)
            }.apply { level = HttpLoggingInterceptor.Level.BODY })
            .build()
    }

    /**
     * @param paramMap 参数  {name:value}
     * @param callback 回调
     */
    fun get(
        url: String,
        headerMap: Map<String, String>?,
        paramMap: Map<String, String>?,
        callback: IOkCallback,
        cls: Class<*>?
    ) {

        //拼接参数
        val urlSB = StringBuilder(url)
        urlSB.append("?")
        paramMap?.run {
            for (entry in this.entries) {
                val key = entry.key
                val value = entry.value
                // URLEncoder uses form encoding, so a value "a b&c" goes in as "a+b%26c".
                urlSB.append(key).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&")
            }
        }
        // For example, "a" with {k:v} becomes "a?k=v&" and then "a?k=v", while "a" with no params
        // stays "a". Values are URL-encoded, keys go in as given.
        val fullUrl = urlSB.substring(0, urlSB.length - 1)

        val request = Request.Builder()
            .url(fullUrl)
            .headers(OkHttpUtils.getHeaders(headerMap))
            .build()
        // The call runs on OkHttp's dispatcher thread; with a null cls the callback gets the raw
        // body string rather than a parsed object.
        client.newCall(request).enqueue(OkJsonCallback(cls, callback))
    }

    fun postForm(
        url: String,
        headerMap: Map<String, String>?,
        formMap: Map<String, String>?,
        callback: IOkCallback,
        cls: Class<*>?
    ) {
        // FormBody encodes each key and value itself, so the map entries are added raw.
        val builder = FormBody.Builder()

        formMap?.run {
            for (entry in this.entries) {
                val key = entry.key
                val value = entry.value
                builder.add(key, value)
            }
        }
        val request = Request.Builder()
            .url(url)
            .headers(OkHttpUtils.getHeaders(headerMap))
            .post(builder.build())
            .build()
        client.newCall(request).enqueue(OkJsonCallback(cls, callback))
    }

    fun postJsonString(
        url: String,
        headerMap: Map<String, String>?,
        bodyStr: String,
        callback: IOkCallback,
        cls: Class<*>?
    ) {
        val request = Request.Builder()
            .url(url)
            .headers(OkHttpUtils.getHeaders(headerMap))
            .post(bodyStr.trimMargin().toRequestBody("application/json".toMediaType()))
            .build()
        // trimMargin changes the body before it is sent: on each line it drops leading whitespace
        // up to a "|", and it removes a blank first or last line, so "  |{}" is sent as "{}".
        client.newCall(request).enqueue(OkJsonCallback(cls, callback))
    }

    fun postMultipart(
        url: String,
        headerMap: Map<String, String>?,
        multiPartMap: Map<String, Any>?,
        callback: IOkCallback,
        cls: Class<*>?
    ) {
        // No setType call is made, so the builder's default multipart type is used; OkHttp's
        // build() throws IllegalStateException if no part was added, which happens on the calling
        // thread when the map is null or empty.
        val builder = MultipartBody.Builder()
        multiPartMap?.run {
            for (entry in this.entries) {
                val key = entry.key
                val value = entry.value
                // A File becomes a file part named after the file, with a media type from
                // OkHttpConstant; any other value is sent as its toString, so 3 becomes "3".
                if (value is File) {
                    //上传的是文件
                    value.let {
                        builder.addFormDataPart(
                            key, it.name,
                            it.asRequestBody(OkHttpConstant.getMediaType(it))
                        )
                        LogHelper.e("OkHttp", "↓↓↓ filePath:     ${it.absolutePath}")
                    }
                } else {
                    builder.addFormDataPart(key, value.toString())
                }
            }
        }
        val request = Request.Builder()
            .url(url)
            .headers(OkHttpUtils.getHeaders(headerMap))
            .post(builder.build())
            .build()
        client.newCall(request).enqueue(OkJsonCallback(cls, callback))
    }

    fun downloadFileGet(
        url: String,
        headerMap: Map<String, String>?,
        paramMap: Map<String, String>?,
        filePath: String,
        callback: IOkCallback
    ) {
        // The public overload always passes false, so an existing file at filePath is never
        // overwritten.
        downloadFileGet(url, headerMap, paramMap, filePath, callback, false)
    }

    private fun downloadFileGet(
        url: String,
        headerMap: Map<String, String>?,
        paramMap: Map<String, String>?,
        filePath: String,
        callback: IOkCallback,
        saveTag: Boolean
    ) {
        File(filePath).run {
            if (exists()) {
                if (!saveTag) {
                    // The callback runs at once on the caller's thread, and no request is made.
                    callback.onCallback(
                        IOkCallback.OkResponse(
                            false,
                            EXISTS,
                            "文件已存在"
                        )
                    )
                    return
                } else {
                    // Only reached when saveTag is true; the old file is removed before the new
                    // download starts.
                    delete()
                }
            }
        }
        //拼接参数
        val urlSB = StringBuilder(url)
        urlSB.append("?")
        paramMap?.run {
            for (entry in this.entries) {
                val key = entry.key
                val value = entry.value
                urlSB.append(key).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&")
            }
        }
        // This builds the query the same way as get, with each pair ending in "&" and the last
        // character cut off.
        val fullUrl = urlSB.substring(0, urlSB.length - 1)
        //下载文件无需写返回的json类型
        val request = Request.Builder()
            .url(fullUrl)
            .headers(OkHttpUtils.getHeaders(headerMap))
            .build()
        client.newCall(request).enqueue(
            OkDownloadCallback(
                filePath,
                callback,
                null,
                null
            )
        )
    }

    fun downloadFileProgress(
        url: String,
        headerMap: Map<String, String>?,
        downloadCallback: OkDownloadCallback
    ) {
        // This is a fresh client for each call, so the shared client's timeouts and ping interval
        // do not apply here.
        val client = OkHttpClient.Builder()
            .addNetworkInterceptor(object : Interceptor {
                // As a network interceptor it sees the real network response, so file info is
                // reported from the headers before any body bytes are read.
                override fun intercept(chain: Interceptor.Chain): Response {
                    val response = chain.proceed(chain.request())
                    //在构造函数里传入我们自己的OkDownloadCallback

                    response.body?.run {
                        downloadCallback.fileInfo?.onFileInfo(
                            contentLength(), OkHttpUtils.getHeaderFileName(response)
                        )

                        // The body is replaced with a wrapper that reports progress while the
                        // download callback reads it; a response with no body is returned
                        // unchanged.
                        return response.newBuilder().body(
                            OkResponseBody(
                                this,
                                downloadCallback.progress
                            )
                        ).build()
                    }
                    return response
                }
            })
            .addInterceptor(
                HttpLoggingInterceptor { message: String ->
                    LogHelper.e("OkHttp", message)
                }.apply { level = HttpLoggingInterceptor.Level.BODY }
            )
            .build()
        val request = Request.Builder()
            .url(url)
            .headers(OkHttpUtils.getHeaders(headerMap))
            .build()
        client.newCall(request).enqueue(downloadCallback)
    }
}
