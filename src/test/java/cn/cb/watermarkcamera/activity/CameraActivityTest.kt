/*
 * Drives CameraActivity under Robolectric with a shadowed camera and a fake microphone. It covers
 * taking, retaking and confirming a watermarked photo, recording and retaking a video, and the
 * flash, switch, filter, focus and zoom controls. JpegCamera stands in for the platform Camera,
 * keeps the last previewing camera in last and returns a fixed JPEG. Each test starts the activity
 * through start with a watermark and an output folder. click advances the main looper one second
 * before clicking, then runs pending work.
 */
package cn.cb.watermarkcamera.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import cn.cb.watermarkcamera.R
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** The device camera: its picture is a real landscape JPEG; it lists torch and zoom. */
@Implements(Camera::class)
class JpegCamera : ShadowCamera() {
    /**
     * The platform Camera object this shadow belongs to. It is handed to picture callbacks and
     * stored in last.
     */
    @RealObject
    lateinit var real: Camera

    /**
     * Records each camera that starts previewing, so tests read the current camera after a switch
     * or a retake.
     */
    @Implementation
    override fun startPreview() {
        super.startPreview()
        last = real
    }

    /**
     * Adds the parameter lists the activity reads: flash modes including torch, zoom support, and
     * a maximum zoom of 100.
     */
    @Implementation
    override fun getParameters(): Camera.Parameters = super.getParameters().apply {
        set("flash-mode-values", "auto,on,off,torch")
        set("zoom-supported", "true")
        set("max-zoom", "100")
    }

    /**
     * Skips the shutter and raw callbacks and gives the JPEG callback a 640x480 landscape image in
     * solid blue.
     */
    @Implementation
    override fun takePicture(s: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        val photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        jpeg?.onPictureTaken(ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray(), real)
    }

