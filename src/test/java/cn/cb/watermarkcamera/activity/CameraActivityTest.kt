package cn.cb.watermarkcamera.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.os.Looper
import android.view.Gravity
import android.view.View
import cn.cb.watermarkcamera.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** The device camera: its picture is a real landscape JPEG; it lists torch and zoom. */
@Implements(Camera::class)
class JpegCamera : ShadowCamera() {
    @RealObject
    lateinit var real: Camera

    @Implementation
    override fun startPreview() {
        super.startPreview()
        last = real
    }

    @Implementation
    override fun getParameters(): Camera.Parameters = super.getParameters().apply {
        set("flash-mode-values", "auto,on,off,torch")
        set("zoom-supported", "true")
        set("max-zoom", "100")
    }

    @Implementation
    override fun takePicture(s: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        val photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        jpeg?.onPictureTaken(ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray(), real)
    }

    companion object {
        var last: Camera? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [JpegCamera::class], instrumentedPackages = ["cn.cb.watermarkcamera.activity"])
class CameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val outDir = File(app.cacheDir, "gallery").apply { mkdirs() }

    @Before
    fun cameras() {
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
    }

    /** Started as BDPValueCallback.takeCamera starts it: an 80x20 red watermark at the bottom left. */
    private fun start(requestCode: Int): CameraActivity {
        val water = Bitmap.createBitmap(80, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val intent = Intent(app, CameraActivity::class.java)
            .putExtra("bitmap", ByteArrayOutputStream().also { water.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
            .putExtra("gravity", Gravity.BOTTOM or Gravity.LEFT)
            .putExtra("outPath", outDir.absolutePath)
            .putExtra("resolution", 720)
            .putExtra("requestCode", requestCode)
            .putExtra("jsHandler", "takePhoto")
        return Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
    }

    private fun click(a: Activity, id: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        a.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun photoIsWatermarkedRemadeAndSaved() {
        val a = start(1)
        assertTrue(shadowOf(JpegCamera.last).isPreviewing)
        click(a, R.id.iv_record)
        assertTrue(shown(a, R.id.ll_camera_confirm) && !shown(a, R.id.iv_record))
        println("T0 ${System.currentTimeMillis()}")
        click(a, R.id.camera_btn_remake)
        println("T1 ${System.currentTimeMillis()} ${shown(a, R.id.ll_camera_confirm)} ${shown(a, R.id.iv_record)} ${a.photoBitmap}")
        assertTrue(!shown(a, R.id.ll_camera_confirm) && shown(a, R.id.iv_record) && a.photoBitmap == null)
        assertTrue(shadowOf(JpegCamera.last).isPreviewing)
        click(a, R.id.iv_record)
        click(a, R.id.camera_btn_confirm)

        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val path = shadowOf(a).resultIntent.getStringExtra("fileOutPath")!!
        assertEquals(outDir, File(path).parentFile)
        // the landscape picture turned upright; the watermark scaled by 480 / 320 to 120x30, bottom left
        val saved = BitmapFactory.decodeFile(path)
        assertEquals(480 to 640, saved.width to saved.height)
        fun red(x: Int, y: Int) = Color.red(saved.getPixel(x, y)) > 200 && Color.blue(saved.getPixel(x, y)) < 60
        println("W ${app.resources.displayMetrics.widthPixels} " + (0..479 step 10).map{ Integer.toHexString(saved.getPixel(it,637)) } + (0..639 step 10).map{ Integer.toHexString(saved.getPixel(2,it)) })
        assertTrue(red(2, 637) && red(115, 612))
        assertTrue(!red(125, 637) && !red(2, 605) && !red(240, 320))
    }

    @Test
    fun video() {
        val errors = mutableListOf<Throwable>()
        val old = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> println("THREAD ${t.name}"); e.printStackTrace(); errors += e }
        try {
            val a = start(2)
            click(a, R.id.iv_record)
            println("started ${a.isStartRecord} ${outDir.list()?.toList()}")
            Thread.sleep(2500)
            shadowOf(Looper.getMainLooper()).idle()
            click(a, R.id.iv_record)
            Thread.sleep(1000)
            println("stopped ${outDir.listFiles()?.map { it.name + " " + it.length() }}")
            Thread.getAllStackTraces().filter { it.key.name.contains("Encode") || it.key.name.contains("Audio") }.forEach { (t, s) -> println("T ${t.name} ${t.state} ${s.take(6).joinToString(" | ")}") }
            click(a, R.id.camera_btn_confirm)
            println("result ${shadowOf(a).resultIntent?.extras?.keySet()?.map { it + "=" + shadowOf(a).resultIntent.extras!!.get(it) }}")
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old)
        }
        println("errors $errors")
    }
}
