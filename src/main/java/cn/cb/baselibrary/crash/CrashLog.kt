/*
 * Gathers the current process's crash context and logs it as one error-level message through
 * Logger. Both write2Sd overloads read package, process, version, device and memory figures from
 * AppUtils and SystemInit.app. They pack these into a CrashLogObject and log its string() text.
 * The first overload takes crash type and stack as strings and folds them into the record. The
 * second hands the Throwable to Logger itself, so the record's crash type and stack stay empty.
 */
package cn.cb.baselibrary.crash

import cn.cb.baselibrary.utils.AppUtils
import cn.cb.baselibrary.utils.SystemInit

import com.orhanobut.logger.Logger

/**
 * 拼接崩溃信息，并打印异常
 *
 */
object CrashLog {
    fun write2Sd(
        launchTime: String,
        crashTypeName: String,
        crashTime: String,
        errorType: String?,
        errorStack: String?
    ) {
        val process = AppUtils.getProcess(SystemInit.app)
        val pkgName = SystemInit.app.packageName
        // A missing process record yields an empty name and pid 0 instead of failing.
        val pName = process?.processName ?: ""
        val pid = process?.pid ?: 0
        val appVer = AppUtils.getAppVersionName()
        val device = getDevice()
        val availMem = AppUtils.getAvail()
        val totalMem = AppUtils.getTotal()
        // Type and stack become a single text block, printed last in the formatted record.
        val errInfo = pkgError(errorType, errorStack)
        val logObject =
            CrashLogObject(
                pkgName,
                pName,
                pid,
                appVer,
                launchTime,
                crashTypeName,
                crashTime,
                device,
                availMem, totalMem,
                errInfo
            )
        Logger.e(logObject.string())
    }

    fun write2Sd(launchTime: String, crashTime: String, e: Throwable) {
        val process = AppUtils.getProcess(SystemInit.app)
        val pkgName = SystemInit.app.packageName
        val pName = process?.processName ?: ""
        val pid = process?.pid ?: 0
        val appVer = AppUtils.getAppVersionName()
        val device = getDevice()
        val availMem = AppUtils.getAvail()
        val totalMem = AppUtils.getTotal()
        val logObject = CrashLogObject(
            pkgName, pName, pid, appVer, launchTime, crashTime,
            device, availMem, totalMem
        )
        // The Throwable is a separate Logger argument, so its trace is not part of logObject; the
        // nine-argument constructor leaves crash type and stack empty.
        Logger.e(e, logObject.string())
    }

    /**
     * 拼接异常信息
     *
     * @param errorType  异常类型
     * @param errorStack 异常栈
     */
    private fun pkgError(errorType: String?, errorStack: String?): String {
        // Type comes first, then a newline, then the stack. A null part is appended as the text
        // "null", so a null type with stack "at a" gives "null\nat a".
        return StringBuilder().append(errorType)
            .append('\n')
            .append(errorStack)
            .toString()
    }

    /**
     * 获取设备信息
     */
    private fun getDevice(): String {
        // Produces "brand model,os version,SDK code": brand and model are joined by a space, and
        // so are OS name and version.
        return "" + AppUtils.getDeviceBrand() + " " +
                AppUtils.getDeviceModel() + "," +
                AppUtils.getSysOs() + " " +
                AppUtils.getSysVer() + ",SDK " +
                AppUtils.getSysVerCode()
    }

    data class CrashLogObject(
        val pkgName: String, //包名
        val process: String, //进程名
        val pid: Int,        //进程id
        val appVer: String,  //appver
        val launchTime: String, //启动时间
        val crashType: String,  //崩溃类型
        val crashTime: String,  //崩溃时间
        val device: String,     //设备
        val runtimeAvail: String, //可用运行内存
        val runtimeTotal: String, //总运行内存
        val crashStack: String
    ) {
        /**
         * Used when no crash type or stack text exists; both are set to "".
         */
        constructor(
            pkgName: String,
            process: String,
            pid: Int,
            appVer: String,
            launchTime: String,
            crashTime: String,
            device: String,
            runtimeAvail: String,
            runtimeTotal: String
        ) : this(
            pkgName,
            process,
            pid,
            appVer,
            launchTime,
            "",
            crashTime,
            device,
            runtimeAvail, runtimeTotal, ""
        )

        fun string(): String {
            // Writes one line per field in declaration order, each label followed by tabs and then
            // the value. The stack header stands on its own line, with the stack text below it.
            return (StringBuilder().append("PKG NAME:\t\t").append(pkgName)
                .append('\n')
                .append("Process:\t\t\t").append(process)
                .append('\n')
                .append("PID:\t\t\t\t").append(pid)
                .append('\n')
                .append("APP VER:\t\t\t").append(appVer)
                .append('\n')
                .append("LAUNCH TIME:\t\t").append(launchTime)
                .append('\n')
                .append("CRASH TYPE:\t\t").append(crashType)
                .append('\n')
                .append("CRASH TIME:\t\t").append(crashTime)
                .append('\n')
                .append("CRASH DEVICE:\t").append(device)
                .append('\n')
                .append("RUNTIME AVAIL:\t").append(runtimeAvail)
                .append('\n')
                .append("RUNTIME TOTAL:\t").append(runtimeTotal)
                .append('\n')
                .append("CRASH STACK:\t")
                .append('\n')
                .append(crashStack)
                .toString())
        }
    }
}
