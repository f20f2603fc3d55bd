/*
 * Bugly crash callback that, when a crash is handled, writes a local log entry through CrashLog
 * and returns an empty key-value map and a fixed byte payload to the report. The numeric crash
 * type is turned into a readable label before writing. The launch time captured at construction is
 * logged next to the crash time.
 */
package cn.cb.baselibrary.crash.bugly

import cn.cb.baselibrary.crash.CrashLog
import cn.cb.baselibrary.utils.DateTimeUtils
import com.tencent.bugly.crashreport.CrashReport
import java.nio.charset.Charset

class CrashCallback : CrashReport.CrashHandleCallback() {

    /**
     * Captured once when the callback is built, so every entry this instance writes carries the
     * same start time, unlike the crash time read inside onCrashHandleStart.
     */
    private val launchTime: String = DateTimeUtils.getDateTimeNow()

    /**
     * 该方法制定了APP出现崩溃时，上报到bugly上的信息
     */
    override fun onCrashHandleStart(crashType: Int, errorType: String?, errorMessage: String?, errorStack: String?): MutableMap<String, String> {
        val map: MutableMap<String, String> = HashMap()
        // errorMessage is not passed to the local log, and the returned map stays empty.
        CrashLog.write2Sd(launchTime, getCrashTypeName(crashType), DateTimeUtils.getDateTimeNow(), errorType, errorStack)
        return map
    }

    override fun onCrashHandleStart2GetExtraDatas(crashType: Int, errorType: String?, errorMessage: String?, errorStack: String?): ByteArray? {

        try {
            return "Extra data.".toByteArray(Charset.forName("UTF-8"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Any code not matched below falls back to "unknown error".
     */
    private fun getCrashTypeName(type: Int): String {
        return when (type) {
            CRASHTYPE_COCOS2DX_LUA -> { //Cocos2d-X Lua崩溃
                "Cocos Lua error"
            }
            CRASHTYPE_COCOS2DX_JS -> { //Cocos2d-X JavaScript崩溃
                "Cocos JS error"
            }
            CRASHTYPE_ANR -> { //卡死（ANR）
                "ANR"
            }
            CRASHTYPE_U3D -> { //Unity3D崩溃
                "Unity error"
            }
            CRASHTYPE_JAVA_CATCH -> { //捕获到的Java异常
                "Java caught exception"
            }
            CRASHTYPE_JAVA_CRASH -> { //Java崩溃
                "Java crash"
            }
            CRASHTYPE_NATIVE -> { //native崩溃
                "Native crash"
            }
            else -> "unknown error"
        }
    }
}
