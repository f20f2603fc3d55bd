/*
 * Installs itself as the process-wide handler for uncaught exceptions when constructed, recording
 * the launch time then. On a crash it writes a log with the launch and crash times through
 * CrashLog, shows a toast from a helper thread, waits about 1.5 seconds and ends the process.
 */
package cn.cb.baselibrary.crash

import android.content.Context
import android.os.Looper
import android.widget.Toast

import cn.cb.baselibrary.utils.DateTimeUtils
import kotlin.system.exitProcess

class CrashHandler(context: Context) : Thread.UncaughtExceptionHandler {
    private val context: Context
    private val launchTime: String

    init {
        // 获取Context，方便内部使用
        this.context = context
        // 启动时间
        launchTime = DateTimeUtils.getDateTimeNow()
        // 将当前实例设为系统默认的异常处理器
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    /**
     * 记录崩溃日志并退出程序
     *
     * @param t
     * @param e
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        // 获取崩溃时间
        val currentTime = DateTimeUtils.getDateTimeNow()
        CrashLog.write2Sd(launchTime, currentTime, e)
        Thread {
            // The helper thread prepares its own Looper because Toast needs one, and the crashing
            // thread may not have one.
            Looper.prepare()
            Toast.makeText(context, "遇到异常了，请联系管理员！", Toast.LENGTH_LONG).show()
            Looper.loop()
        }.start()
        try {
            // 退出程序
            Thread.sleep(1500)
        } catch (mE: Exception) {
            mE.printStackTrace()
        }
        exitProcess(0)
    }
}
