/*
 * Robolectric tests that open a file chooser on the browser page's WebView by calling its
 * WebChromeClient.onShowFileChooser directly, then check what the page gets back through the
 * ValueCallback. choose() builds the params, stores each delivered array in got and idles the main
 * looper. Each test then reads the activity started for result from the shadow, answers it with
 * receiveResult, idles again and asserts on got. The accept type picks the path: image goes to the
 * watermark camera after a location fix, video without camera permission gives null, other types
 * go to the system chooser, and no type gives a warning image.
 */
package com.solsatro.x5

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.Gravity
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.appcompat.app.AppCompatActivity
import cn.cb.baselibrary.idleFor
import cn.cb.watermarkcamera.activity.CameraActivity
import com.solsatro.x5.BridgePage.Companion.PAGE
import com.solsatro.x5.BridgePage.Companion.browser
import com.solsatro.x5.BridgePage.Companion.idle
import com.solsatro.x5.BridgePage.Companion.page
import com.solsatro.x5.user.App
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

/** <input type=file>, as the web engine hands it to the browser's WebChromeClient. */
@RunWith(RobolectricTestRunner::class)
class FileChooserTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Starts non-null so that assertNull(got) proves the callback was called with null, not that
     * it was never called.
     */
    private var got: Array<Uri>? = arrayOf(Uri.EMPTY)

    /**
     * With no accept arguments, getAcceptTypes() returns an empty array; the last test relies on
     * this.
     */
    private fun choose(a: Activity, vararg accept: String) {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val web = page(a).view
        // The callback stores whatever the client delivers, including null, so each test asserts
        // on got.
        shadowOf(web).webChromeClient!!.onShowFileChooser(web, ValueCallback { got = it }, params)
        idle()
    }

    @Test
    fun imageInputTakesAWatermarkPhotoAtTheFix() {
        // Location permission is needed for the fix, and camera and audio permission for the
        // camera; the video test grants only location.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, CAMERA, RECORD_AUDIO)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The shadowed Geocoder returns one address, so the lookup made for the fix has an address
        // line to use.
        shadowOf(Geocoder(app)).setFromLocation(listOf(Address(Locale.CHINA).apply { setAddressLine(0, "中央大街1号") }))
        val browser = browser().get()
        choose(browser, "image/*")
        // The camera intent is read only after this simulated GPS fix and idle(), because the
        // client waits for a location before it starts the camera.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.77; longitude = 126.62; time = System.currentTimeMillis()
        })
        idle()
        val camera = shadowOf(browser).nextStartedActivityForResult.intent
        assertEquals(CameraActivity::class.java.name, camera.component!!.className)
        assertEquals(App.galleryDir, camera.getStringExtra("outPath"))
        assertEquals(1, camera.getIntExtra("requestCode", 0))
        assertEquals(Gravity.BOTTOM or Gravity.LEFT, camera.getIntExtra("gravity", 0))
        // The non-empty bitmap extra shows that an image was built and passed to the camera before
        // it started.
        assertTrue(camera.getByteArrayExtra("bitmap")!!.isNotEmpty())

        // A non-empty file in the gallery directory acts as the saved photo; its path comes back
        // in the fileOutPath extra.
        val photo = File(App.galleryDir, "p.jpg").apply { writeText("jpg") }
        shadowOf(browser).receiveResult(camera, Activity.RESULT_OK, Intent(camera).putExtra("fileOutPath", photo.path))
        idleFor(1000)
        assertArrayEquals(arrayOf(Uri.fromFile(photo)), got)
    }

    @Test
    fun videoInputWithoutCameraRightsTellsThePageNothingWasChosen() {
        // Without CAMERA permission, the client must not start anything after the fix, and the
        // page must get null.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val browser = browser().get()
        choose(browser, "video/*")
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { time = System.currentTimeMillis() })
        idle()
        assertNull(got)
        assertNull(shadowOf(browser).nextStartedActivityForResult)
    }

    @Test
    fun otherTypesOpenTheSystemChooser() {
        val browser = browser().get()
        choose(browser, "application/pdf")
        val chooser = shadowOf(browser).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("*/*", inner.type)
        assertTrue(inner.hasCategory(Intent.CATEGORY_OPENABLE))
        val file = Uri.parse("content://docs/1")
        // A single data URI in the result comes back to the page as a one-element array.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        idle()
        assertArrayEquals(arrayOf(file), got)

        // backing out of the chooser tells the page "nothing chosen"
        choose(browser, "application/pdf")
        // No idle() follows, so null must reach the page inside receiveResult itself.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(got)
    }

    @Test
    fun chooserInBrowserFragmentHandsBackTheFile() {
        // A plain AppCompatActivity hosts BrowserFragment. commitNow makes the WebView available
        // to page(host) at once, and the chooser is started and answered through the host's
        // shadow.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, BrowserFragment.newInstance(PAGE)).commitNow()
        choose(host, "text/plain")
        val file = Uri.parse("content://docs/2")
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        idle()
        assertArrayEquals(arrayOf(file), got)
    }

    @Test
    fun missingAcceptTypeHandsBackTheWarningImage() {
        // Without an accept type, nothing is started. The page gets a file in the external cache
        // directory, and the test checks that the file has content.
        choose(browser().get())
        val warning = File(app.externalCacheDir, "input 标签 accept 属性异常.png")
        assertArrayEquals(arrayOf(Uri.fromFile(warning)), got)
        assertTrue(warning.length() > 0)
    }
}
