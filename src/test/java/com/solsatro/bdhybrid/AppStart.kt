package com.solsatro.bdhybrid

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import cn.cb.baselibrary.utils.SPUtils
import com.solsatro.network.data.Data
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import updateserver.UpdateServer
import java.io.File
import java.time.Duration

/**
 * The README's start: Robolectric is the host. It starts the update server stand-in on this
 * machine, stores its address as the update address (and the module addresses on it too), grants the permissions as a user would,
 * launches the launcher activity through the launch intent and prints each screen that opens
 * (PNG in target/screens). Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    private var shot = 0

    @Test
    fun start() {
        val server = UpdateServer.start(0, File("stubs/updateserver/sample"))
        try {
            val here = "http://127.0.0.1:${server.address.port}/"
            Data.MultiModule.saveAllUrl(here + "enforce", here + "supervision", here)
            shadowOf(app).grantPermissions(*cn.cb.baselibrary.activity.BaseActivity.permissions())
            // first run: the splash, then the module choice; the user picks 行政执法
            val select = launch()
            select.findViewById<View>(R.id.first_img_layout).performClick()
            follow(select)
            // next run: a module address is stored, so the browser opens
            launch()
        } finally {
            server.stop(0)
        }
    }

    private fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = show(intent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        return follow(splash)
    }

    private fun follow(from: Activity): Activity {
        shadowOf(Looper.getMainLooper()).idle()
        return show(shadowOf(from).nextStartedActivity ?: error("no screen opened after ${from.javaClass.simpleName}"))
    }

    private fun show(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val file = File("target/screens/${++shot}-${cls.simpleName}.png").apply { parentFile!!.mkdirs() }
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${cls.name}  (${file.path})")
        return activity
    }
}
