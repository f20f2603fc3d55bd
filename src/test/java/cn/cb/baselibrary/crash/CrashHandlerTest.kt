/*
 * Checks that the crash text written by CrashLog holds the package, version, launch and crash
 * times, device, memory and exception lines, and that it lands in a file under the app's documents
 * folder. It also checks that CrashCallback builds a report with the same identifying lines.
 * Output is captured through Logs, and the last captured line is read after each call.
 */
package cn.cb.baselibrary.crash

import android.os.Build
import android.os.Environment
import cn.cb.baselibrary.Logs
import cn.cb.baselibrary.crash.bugly.CrashCallback
import cn.cb.baselibrary.waitFor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** uncaughtException ends the process: only the log call it makes runs here, not its toast and exit. */
@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun crashTextReachesDiskLogAndCrashCallbackBuildsTheSame() {
        // The handler must already be the default before any test code runs.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        val logs = Logs()
        CrashLog.write2Sd("2024-05-01 08:00:00", "2024-05-01 08:00:09", IllegalStateException("boom"))
        val text = logs.lines.last()
        val device = "${Build.BRAND} ${Build.MODEL},Android ${Build.VERSION.RELEASE} (${Build.DISPLAY}),SDK ${Build.VERSION.SDK_INT}"
        for (line in listOf("PKG NAME:\t\t${app.packageName}\n", "APP VER:\t\t\t1.0.16\n", "LAUNCH TIME:\t\t2024-05-01 08:00:00\n",
            "CRASH TIME:\t\t2024-05-01 08:00:09\n", "CRASH DEVICE:\t$device\n", "RUNTIME TOTAL:\tRAM: ", "java.lang.IllegalStateException: boom"))
            assertTrue(line, text.contains(line))
        val folder = File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "logger")
        // The disk write is not finished when write2Sd returns, so the check polls until some file
        // in the logger folder holds the header.
        assertTrue(waitFor { folder.listFiles()?.any { "PKG NAME:" in it.readText() } == true })

        val stack = "java.lang.IllegalStateException: boom\n\tat a.B.c(B.kt:1)"
        CrashCallback().onCrashHandleStart(0, "java.lang.IllegalStateException", "boom", stack)
        val report = logs.lines.last()
        assertTrue(report.contains("CRASH TYPE:\t\tJava crash\n"))
        assertTrue(report.endsWith("CRASH STACK:\t\njava.lang.IllegalStateException\n$stack"))
        // Keeps only the identifying header lines, allowing an optional leading null prefix. Both
        // texts must yield the same five lines, so both builders format them alike.
        fun same(s: String) = s.lines().filter { Regex("^(null )?(PKG NAME|Process|PID|APP VER|CRASH DEVICE):").containsMatchIn(it) }
        assertEquals(5, same(text).size)
        assertEquals(same(text), same(report))
    }
}