    companion object {
        /**
         * Shared by all tests and overwritten whenever a preview starts.
         */
        var last: Camera? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// instrumented: the screen's 1 s click guard reads System.currentTimeMillis, which then follows the looper clock
@Config(shadows = [JpegCamera::class], instrumentedPackages = ["cn.cb.watermarkcamera.activity"])
class CameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Passed as outPath. The video test's record expects exactly one file in it.
     */
    private val outDir = File(app.cacheDir, "gallery").apply { mkdirs() }

    @Before
    fun cameras() {
        ShadowCamera.clearCameraInfo()
        // Camera 0 faces back at 90 degrees and camera 1 faces front at 270. The switch test reads
        // these ids back.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
    }

    /** Started as BDPValueCallback.takeCamera starts it: an 80x20 red watermark at the bottom left. */
    private fun start(requestCode: Int): CameraActivity {
        // The extras carry the watermark as PNG bytes, its corner, the output folder, resolution,
        // request code and handler name.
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
        // Advancing 1000 ms first gets past the 1 s click guard, which here follows the looper
        // clock.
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
        click(a, R.id.camera_btn_remake)
        assertTrue(!shown(a, R.id.ll_camera_confirm) && shown(a, R.id.iv_record) && a.photoBitmap == null)
        assertTrue(shadowOf(JpegCamera.last).isPreviewing)
        click(a, R.id.iv_record)
        click(a, R.id.camera_btn_confirm)

        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val path = shadowOf(a).resultIntent.getStringExtra("fileOutPath")!!
        assertEquals(outDir, File(path).parentFile)
        // the landscape picture turned upright; the watermark scaled by 480 / 320 to 120x30, bottom left
        val saved = BitmapFactory.decodeFile(path)
        // The 640x480 picture turned by the back camera's 90 degrees gives 480x640.
        assertEquals(480 to 640, saved.width to saved.height)
        fun red(x: Int, y: Int) = Color.red(saved.getPixel(x, y)) > 200 && Color.blue(saved.getPixel(x, y)) < 60
        // Points near the bottom-left corner and at (115,612) fall inside the 120x30 watermark.
        // Points just past its right edge, just above its top, and at the center are not red.
        assertTrue(red(2, 637) && red(115, 612))
        assertTrue(!red(125, 637) && !red(2, 605) && !red(240, 320))
    }

    @Test
    fun videoRecordsSoundIntoOutPathAndRemakeDeletesIt() {
        // the microphone: 16-bit PCM, every byte 0x35, at about the real rate
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                b.fill(0x35, off, off + n)
                return n
            }
        })
        val a = start(2)
        try {
            // Starts recording, waits 1.5 s, stops, and returns the single file then in outDir.
            fun record(): File {
                click(a, R.id.iv_record)
                assertTrue(a.isStartRecord && !shown(a, R.id.ll_camera_tools))
                Thread.sleep(1500)
                click(a, R.id.iv_record)
                assertTrue(!a.isStartRecord && shown(a, R.id.ll_camera_confirm))
                Thread.sleep(200)
                return outDir.listFiles()!!.single()
            }
            val first = record()
            assertTrue(first.name.matches(Regex("VID_\\d{8}_\\d{6}\\.mp4")))
            val bytes = first.readBytes()
            // Every byte is the microphone's 0x35, so the file holds the recorded sound data and
            // nothing else.
            assertTrue(bytes.isNotEmpty() && bytes.all { it == 0x35.toByte() })
            // Remake deletes the recorded file and brings back the record button.
            click(a, R.id.camera_btn_remake)
            assertTrue(!first.exists() && shown(a, R.id.iv_record))
            val second = record()
            click(a, R.id.camera_btn_confirm)
            val result = shadowOf(a).resultIntent
            assertEquals(second.absolutePath, result.getStringExtra("fileOutPath"))
            // videoTime counts whole seconds, so the 1.5 s recording gives at least 1.
            assertTrue(result.getIntExtra("videoTime", 0) >= 1)
        } finally {
            // no video frame ever reaches the encoder here, so its thread waits for an end that never comes
            Thread.getAllStackTraces().keys.filter { it.name == "VideoEncodeThread" }.forEach {
                // Swallows the interrupted thread's exception so it does not reach the default
                // crash handler.
                it.setUncaughtExceptionHandler { _, _ -> }
                it.interrupt()
            }
        }
    }

    private fun touch(v: View, action: Int, vararg xy: Float) {
        // xy holds x,y pairs, one per pointer, and pointer ids count from 0.
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        // Builds one touch event for all pointers at the current uptime and dispatches it to the
        // view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    @Test
    fun controlsReachTheCamera() {
        val a = start(1)
        // Reads the parameters fresh on each call, so checks see the current camera after a
        // switch.
        val camera = { JpegCamera.last!!.parameters }
        val splash = a.findViewById<ImageView>(R.id.iv_splash)
        // The flash button goes to torch first, then to on, and its icon changes with each step.
        click(a, R.id.iv_splash)
        assertEquals("torch" to R.mipmap.ic_splash_on, camera().flashMode to shadowOf(splash.drawable).createdFromResId)
        click(a, R.id.iv_splash)
        assertEquals("on" to R.mipmap.ic_splash_off, camera().flashMode to shadowOf(splash.drawable).createdFromResId)

        // Switching to camera 1 hides the flash button and restarts the preview. Switching back
        // shows the button again.
        click(a, R.id.iv_switch)
        assertEquals(1 to View.GONE, ShadowCamera.getLastOpenedCameraId() to splash.visibility)
        assertTrue(shadowOf(JpegCamera.last).isPreviewing)
        click(a, R.id.iv_switch)
        assertEquals(0 to View.VISIBLE, ShadowCamera.getLastOpenedCameraId() to splash.visibility)

        val view = a.cameraSurfaceView
        // The filter button toggles the surface view between type 1, with weights 0.213, 0.715 and
        // 0.072, and type 0.
        click(a, R.id.iv_filter)
        assertEquals(1, view.getType())
        assertArrayEquals(floatArrayOf(0.213f, 0.715f, 0.072f), view.getColor(), 0f)
        click(a, R.id.iv_filter)
        assertEquals(0, view.getType())

        // one finger: the focus marker goes there and fades out
        val root = a.window.decorView
        // A one-finger touch at (60,235) puts the focus marker there, and by 2100 ms it is hidden
        // again.
        touch(root, MotionEvent.ACTION_DOWN, 60f, 235f)
        assertEquals(Triple(60f, 235f, View.VISIBLE), Triple(a.ivFocus.x, a.ivFocus.y, a.ivFocus.visibility))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals(View.GONE, a.ivFocus.visibility)
        // two fingers spreading: zoom in, the bar shows the zoom
        touch(root, MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), 60f, 235f, 260f, 235f)
        touch(root, MotionEvent.ACTION_MOVE, 40f, 235f, 280f, 235f)
        touch(root, MotionEvent.ACTION_MOVE, 10f, 235f, 310f, 235f)
        touch(root, MotionEvent.ACTION_POINTER_UP or (1 shl 8), 10f, 235f, 310f, 235f)
        val bar = a.sbScale
        assertTrue(bar.visibility == View.VISIBLE && bar.progress > 0)
        assertEquals(bar.progress, camera().zoom)
        // dragging the bar sets the zoom; down to 0 hides it
        shadowOf(Looper.getMainLooper()).idle()
        val w = bar.width.toFloat()
        // Dragging from a quarter to three quarters of the width gives progress above 50, copied
        // to the camera zoom. Dragging to 0 and lifting sets the zoom to 0 and hides the bar.
        touch(bar, MotionEvent.ACTION_DOWN, w / 4, 5f)
        touch(bar, MotionEvent.ACTION_MOVE, w * 3 / 4, 5f)
        assertTrue(bar.progress > 50)
        assertEquals(bar.progress, camera().zoom)
        touch(bar, MotionEvent.ACTION_MOVE, 0f, 5f)
        touch(bar, MotionEvent.ACTION_UP, 0f, 5f)
        assertEquals(0 to View.GONE, camera().zoom to bar.visibility)
    }
}
