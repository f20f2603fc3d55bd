/*
 * Drives the launcher splash through the package's launch intent. With permissions granted it
 * waits exactly 1500 ms, then opens the module choice, or the browser once a current module
 * address is stored. With permissions refused it offers the app's settings page. If that is
 * cancelled, it shows a toast and still moves on after the same delay.
 */
package com.solsatro.bdhybrid

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import cn.cb.baselibrary.NO_SERVER
import cn.cb.baselibrary.activity.BaseActivity
import cn.cb.baselibrary.utils.SPUtils
import com.solsatro.bdhybrid.activity.SelectModuleActivity
import com.solsatro.bdhybrid.activity.SplashActivity
import com.solsatro.network.data.Data
import com.solsatro.x5.BrowserActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshPrefs()

    private fun launch(): SplashActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Moves the main looper's clock forward and runs only the tasks due within that span.
     */
    private fun waitSplash(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun opensModuleChoiceAfterDelayThenBrowserOnceModuleStored() {
        shadowOf(app).grantPermissions(*BaseActivity.permissions())
        var splash = launch()
        assertEquals("V1.0.16", splash.findViewById<TextView>(R.id.splash_version).text.toString())
        // At 1499 ms nothing has started and one more millisecond starts the module choice,
        // pinning the delay at 1500 ms.
        waitSplash(1499)
        assertNull(shadowOf(splash).nextStartedActivity)
        waitSplash(1)
        assertEquals(SelectModuleActivity::class.java.name, next(splash).component!!.className)
        assertTrue(splash.isFinishing)

        // With a current address stored, the next launch skips the choice and goes straight to the
        // browser.
        SPUtils.getInstance().put(Data.MultiModule.HLJ_CURRENT_PARAM_URL, NO_SERVER + "law")
        splash = launch()
        waitSplash(1500)
        val intent = next(splash)
        assertEquals(BrowserActivity::class.java.name, intent.component!!.className)
        assertEquals(NO_SERVER + "law", intent.getStringExtra("paramUrl"))
        // This is the address freshPrefs stored as the update address.
        assertEquals(NO_SERVER, intent.getStringExtra("updateUrl"))
        assertEquals(BuildConfig.IS_PLUGIN, intent.getBooleanExtra("isPlugin", true))
    }

    private fun refuse(splash: SplashActivity): AlertDialog {
        val request = shadowOf(splash).lastRequestedPermission
        // Every requested permission is answered with -1, the platform's denied code.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { -1 })
        idle()
        return ShadowAlertDialog.getLatestAlertDialog().also { assertTrue(it.isShowing) }
    }

    @Test
    fun refusedPermissionAsksForSettingsThenCancelGoesOn() {
        // No permissions are granted in this test, so launching the splash requests them.
        val splash = launch()
        val dialog = refuse(splash)
        assertEquals("申请权限", shadowOf(dialog).title.toString())
        val first = shadowOf(splash).lastRequestedPermission

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(splash).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        // Returning from settings with result code 0 makes the splash ask again, seen as a new
        // request object.
        shadowOf(splash).receiveResult(settings, 0, null)
        assertNotSame(first, shadowOf(splash).lastRequestedPermission)

        // Cancelling the second refusal reports the failure by toast but does not stop the splash.
        refuse(splash).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.access_failed), ShadowToast.getTextOfLatestToast())
        waitSplash(1500)
        assertEquals(SelectModuleActivity::class.java.name, next(splash).component!!.className)
    }
}
