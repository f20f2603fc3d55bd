/*
 * Runs an in-app update. It fetches update JSON, compares its versionCode with the installed one,
 * shows a dialog, then downloads the APK with progress and passes the file to the installer.
 * getUpdateInfo appends a fixed path to a domain and calls getUpdateInfo2. That method rebuilds
 * scheme and host from the URL, so showUpdateDialog can resolve a relative apkUrl against them.
 * Download callbacks post to a main-looper Handler that updates the dialog's text views. The same
 * header map goes to both requests.
 */
package cn.cb.baselibrary.update

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.webkit.URLUtil
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import cn.cb.baselibrary.R
import cn.cb.baselibrary.net.ktokhttp3.IOkCallback
import cn.cb.baselibrary.net.ktokhttp3.OkDownloadCallback
import cn.cb.baselibrary.net.ktokhttp3.OkHttpHelper
import cn.cb.baselibrary.utils.AppUtils
import cn.cb.baselibrary.utils.DateTimeUtils
import cn.cb.baselibrary.utils.FileUtilsEx
import cn.cb.baselibrary.utils.LogHelper
import cn.cb.baselibrary.utils.SystemInit

import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.hjq.toast.ToastUtils

import android.net.Uri
import com.alibaba.fastjson.JSON

/**
 * @Description: 版本更新帮助类
 */

object UpdateHelper {

    /**
     * 获取版本更新信息
     * @param domain 域名
     * @param headerMap 头部集合
     * @param context [Context]
     */
    fun getUpdateInfo(domain: String, headerMap: Map<String, String>, context: Context) {
        // The domain must pass isUrl and end with '/', because the endpoint path is appended with
        // no separator of its own.
        if(!checkDomain(domain)){
            LogHelper.e("UpdateHelper", "[$domain] 不合法，必须http开头，/结尾")
            return
        }

        getUpdateInfo2("${domain}mobile/base/getUpdateApk", headerMap, context)
    }

    /**
     * 获取版本更新信息
     * @param url 获取版本链接
     * @param headerMap 头部集合
     * @param context [Context]
     */
    fun getUpdateInfo2(url: String, headerMap: Map<String, String>?, context: Context) {
        if(!isUrl(url)){
            LogHelper.e("UpdateHelper", "[$url] 不合法")
            return
        }

        OkHttpHelper.get(url, headerMap, null, object : IOkCallback {
            override fun onCallback(response: IOkCallback.OkResponse) {
                // Only a successful response goes further; a body whose code field is not 200 just
                // logs its message.
                if(response.isSuccessful){
                    val bodyJsb = JSON.parseObject(response.response.toString())
                    if(bodyJsb.getIntValue("code") != 200){
                        val message = bodyJsb.getString("message")
                        LogHelper.e("UpdateHelper", message)
                        return
                    }

                    // A missing data object ends the flow silently.
                    val data = bodyJsb.getJSONObject("data") ?: return
                    try {
                        val updateInfo = data.toJavaObject(UpdateInfo::class.java)

                        val uri = Uri.parse(url)
                        val domain = String.format("%s://%s", uri.scheme ?: "http", uri.encodedAuthority?: "")
                        checkUpdateInfo(domain, headerMap, updateInfo, context)
                    } catch (ex : Exception) {
                        ex.printStackTrace()
                    }
                }
            }}, null)
    }

    /**
     * 检查更新信息
     * @param domain 域名
     * @param headerMap 头部集合
     * @param info [UpdateInfo]
     * @param context [Context]
     */
    fun checkUpdateInfo(domain: String, headerMap: Map<String, String>?, info: UpdateInfo, context: Context) {
        // Checked again because this public method can be called directly with any string.
        if(!isUrl(domain)){
            LogHelper.e("UpdateHelper", "[$domain] 不合法")
            return
        }

        val versionCode = AppUtils.getAppVersionCode()
        // Only a strictly higher server versionCode shows the dialog; an equal or lower one just
        // logs.
        if (info.versionCode > versionCode) {
            showUpdateDialog(domain, headerMap, info, context)
        } else {
            LogHelper.w("UpdateHelper", "APP暂无更新！！！")
        }
    }

    /**
     * 显示更新弹窗
     * @param domain 域名
     * @param headerMap 头部集合
     * @param info [UpdateInfo]
     * @param context [Context]
     */
    fun showUpdateDialog(domain: String, headerMap: Map<String, String>?, info: UpdateInfo, context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null)
        val updateTitle = view.findViewById<TextView>(R.id.update_title)
        val updateSubtitle = view.findViewById<TextView>(R.id.update_subtitle)
        val updateContent = view.findViewById<TextView>(R.id.update_content)
        val updateNegative = view.findViewById<MaterialButton>(R.id.update_negative)
        val updatePositive = view.findViewById<MaterialButton>(R.id.update_positive)
        val updateProgress = view.findViewById<LinearProgressIndicator>(R.id.update_progress)
        val updateDownloaded = view.findViewById<TextView>(R.id.update_downloaded)
        val updateRatio = view.findViewById<TextView>(R.id.update_ratio)

        // forceUpdateFlag 0 makes the update optional: the cancel button shows and the dialog can
        // be cancelled. Any other value hides that button and blocks cancelling.
        updateNegative.visibility = if(info.forceUpdateFlag == 0) View.VISIBLE else View.GONE
        updateDownloaded.visibility = View.GONE
        updateRatio.visibility = View.GONE
        updateProgress.hide()

