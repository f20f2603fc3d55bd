/*
 * Gives subclasses one setup call that initializes app globals and logging, picks a crash reporter
 * by whether an app id is given, and sets up toasts.
 */
package cn.cb.baselibrary

import android.app.Application

import cn.cb.baselibrary.crash.CrashHandler
import cn.cb.baselibrary.utils.SystemInit

import com.hjq.toast.ToastUtils

open class BaseApplication : Application() {

    /**
     * 全局变量初始化
     *
     * @param context
     * @param debug
     * @param appId
     */
    fun systemInit(context: Application, debug: Boolean, appId: String) {
        SystemInit.initApplication(context, debug)
        // 初始化日志文件
        SystemInit.initLog(context)
        // An id of only whitespace counts as blank, so it also falls back to the local
        // CrashHandler.
        if (!appId.isBlank()) {
            //crash日志文件
            SystemInit.initBugly(appId, context)
        } else {
            CrashHandler(this)
        }
        ToastUtils.init(this)
    }

}
