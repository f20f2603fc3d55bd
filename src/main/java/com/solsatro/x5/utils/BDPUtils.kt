/*
 * Permission checks for taking photos and recording video, and rendering of a WatermarkLayout view
 * into PNG bytes.
 */
package com.solsatro.x5.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.core.content.ContextCompat
import com.solsatro.x5.widget.WatermarkLayout
import java.io.ByteArrayOutputStream

object BDPUtils {

    fun checkCameraPermission(context: Context) = granted(context, Manifest.permission.CAMERA)

    /**
     * 录像需要摄像头和麦克风权限
     */
    fun checkVideoPermission(context: Context) =
        checkCameraPermission(context) && granted(context, Manifest.permission.RECORD_AUDIO)

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * 生成水印图片（PNG 字节），供水印相机的 "bitmap" 参数使用
     */
    fun getWatermarkView(context: Context, lng: String, lat: String, address: String): ByteArray {
        // The view is measured with the screen size as an AT_MOST bound, then laid out and drawn
        // into a bitmap of exactly its measured size. A measured width or height of 0 makes
        // createBitmap throw.
        val view = WatermarkLayout(context).get(lng, lat, address)
        val metrics = context.resources.displayMetrics
        view.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val bos = ByteArrayOutputStream()
        // PNG keeps the transparent background, and the quality value of 100 is ignored for PNG.
        // The bitmap is recycled right away because only the bytes are returned.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
        bitmap.recycle()
        return bos.toByteArray()
    }
}
