package cn.cb.baselibrary

import android.os.Looper
import com.orhanobut.logger.LogAdapter
import com.orhanobut.logger.Logger
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Nothing listens here: an address for updates and pages that must not reach a server. */
const val NO_SERVER = "http://127.0.0.1:1/"

/** Idles the main looper until [done] holds, about 10 s at most. */
fun waitFor(done: () -> Boolean): Boolean {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Collects Logger output as "tag message". */
class Logs : LogAdapter {
    val lines = CopyOnWriteArrayList<String>()
    init { Logger.addLogAdapter(this) }
    override fun isLoggable(priority: Int, tag: String?) = true
    override fun log(priority: Int, tag: String?, message: String) { lines += "$tag $message" }
    fun has(text: String) = lines.any { text in it }
}

/** FileProvider keeps its roots per authority across tests, but each test's app has new folders. */
fun freshFileProvider() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
