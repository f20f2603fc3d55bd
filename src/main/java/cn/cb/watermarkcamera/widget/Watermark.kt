/*
 * Resizes a watermark bitmap by a factor into a new ARGB_8888 bitmap, drawing with bitmap
 * filtering so the scaled image is smoothed.
 */
package cn.cb.watermarkcamera.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import kotlin.math.roundToInt

/**
 * desc：水印图片处理
 */
object Watermark {

    /**
     * 按比例缩放水印。总是返回新的 bitmap（调用方用完会 recycle，不能是原图）
     */
    fun bitmapScale(bitmap: Bitmap, scale: Float): Bitmap {
        // Sides round to the nearest pixel: 100×40 at scale 0.5 gives 50×20. A scale small enough
        // to round a side to 0 makes createBitmap throw.
        val width = (bitmap.width * scale).roundToInt()
        val height = (bitmap.height * scale).roundToInt()
        val target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(target).drawBitmap(bitmap, null, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
        return target
    }
}
