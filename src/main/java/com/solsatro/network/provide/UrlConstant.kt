/*
 * Relative endpoint paths for the update check and the package download.
 */
package com.solsatro.network.provide

object UrlConstant {
    // 获取更新信息
    const val GET_UPDATE_INFO = "/app/appVersion/findAppVersionByAppId"

    // 文件下载地址
    const val DOWNLOAD = "/app/appVersion/appVersionDownload"
}
