/*
 * Draws a 2D frame texture full screen with the optional filter, then alpha-blends a watermark
 * over it at a gravity position. The watermark texture is uploaded lazily in draw and re-uploaded
 * only after setWatermark or release. Its quad is recomputed whenever the watermark or the output
 * size changes. setWatermark only records state that the next draw consumes.
 */
package cn.cb.watermarkcamera.widget

import android.graphics.Bitmap
import android.graphics.Rect
import android.opengl.GLES20
import android.opengl.GLUtils
import android.view.Gravity
import java.nio.FloatBuffer

/**
 * desc：把二维纹理加滤镜铺满画面，再按 gravity 叠加水印。预览和录像编码共用，须在 GL 线程里创建和调用。
 * 水印按 画面宽 / 屏幕宽 缩放，与拍照时（照片宽 / 屏幕宽）占画面的比例一致。
 */
class WatermarkDrawer(private var waterBitmap: Bitmap?, private var gravity: Int) {

    //滤镜类型
    var type: Int = 0

    //滤镜颜色权重
    var color: FloatArray = floatArrayOf(0f, 0f, 0f)

    private val drawer = TextureDrawer(false)

    private var waterTextureId = 0

    /**
     * Starts true so the first draw with a bitmap uploads it.
     */
    private var waterChanged = true

    //水印顶点，画面尺寸或水印变化时重算
    private var waterVertex: FloatBuffer? = null
    private var lastWidth = 0
    private var lastHeight = 0

    fun setWatermark(bitmap: Bitmap?, gravity: Int) {
        waterBitmap = bitmap
        this.gravity = gravity
        waterChanged = true
    }

    fun draw(textureId: Int, width: Int, height: Int, screenWidth: Int) {
        GLES20.glViewport(0, 0, width, height)
        drawer.draw(textureId, type = type, color = color)
        // Without a watermark only the frame is drawn, and waterChanged stays set, so a bitmap
        // supplied later is still uploaded.
        val bitmap = waterBitmap ?: return
        if (waterChanged || width != lastWidth || height != lastHeight) {
            if (waterChanged) {
                if (waterTextureId == 0) waterTextureId = TextureDrawer.createTexture(GLES20.GL_TEXTURE_2D)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, waterTextureId)
                // The upload reuses the same texture id and replaces its contents and size.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
                waterChanged = false
            }
            // The watermark is scaled by output width over screen width. A 1080-wide output on a
            // 720-wide screen gives 1.5, so a 200×60 bitmap covers 300×90 pixels.
            val scale = width * 1f / screenWidth
            val rect = Rect()
            Gravity.apply(
                gravity, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(),
                Rect(0, 0, width, height), rect
            )
            // Pixel rect to normalized coordinates: x maps to 2x/w−1 and y is flipped to 1−2y/h.
            // For example, rect.top 0 maps to 1, the top edge, and rect.bottom equal to height
            // maps to −1.
            waterVertex = TextureDrawer.quad(
                rect.left * 2f / width - 1, 1 - rect.top * 2f / height,
                rect.right * 2f / width - 1, 1 - rect.bottom * 2f / height, true
            )
            lastWidth = width
            lastHeight = height
        }
        //bitmap 是预乘 alpha 的
        GLES20.glEnable(GLES20.GL_BLEND)
        // Blending is enabled only around the watermark pass, so the frame pass above overwrites
        // the target without blending.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        drawer.draw(waterTextureId, waterVertex!!)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * 删除水印纹理
     */
    fun release() {
        // After release, the next draw with a bitmap creates a new texture and uploads the bitmap
        // again.
        if (waterTextureId != 0) GLES20.glDeleteTextures(1, intArrayOf(waterTextureId), 0)
        waterTextureId = 0
        waterChanged = true
    }
}
