// Stand-in for the com.yzq zxing scanner library's CaptureActivity: the back camera's preview
// (android.hardware.Camera on a SurfaceView built in code), each preview frame decoded with zxing
// core; the first code found finishes with RESULT_OK and a result intent holding "codedContent"
// and the caller's extras. Back finishes with RESULT_CANCELED.
package com.yzq.zxinglibrary.android

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

@Suppress("DEPRECATION")
class CaptureActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private val reader = MultiFormatReader()

    private var camera: Camera? = null

    private var previewSize: Camera.Size? = null

    private var surfaceHolder: SurfaceHolder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preview is turned for a portrait screen.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val surfaceView = SurfaceView(this)
        surfaceView.holder.addCallback(this)
        val hint = TextView(this).apply {
            text = "对准要扫描的码"
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, (48 * resources.displayMetrics.density).toInt())
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(surfaceView)
            addView(hint, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        })
    }

    override fun onResume() {
        super.onResume()
        val camera = try {
            Camera.open()
        } catch (e: RuntimeException) {
            null
        }
        if (camera == null) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        this.camera = camera
        camera.setDisplayOrientation(90)
        camera.parameters = camera.parameters.apply {
            if (supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
        }
        previewSize = camera.parameters.previewSize
        // One frame at a time: the next is asked for only after this one is decoded.
        camera.setOneShotPreviewCallback(this)
        surfaceHolder?.let(::startPreview)
    }

    override fun onPause() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        super.onPause()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        startPreview(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder = null
    }

    private fun startPreview(holder: SurfaceHolder) {
        camera?.apply {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    /**
     * The frame is NV21 (the default preview format): its first width * height bytes are the
     * luminance zxing reads.
     */
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        val size = previewSize ?: return
        val text = data?.let {
            try {
                val source = PlanarYUVLuminanceSource(it, size.width, size.height, 0, 0, size.width, size.height, false)
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
            } catch (e: ReaderException) {
                null
            } finally {
                reader.reset()
            }
        }
        if (text == null) {
            this.camera?.setOneShotPreviewCallback(this)
            return
        }
        setResult(RESULT_OK, Intent().putExtras(intent).putExtra("codedContent", text))
        finish()
    }
}
