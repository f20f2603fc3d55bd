/*
 * Draws a textured rectangle with one GLES20 program that is built when the object is created, and
 * the preview and video-encoding paths both use it. The constructor picks the texture target. For
 * OES it swaps the sampler type in the fragment source and puts the external-image extension line
 * ahead of it, then looks up every attribute and uniform location once. draw binds the texture to
 * unit 0, uploads both matrices and the filter uniforms, and points two attributes into one
 * interleaved vertex buffer. It then draws a four-vertex triangle strip. The companion builds the
 * vertex buffers and textures; all of this needs a current GL context.
 */
package cn.cb.watermarkcamera.widget

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * desc：GLES20 纹理绘制，预览（CameraSurfaceView）和录像编码（VideoEncodeRender）共用，
 * 须在持有 GL 上下文的线程里创建和调用。
 *
 * @param oes true 画相机的外部纹理（OES），false 画二维纹理
 */
class TextureDrawer(oes: Boolean) {

    private val target = if (oes) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D

    /**
     * The OES program uses the same fragment source with sampler2D replaced by samplerExternalOES,
     * so both variants share one filter implementation and one set of uniform names.
     */
    private val program = createProgram(
        VERTEX_SHADER,
        if (oes) "#extension GL_OES_EGL_image_external : require\n" +
                FRAGMENT_SHADER.replace("sampler2D", "samplerExternalOES")
        else FRAGMENT_SHADER
    )
    /**
     * The locations are looked up once after linking, so each draw only uploads values and never
     * queries the program.
     */
    private val aPosition = GLES20.glGetAttribLocation(program, "aPosition")
    private val aCoord = GLES20.glGetAttribLocation(program, "aCoord")
    private val uMatrix = GLES20.glGetUniformLocation(program, "uMatrix")
    private val uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix")
    private val sTexture = GLES20.glGetUniformLocation(program, "sTexture")
    private val uType = GLES20.glGetUniformLocation(program, "uType")
    private val uColor = GLES20.glGetUniformLocation(program, "uColor")

    /**
     * @param vertex    顶点（x, y, s, t）× 4，见 [quad]
     * @param matrix    顶点变换（旋转、镜像）
     * @param texMatrix 纹理坐标变换（SurfaceTexture 的变换矩阵）
     * @param type      滤镜：0 无，1 黑白（灰度 = rgb 与 color 的点积）
     */
    fun draw(
        textureId: Int, vertex: FloatBuffer = FULL, matrix: FloatArray = IDENTITY,
        texMatrix: FloatArray = IDENTITY, type: Int = 0, color: FloatArray = NO_COLOR
    ) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Binding to unit 0 and setting sTexture to 0 below ties the shader's sampler to this
        // texture id.
        GLES20.glBindTexture(target, textureId)
        GLES20.glUniform1i(sTexture, 0)
        GLES20.glUniformMatrix4fv(uMatrix, 1, false, matrix, 0)
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0)
        // With type 1 the shader replaces rgb with dot(rgb, color). For example, color (1/3, 1/3,
        // 1/3) turns a pixel of (0.6, 0.3, 0.0) into a gray of 0.3 on all three channels. Alpha is
        // kept.
        GLES20.glUniform1i(uType, type)
        GLES20.glUniform3fv(uColor, 1, color, 0)
        // Each vertex is 4 floats, so the stride is 16 bytes. Position starts at float 0 and the
        // texture coordinate at float 2, so the buffer position is moved before each pointer call,
        // which reads from that position.
        vertex.position(0)
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, vertex)
        GLES20.glEnableVertexAttribArray(aPosition)
        vertex.position(2)
        GLES20.glVertexAttribPointer(aCoord, 2, GLES20.GL_FLOAT, false, 16, vertex)
        GLES20.glEnableVertexAttribArray(aCoord)
        // In strip order the vertices are left-top, left-bottom, right-top and right-bottom, which
        // gives two triangles covering the rectangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Disabling the arrays and unbinding the texture leaves no state from this call behind for
        // the next GL pass, such as the watermark draw.
        GLES20.glDisableVertexAttribArray(aPosition)
        GLES20.glDisableVertexAttribArray(aCoord)
        GLES20.glBindTexture(target, 0)
    }

    companion object {

        /**
         * The attributes are fed only x,y and s,t (size 2), so GL fills z=0 and w=1. That makes
         * aCoord (s, t, 0, 1), which a 4x4 texture transform matrix can act on.
         */
        private const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec4 aCoord;
            uniform mat4 uMatrix;
            uniform mat4 uTexMatrix;
            varying vec2 vCoord;
            void main() {
                gl_Position = uMatrix * aPosition;
                vCoord = (uTexMatrix * aCoord).xy;
            }
        """

        private const val FRAGMENT_SHADER = """
            precision mediump float;
            varying vec2 vCoord;
            uniform sampler2D sTexture;
            uniform int uType;
            uniform vec3 uColor;
            void main() {
                vec4 color = texture2D(sTexture, vCoord);
                if (uType == 1) {
                    float gray = dot(color.rgb, uColor);
                    color = vec4(gray, gray, gray, color.a);
                }
                gl_FragColor = color;
            }
        """

        /**
         * This is one shared array used as the default for both matrices; writing into it would
         * change every draw that relies on the default.
         */
        val IDENTITY: FloatArray = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

        private val NO_COLOR = floatArrayOf(0f, 0f, 0f)

        //铺满画面，纹理按 GL 方向（原点在左下）
        val FULL: FloatBuffer = quad(-1f, 1f, 1f, -1f, false)

        /**
         * 矩形的顶点（归一化坐标），bitmap = true 时纹理按 bitmap 方向（第一行在上）
         */
        fun quad(left: Float, top: Float, right: Float, bottom: Float, bitmap: Boolean): FloatBuffer {
            // For GL orientation the top vertices get t=1 and the bottom t=0. With bitmap=true
            // this flips, so the bitmap's first row, uploaded at t=0, appears at the top.
            val t = if (bitmap) 0f else 1f
            val b = 1f - t
            val data = floatArrayOf(
                left, top, 0f, t,
                left, bottom, 0f, b,
                right, top, 1f, t,
                right, bottom, 1f, b
            )
            // GL client arrays need a direct buffer in native byte order: 16 floats × 4 bytes = 64
            // bytes. The position is reset to 0 after put.
            val buffer = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            buffer.put(data).position(0)
            return buffer
        }

        /**
         * 新建纹理（线性过滤、边缘截取）
         */
        fun createTexture(target: Int): Int {
            // Linear filtering without mipmaps plus clamp-to-edge is a setup that both external
            // OES textures and non-power-of-two 2D textures accept in GLES 2.0.
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            GLES20.glBindTexture(target, ids[0])
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glBindTexture(target, 0)
            return ids[0]
        }

        private fun createProgram(vertexSource: String, fragmentSource: String): Int {
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource))
            GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource))
            GLES20.glLinkProgram(program)
            return program
        }

        private fun loadShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            return shader
        }
    }
}
