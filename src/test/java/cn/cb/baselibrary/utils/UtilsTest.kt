/*
 * Checks the utils helpers one at a time: SPUtils instances and typed values, DateTimeUtils
 * parsing and formatting, RSAUtils encryption round trips, and NetworkUtils host parsing, lookups
 * and network-change callback. It also covers AppUtils version, install, restart, launch and
 * memory text. Each test runs alone on the Robolectric application.
 */
package cn.cb.baselibrary.utils

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Process
import android.util.Base64
import cn.cb.baselibrary.idleFor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.Key
import java.security.KeyPairGenerator
import java.time.LocalDateTime
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun spUtilsKeepsTypedValues() {
        val sp = SPUtils.getInstance("utilsTest")
        // getInstance returns one instance per name, and an empty name gives the same instance as
        // the default.
        assertSame(sp, SPUtils.getInstance("utilsTest"))
        assertSame(SPUtils.getInstance(), SPUtils.getInstance(""))
        listOf("s" to "a", "i" to 1, "l" to 2L, "f" to 1.5f, "b" to true, "d" to 2.5).forEach { sp.put(it.first, it.second) }
        assertEquals(listOf("a", 1, 2L, 1.5f, true), listOf(sp.getString("s", ""), sp.getInt("i", 0), sp.getLong("l", 0), sp.getFloat("f", 0f), sp.getBoolean("b", false)))
        // A Double is not among the stored types, so d reads back as null.
        assertNull(sp.get("d"))
        assertEquals("x", sp.getDefault("none", "x"))
    }

    @Test
    fun dateTimeUtilsParseAndFormat() {
        assertEquals(LocalDateTime.of(2021, 4, 27, 1, 1, 1), DateTimeUtils.str2DateTime("2021-04-27 01:01:01"))
        // An out-of-range day resolves to the last valid day of that month instead of failing.
        assertEquals(LocalDateTime.of(2021, 2, 28, 0, 0), DateTimeUtils.str2DateTime("2021-02-30 00:00:00"))
        // A date-only string with FORMAT_YMD yields null, not a midnight value.
        assertNull(DateTimeUtils.str2DateTime("2021-04-27", DateTimeUtils.FORMAT_YMD))
        // Timestamp 0 formats as 08:00, so the formatting zone here is eight hours ahead of UTC.
        assertEquals("1970-01-01 08:00:00", DateTimeUtils.timestamp2Str(0))
        assertTrue(DateTimeUtils.getDateTimeNow().matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun rsaEncryptsForTheKeyHolder() {
        // A fresh 1024-bit pair. Each key goes to RSAUtils as Base64 text, and the result is
        // decrypted with the other half of the pair.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        fun text(key: Key) = Base64.encodeToString(key.encoded, Base64.DEFAULT)
        fun decrypt(data: String, key: Key) = String(Cipher.getInstance("RSA/ECB/PKCS1Padding")
            .apply { init(Cipher.DECRYPT_MODE, key) }.doFinal(Base64.decode(data, Base64.DEFAULT)))
        assertEquals("12345", decrypt(RSAUtils.publicKeyEncrypt("12345", text(pair.public)), pair.private))
        assertEquals("abc", decrypt(RSAUtils.privateKeyEncrypt("abc", text(pair.private)), pair.public))
        // encrypt uses its own key, and its 128-byte output is one block for a 1024-bit modulus.
        assertEquals(128, Base64.decode(RSAUtils.encrypt("12345"), Base64.DEFAULT).size)
    }

    @Test
    fun networkUtilsHostAndChecks() {
        NetworkUtils.setUrl("https://example.org:8200/a/b")
        // The host is taken without scheme, port or path. A bare host with a path also parses, and
        // a blank value keeps the previous host.
        assertEquals("example.org", NetworkUtils.domainOrIp)
        NetworkUtils.setUrl("example.net/x")
        NetworkUtils.setUrl(" ")
        assertEquals("example.net", NetworkUtils.domainOrIp)
        // The DNS check passes for a resolvable name and fails for a name in the reserved invalid
        // domain.
        assertTrue(NetworkUtils.isAvailableByDns("localhost"))
        assertFalse(NetworkUtils.isAvailableByDns("no-such-host.invalid"))
        val marker = File(app.cacheDir, "ran")
        // The host text carries a shell separator and a command. The check returns false and the
        // marker file is never created, so the command text is not executed.
        assertFalse(NetworkUtils.isAvailableByPing("localhost;touch ${marker.path}"))
        assertFalse(marker.exists())
    }

    /** Only a change to another network is announced. */
    @Test
    fun networkUtilsToastsOnlyASwitch() {
        // registering must add exactly one callback to the connectivity service, which single()
        // requires.
        NetworkUtils.setUrl("http://localhost/")
        NetworkUtils.registerNetworkCallback()
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val caps = ShadowNetworkCapabilities.newInstance()
        val wifi = ShadowNetwork.newInstance(1)
        callback.onCapabilitiesChanged(wifi, caps)
        callback.onCapabilitiesChanged(wifi, caps) // e.g. its signal strength
        assertEquals(0, ShadowToast.shownToastCount())
        // Network 2 differs from the last seen network 1, so a toast announces the switch.
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(2), caps)
        assertEquals("切换网络", ShadowToast.getTextOfLatestToast())
        NetworkUtils.unregisterNetworkCallback()
    }

    @Test
    fun appUtilsVersionInstallRelaunchAndDeviceText() {
        assertEquals("1.0.16" to 16L, AppUtils.getAppVersionName() to AppUtils.getAppVersionCode())
        // installApk with a file that does not exist starts no activity.
        AppUtils.installApk(app, File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "none.apk").path)
        assertNull(shadowOf(app).nextStartedActivity)

        // restartAPP starts the launch activity in a new, cleared task and kills its own process.
        AppUtils.restartAPP(app)
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, launch.component)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, launch.flags)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // The not-installed toast is posted to the main looper, so the looper runs before the
        // toast is read.
        AppUtils.launchToAPP(app, "no.such.app")
        idleFor(10)
        assertEquals("应用未安装", ShadowToast.getTextOfLatestToast())

        // Both memory strings hold non-empty RAM, ROM and SD values separated by tabs.
        val memory = Regex("RAM: \\S.*\tROM: \\S.*\tSD: \\S.*")
        assertTrue(AppUtils.getAvail().matches(memory))
        assertTrue(AppUtils.getTotal().matches(memory))
    }
}
