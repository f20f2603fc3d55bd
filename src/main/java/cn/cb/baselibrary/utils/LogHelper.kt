package cn.cb.baselibrary.utils

import android.content.Context

import com.orhanobut.logger.Logger

/**
 * 日志工具，写入 SystemInit 设置的磁盘日志和 logcat
 */
object LogHelper {

    /**
     * 初始化日志：先清掉已添加的适配器再由 SystemInit 重新添加，所以在 systemInit 之后再调用也不会重复输出
     */
    fun init(context: Context) {
        Logger.clearLogAdapters()
        SystemInit.initLog(context)
    }

    fun d(tag: String, message: String?) {
        Logger.log(Logger.DEBUG, tag, message, null)
    }

    fun w(tag: String, message: String?) {
        Logger.log(Logger.WARN, tag, message, null)
    }

    fun e(tag: String, message: String?) {
        Logger.log(Logger.ERROR, tag, message, null)
    }
}
