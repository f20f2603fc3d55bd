/*
 * Holds the Application and debug flag that other utilities read, and sets up logging and
 * crash-report options. initApplication must run before any code that reads app. initLog first
 * adds a CSV disk adapter and then a logcat adapter to Logger. The disk adapter is built by
 * reflectively constructing the logger library's nested WriteHandler on a dedicated HandlerThread,
 * with a per-file size cap of MAX_BYTES.
 */
package cn.cb.baselibrary.utils

import android.app.Application
import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

import cn.cb.baselibrary.crash.bugly.CrashCallback

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.CsvFormatStrategy
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.DiskLogStrategy
import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.Logger
import com.tencent.bugly.crashreport.CrashReport

import java.io.File

object SystemInit {

    /**
     * Throws UninitializedPropertyAccessException if read before initApplication.
     */
    lateinit var app:Application

    var debug = false

    const val FIELD_PHONE_NUMBER:String = "phoneNumber"
    const val FIELD_UPDATE_URL:String = "updateUrl"
    const val FIELD_PARAM_URL:String = "paramUrl"
    const val FIELD_IS_PLUGIN:String = "isPlugin"
    const val FIELD_USERNAME:String = "username"
    const val FIELD_SSO_TICKET:String = "ssoTicket"

    fun initApplication(application: Application, appDebug:Boolean){
        app = application
        debug = appDebug
    }

    fun initLog(context: Context){
        setLoggerFolder(context)
        Logger.addLogAdapter(AndroidLogAdapter())
    }

    fun initBugly(appId:String,context: Context){
        // Builds a crash-report strategy whose crash handling goes through CrashCallback.
        val strategy = CrashReport.UserStrategy(context)
        strategy.setCrashHandleCallback(CrashCallback())
    }

    private fun setLoggerFolder(context: Context){
        // Log files go into a "logger" folder under the app's external Documents directory.
        val filePath = "${context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.absolutePath}${File.separatorChar}logger"
        val handlerThread = HandlerThread("AndroidFileLogger.$filePath")
        handlerThread.start()
        try {
            // Reflection is used to pass a custom folder and size cap to the nested WriteHandler.
            // isAccessible lets newInstance call its constructor even if it is not public.
            val writeHandlerClass = Class.forName("com.orhanobut.logger.DiskLogStrategy\$WriteHandler")
            val writeHandlerConstructor = writeHandlerClass.getDeclaredConstructor(Looper::class.java,String::class.java,Int::class.java)
            writeHandlerConstructor.isAccessible = true
            val handler = writeHandlerConstructor.newInstance(handlerThread.looper,filePath, MAX_BYTES) as Handler
            val formatStrategy: FormatStrategy = CsvFormatStrategy.newBuilder().logStrategy(DiskLogStrategy(handler)).build()
            Logger.addLogAdapter(DiskLogAdapter(formatStrategy))
        }catch (e:Exception){
            e.printStackTrace()
            // On any reflection failure, no disk adapter is added and the started thread is
            // stopped.
            handlerThread.quit()
        }
    }
}

/**
 * 设置单个文件最大为500KB
 */
private const val MAX_BYTES = 500 * 1024
