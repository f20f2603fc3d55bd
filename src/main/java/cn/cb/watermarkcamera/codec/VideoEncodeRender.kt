package cn.cb.watermarkcamera.codec

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import cn.cb.watermarkcamera.utils.DisplayUtils
import cn.cb.watermarkcamera.widget.WatermarkDrawer

/**
 * desc：录像渲染，在编码线程（共享预览的 EGL 上下文）里把预览的 FBO 纹理加滤镜和水印画到编码器的输入 Surface
 *
 * @param textureId 预览的 FBO 纹理（CameraSurfaceView.getTextureId）
 * @param type      滤镜类型
 * @param color     滤镜颜色权重
 */
class VideoEncodeRender(
    context: Context,
    private val textureId: Int,
    private val type: Int,
    private val color: FloatArray,
    private val waterBitmap: Bitmap?,
    private val gravity: Int
) {

    private val screenWidth = DisplayUtils.getScreenWidth(context)

    private var drawer: WatermarkDrawer? = null

    private var width = 0
    private var height = 0

    fun onSurfaceCreated() {
        drawer = WatermarkDrawer(waterBitmap, gravity).also {
            it.type = type
            it.color = color
        }
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun onDrawFrame() {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        drawer?.draw(textureId, width, height, screenWidth)
    }

    fun onSurfaceDestroyed() {
        drawer?.release()
        drawer = null
    }
}
