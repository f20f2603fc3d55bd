/*
 * Nested IOException types for lost network and failed downloads.
 */
package cn.cb.baselibrary.net.ktokhttp3

import java.io.IOException

/**
 * OkHttp 回调异常
 */
class OkException {
    class NetworkLostException : IOException()
    class DownloadException(message: String) : IOException(message)
}
