/*
 * Checks the server for a newer build and offers to install it, skip it or, for a forced update,
 * exit the app. Skipped versions are remembered in a local database. checkUpdate compares the
 * server versionCode with the installed one. For an AppCompatActivity it then looks up the ignore
 * table before showing UpdateAlertDialog. The positive button installs an APK already on disk or
 * downloads it through UpdateService and FileServiceUtils, while the negative button exits or
 * stores the version as ignored. The install, download and delete steps all use the one APK path
 * built by getFilePath, and checkUpdate clears that file on every call.
 */
package com.solsatro.core.helper

import android.content.Context
import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.cb.baselibrary.utils.AppUtils
import cn.cb.baselibrary.utils.LogHelper
import com.solsatro.core.R
import com.solsatro.core.dialog.UpdateAlertDialog
import com.solsatro.core.utils.FileServiceUtils
import com.solsatro.network.data.Data
import com.solsatro.network.data.Update
import com.solsatro.network.data.callback
import com.solsatro.network.db.CreateDbByAppContext
import com.solsatro.network.service.UpdateService
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.launch
import okhttp3.ResponseBody

object UpdateHelper {

    suspend fun checkUpdate(
        context: Context,
        checkIgnore: Boolean = true,
        ignoreCallBack: () -> Unit = {}
    ) {

        try {
            UpdateService.instance.check("com.solsatro.bdhybrid").callback { data ->
                val appVersionCode = AppUtils.getAppVersionCode()
                // A null server versionCode counts as 0. For example, installed 5 against server 6
                // goes on to the ignore check, while a null server code stops here.
                if ((data.versionCode ?: 0) > appVersionCode) {

                    // 有高版本，执行忽略检查
                    if (context is AppCompatActivity) {
                        // Any context that is not an AppCompatActivity gets neither a dialog nor
                        // an ignoreCallBack call.
                        context.lifecycleScope.launch {
                            val ignoreData = getIgnoreVersion(context, data)

                            // When checkIgnore is false, the dialog still appears for a version
                            // the user already chose to skip.
                            if (checkIgnore && ignoreData != null) {
                                ignoreCallBack.invoke()
                            } else {
                                showUpdateDialog(data, context, ignoreCallBack)
                            }
                        }
                    }
                }
            }

            // 务必删除旧版本
            deleteFile(context)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private suspend fun getIgnoreVersion(
        context: Context,
        data: Update
    ): Update? {
        val db = CreateDbByAppContext.create(context)

        val ignoreList = db.repository.getIgnoreVersion(data.versionCode ?: 0, data.versionName ?: "")
        return if (ignoreList.isEmpty()) {
            null
        } else {
            // checkUpdate only tests whether a match exists, so the first row returned is enough.
            ignoreList[0]
        }
    }

    private fun showUpdateDialog(
        data: Update,
        context: Context,
        ignoreCallBack: () -> Unit
    ) {
        val dialog = UpdateAlertDialog(context)
        val updateMessageFormat = context.getString(R.string.update_message)
        // The formatted message is also passed to showBtn to bring the buttons back after a failed
        // or finished download.
        val updateMessage = String.format(updateMessageFormat, data.versionName)
        dialog.setMessage(updateMessage)
        dialog.setPositiveButton { _, _ ->
            if (context is AppCompatActivity) {
                context.lifecycleScope.launch {

                    // 文件下载成功，执行安装
                    if (fileExit(context)) {
                        AppUtils.installApk(context, getFilePath(context))
                        return@launch
                    }

                    // 文件下载中
                    dialog.showProgressBar()
                    // If the download request throws, the buttons are restored and nothing is
                    // written to disk.
                    val body: ResponseBody = try {
                        UpdateService.instance.download(data.id)
                    } catch (e: Exception) {
                        // 下载请求失败，恢复按钮
                        e.printStackTrace()
                        dialog.showBtn(updateMessage)
                        return@launch
                    }

                    // The first lambda handles a write error by removing the partial file. The
                    // second restores the buttons and installs once writing ends. The trailing
                    // three-argument lambda is empty, so no progress values are shown.
                    FileServiceUtils.download(
                        body,
                        getFilePath(context),
                        {
                            // 文件下载错误：删除不完整的文件，恢复按钮
                            it.printStackTrace()
                            deleteFile(context)
                            dialog.showBtn(updateMessage)
                        },
                        {
                            // 下载最后一步事件
                            dialog.showBtn(updateMessage)
                            AppUtils.installApk(context, getFilePath(context))
                        }
                    ) { _, _, _ -> }
                }
            }
        }

        // When isForce is 1, the negative button becomes an exit. It finishes the activity's task,
        // or ends the process for any other context.
        dialog.setNegativeButton(if (data.isForce == 1) "退出" else "忽略此版本") { _, _ ->
            if (data.isForce == 1) {
                if (context is AppCompatActivity) {
                    context.finishAffinity()
                } else {
                    exitProcess(0)
                }
            } else {
                dialog.dismiss()
                if (context is AppCompatActivity) {
                    context.lifecycleScope.launch {
                        // The flag is set before saving, so the stored row marks this version as
                        // ignored.
                        data.ignoreUpdate = 1
                        val db = CreateDbByAppContext(context)
                        val addId = db.repository.addIgnoreVersion(data)
                        // A non-positive id only skips the log line; ignoreCallBack still runs
                        // either way.
                        if (addId > 0) {
                            LogHelper.e("UpdateHelper", "版本 ${data.versionName} 已添加到忽略版本！")
                        }
                        ignoreCallBack.invoke()
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * 删除旧文件
     */
    private fun deleteFile(context: Context) {
        val file = File(getFilePath(context))
        // Only a regular file is removed, and the result of delete is not checked.
        if (file.exists() && file.isFile) {
            file.delete()
        }
    }

    /**
     * 文件是否存在
     */
    private fun fileExit(context: Context): Boolean {
        val file = File(getFilePath(context))
        return file.exists() && file.isFile
    }

    /**
     * 获取文件路径
     */
    private fun getFilePath(context: Context): String =
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath + "/app_" + Data.FLAVOR + ".apk"
}
