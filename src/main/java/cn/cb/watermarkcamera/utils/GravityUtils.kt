package cn.cb.watermarkcamera.utils

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.Gravity

/**
 * desc：水印在图片上的位置
 */
object GravityUtils {

    /**
     * 按 gravity（android.view.Gravity 的组合，如 BOTTOM|LEFT）计算水印左上角坐标
     *
     * @param photo     图片
     * @param watermark 水印
     * @param margin    距图片边缘的距离（像素）
     * @param gravity   水印位置
     * @return [x, y]
     */
    fun getPicWaterData(photo: Bitmap, watermark: Bitmap, margin: Int, gravity: Int): FloatArray {
        val out = Rect()
        Gravity.apply(
            gravity, watermark.width, watermark.height,
            Rect(0, 0, photo.width, photo.height), margin, margin, out
        )
        return floatArrayOf(out.left.toFloat(), out.top.toFloat())
    }
}
