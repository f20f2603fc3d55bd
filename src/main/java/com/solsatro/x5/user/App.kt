/*
 * Holds the current user's JSON, which is loaded from or saved to SPUtils under one key, and gives
 * the DCIM folder in the app's external files.
 */
package com.solsatro.x5.user

import android.content.Context
import android.os.Environment
import cn.cb.baselibrary.utils.SPUtils
import cn.cb.baselibrary.utils.SystemInit
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

/**
 * 当前用户（水印中显示）及应用目录
 */
object App {
    private const val KEY_ACCOUNT = "account"

    // 页面传来的用户信息，如 userName、userCard
    var accountObject: JSONObject = JSONObject()
        private set

    // 照片、视频及本地文件目录
    val galleryDir: String
        get() = SystemInit.app.getExternalFilesDir(Environment.DIRECTORY_DCIM)!!.absolutePath

    /**
     * data 为空时读取已保存的用户，否则保存页面传来的用户
     */
    fun saveUserInfo(data: String? = null, context: Context) {
        // With data null, the saved string is used, and an empty saved value returns early,
        // leaving accountObject unchanged. With data given, the string is stored only after it
        // parses.
        val json = data ?: SPUtils.getInstance().getString(KEY_ACCOUNT, "").ifEmpty { return }
        accountObject = JSON.parseObject(json) ?: JSONObject()
        if (data != null) SPUtils.getInstance().put(KEY_ACCOUNT, data)
    }
}