        updateTitle.text = String.format("发现新版本 %s", info.versionName)
        updateSubtitle.text = String.format("大小： %s", FileUtilsEx.formatSize(info.fileSize))
        updateContent.text = if (info.updateLog.isNullOrBlank()) "修复一些已知问题" else info.updateLog

        // Bound to the main looper so text changes posted from the download callbacks run on the
        // UI thread. Message what -1 sets up the bar, 1 sets the percent text, 2 sets the
        // downloaded size.
        val handler = Handler(Looper.getMainLooper()){
            when(it.what){
                //初始化数据
                -1 -> {
                    updateProgress.hide()
                    // A length of -1 means the size is unknown, so the bar turns indeterminate and
                    // the percent text stays hidden.
                    updateProgress.isIndeterminate = (it.obj == -1L)
                    updateProgress.show()

                    updateRatio.visibility = if (it.obj == -1L) View.GONE else View.VISIBLE
                }

                //数据加载比例
                1 -> {
                    updateRatio.text = it.obj.toString()
                }

                //数据已加载
                2 -> {
                    updateDownloaded.text = it.obj.toString()
                }
            }
            return@Handler true
        }

        val dialogTips = AlertDialog.Builder(context)

        dialogTips.setView(view)
            .setCancelable(info.forceUpdateFlag == 0)

        val dialog = dialogTips.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        updateNegative.setOnClickListener {
            dialog.dismiss()
        }

        updatePositive.setOnClickListener {
            // Once downloading starts the dialog can no longer be cancelled, and both buttons are
            // hidden.
            dialog.setCancelable(false)
            updateProgress.show()
            updateNegative.visibility = View.GONE
            updatePositive.visibility = View.GONE

            updateDownloaded.visibility = View.VISIBLE
            updateRatio.visibility = View.VISIBLE

            val url = if (URLUtil.isHttpUrl(info.apkUrl) || URLUtil.isHttpsUrl(info.apkUrl)) info.apkUrl else info.apkUrl?.let { "${domain}$it" }
            if (url == null) return@setOnClickListener
            OkHttpHelper.downloadFileProgress(url, headerMap, OkDownloadCallback(getFilePath(context),
                object : IOkCallback {
                    //下载完成
                    override fun onCallback(response: IOkCallback.OkResponse) {
                        // The dialog closes on both outcomes. On success, the string form of
                        // response.response is passed to AppUtils.installApk. On failure, the
                        // toast shows the response detail only when SystemInit.debug is set.
                        dialog.dismiss()
                        if (response.isSuccessful) {
                            ToastUtils.show("下载完成")
                            AppUtils.installApk(context, response.response.toString())
                        } else {
                            dialog.dismiss()
                            var msg = "更新失败！"
                            if (SystemInit.debug) msg = "${msg}【${response.response}】"
                            ToastUtils.show(msg)
                        }
                    }
                },
                object : OkDownloadCallback.FileInfoCallback {
                    //初始化数据
                    override fun onFileInfo(contentLength: Long, fileName: String?) {
                        // Passes the content length, -1 when unknown, to the handler so it can set
                        // up the bar.
                        handler.sendMessage(handler.obtainMessage(-1, contentLength))
                    }
                },
                object : OkDownloadCallback.ProgressCallback {
                    //进度同步
                    override fun onProgress(downloadedLength: Long, ratio: Double) {
                        // This is true for any positive ratio, so a zero ratio skips the bar and
                        // percent update, while the downloaded size below is always sent.
                        if (ratio > 0 || ratio == 1.0) {
                            updateProgress.setProgress((ratio * 100).toInt(), true)

                            // E.g. ratio 0.4567 formats as 45.67 %.
                            val str = String.format("%.2f %%", ratio * 100)
                            handler.sendMessage(handler.obtainMessage(1, str))
                        }

                        handler.sendMessage(handler.obtainMessage(2, FileUtilsEx.formatSize(downloadedLength)))
                    }
                }))
        }
    }

    /**
     * 获取apk完整文件路径
     * @param context [Context]
     * @return 完整文件路径
     */
    private fun getFilePath(context: Context): String {
        // The file goes in the app-specific Downloads directory, named app_ plus a timestamp in
        // DateTimeUtils.FORMAT_FULL_MINI format.
        return "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath}/app_${DateTimeUtils.getDateTimeNow(DateTimeUtils.FORMAT_FULL_MINI)}.apk"
    }

    /**
     * 检查域名
     * @param domain 域名
     * @return true：域名合法 false：域名非法
     */
    private fun checkDomain(domain: String): Boolean {
        // The trailing slash lets callers append a path directly.
        return isUrl(domain) && domain.endsWith("/")
    }

    /**
     * 是否Url地址
     * @param urlStr 待验证地址
     * @return true：是Url地址 false：不是Url地址
     */
    private fun isUrl(urlStr: String): Boolean {
        // Requires an http or https prefix and a full match of Android's WEB_URL pattern.
        return (URLUtil.isHttpUrl(urlStr) || URLUtil.isHttpsUrl(urlStr)) && Patterns.WEB_URL.matcher(urlStr).matches()
    }
}
