package cn.cb.watermarkcamera.codec

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLExt
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.Surface
import cn.cb.watermarkcamera.provide.MediaCodecConstant
import java.nio.ByteBuffer
import kotlin.math.min

/**
 * desc：录像编码。视频：VideoEncodeRender 在共享预览 EGL 上下文的线程里画到 MediaCodec 的输入 Surface；
 * 音频：setPcmSource 送入的 PCM 编成 AAC；两路由 MediaMuxer 合成一个 MP4。
 * 音轨按配置（含 AudioSpecificConfig）先加入，视频格式一到合成器就启动，并回调 onMediaMuxerChangeListener(1)。
 */
class MediaEncodeManager(private val videoEncodeRender: VideoEncodeRender) {

    private var mediaMuxer: MediaMuxer? = null
    private var videoCodec: MediaCodec? = null
    private var audioCodec: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var listener: MediaMuxerChangeListener? = null
    private var eglContext: EGLContext? = null
    private var renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    private var videoThread: Thread? = null
    private var audioThread: Thread? = null

    private var width = 0
    private var height = 0

    //每秒的 PCM 字节数
    private var audioBytesPerSecond = 0
    private var audioTrack = -1
    private var videoTrack = -1

    @Volatile
    private var muxerStarted = false

    @Volatile
    private var isStop = true

    //开始编码的时间，音视频时间戳的起点
    private var startNanos = 0L

    //已送入的 PCM 字节数和第一段 PCM 的时间戳
    private var pcmBytes = 0L
    private var firstPcmUs = -1L
    private var audioEos = false
    private val audioLock = Any()

    //已结束的编码线程数，两个都结束后停止合成器
    private var finishedThreads = 0

    /**
     * @param path          输出文件
     * @param muxerFormat   MediaMuxer.OutputFormat（0 = MPEG_4）
     * @param audioType     音频 MIME
     * @param sampleRate    采样率
     * @param channelCount  声道数
     * @param audioBits     采样位数
     * @param videoType     视频 MIME
     * @param width         视频宽
     * @param height        视频高
     */
    fun initMediaCodec(
        path: String, muxerFormat: Int, audioType: String, sampleRate: Int, channelCount: Int,
        audioBits: Int, videoType: String, width: Int, height: Int
    ) {
        this.width = width
        this.height = height
        audioBytesPerSecond = sampleRate * channelCount * audioBits / 8
        val muxer = MediaMuxer(path, muxerFormat)
        mediaMuxer = muxer

        val audioFormat = MediaFormat.createAudioFormat(audioType, sampleRate, channelCount)
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000)
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        audioCodec = MediaCodec.createEncoderByType(audioType).apply {
            configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        }
        //AAC LC 的 AudioSpecificConfig：对象类型 2（5 位）、采样率序号（4 位）、声道数（4 位）
        val rateIndex = SAMPLE_RATES.indexOf(sampleRate)
        audioFormat.setByteBuffer(
            "csd-0", ByteBuffer.wrap(
                byteArrayOf(((2 shl 3) or (rateIndex shr 1)).toByte(), (((rateIndex and 1) shl 7) or (channelCount shl 3)).toByte())
            )
        )
        audioTrack = muxer.addTrack(audioFormat)

        val videoFormat = MediaFormat.createVideoFormat(videoType, width, height)
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4)
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        val codec = MediaCodec.createEncoderByType(videoType)
        codec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        inputSurface = codec.createInputSurface()
        videoCodec = codec
    }

    /**
     * @param eglContext 预览的 EGL 上下文（共享纹理）
     * @param renderMode GLSurfaceView 的渲染模式：RENDERMODE_CONTINUOUSLY（1）按帧率连续绘制，
     *                   RENDERMODE_WHEN_DIRTY（0）只画第一帧
     */
    fun initThread(listener: MediaMuxerChangeListener, eglContext: EGLContext?, renderMode: Int) {
        this.listener = listener
        this.eglContext = eglContext
        this.renderMode = renderMode
        videoThread = Thread({ videoEncode() }, "VideoEncodeThread")
        audioThread = Thread({ audioEncode() }, "AudioEncodeThread")
    }

    fun startEncode() {
        isStop = false
        MediaCodecConstant.videoStop = false
        MediaCodecConstant.audioStop = false
        startNanos = System.nanoTime()
        videoCodec?.start()
        audioCodec?.start()
        videoThread?.start()
        audioThread?.start()
    }

    /**
     * 停止编码，两个编码线程收尾后合成器写完文件
     */
    fun stopEncode() {
        isStop = true
        MediaCodecConstant.videoStop = true
        MediaCodecConstant.audioStop = true
    }

    /**
     * 送入 PCM（采集线程调用），一段超过编码器输入缓冲时分段送入
     */
    fun setPcmSource(buffer: ByteArray, size: Int) {
        synchronized(audioLock) {
            val codec = audioCodec ?: return
            if (audioEos || isStop) return
            if (firstPcmUs < 0) firstPcmUs = (System.nanoTime() - startNanos) / 1000
            var offset = 0
            while (offset < size) {
                val index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index < 0) return
                val input = codec.getInputBuffer(index)!!
                input.clear()
                val length = min(size - offset, input.remaining())
                input.put(buffer, offset, length)
                codec.queueInputBuffer(index, 0, length, audioPtsUs(), 0)
                pcmBytes += length
                offset += length
            }
        }
    }

    private fun audioPtsUs(): Long = firstPcmUs.coerceAtLeast(0) + pcmBytes * 1_000_000 / audioBytesPerSecond

    private fun videoEncode() {
        val codec = videoCodec!!
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        EGL14.eglInitialize(display, version, 0, version, 1)
        val configs = arrayOfNulls<EGLConfig>(1)
        EGL14.eglChooseConfig(
            display, intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
            ), 0, configs, 0, 1, IntArray(1), 0
        )
        val context = EGL14.eglCreateContext(
            display, configs[0], eglContext ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        val surface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface, intArrayOf(EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(display, surface, surface, context)
        videoEncodeRender.onSurfaceCreated()
        videoEncodeRender.onSurfaceChanged(width, height)
        var frames = 0
        var seconds = -1
        while (!isStop) {
            val nanos = System.nanoTime() - startNanos
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || frames == 0) {
                videoEncodeRender.onDrawFrame()
                EGLExt.eglPresentationTimeANDROID(display, surface, nanos)
                EGL14.eglSwapBuffers(display, surface)
                frames++
            }
            drain(codec, false, true)
            if ((nanos / 1_000_000_000).toInt() != seconds) {
                seconds = (nanos / 1_000_000_000).toInt()
                listener?.onMediaInfoListener(seconds)
            }
            Thread.sleep(1000L / FRAME_RATE)
        }
        codec.signalEndOfInputStream()
        drain(codec, true, true)
        videoEncodeRender.onSurfaceDestroyed()
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, surface)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
        codec.stop()
        codec.release()
        inputSurface?.release()
        finishThread()
    }

    private fun audioEncode() {
        val codec = audioCodec!!
        while (!isStop) {
            drain(codec, false, false)
        }
        //结束标记
        synchronized(audioLock) {
            audioEos = true
            var index = codec.dequeueInputBuffer(TIMEOUT_US)
            while (index < 0) {
                drain(codec, false, false)
                index = codec.dequeueInputBuffer(TIMEOUT_US)
            }
            codec.queueInputBuffer(index, 0, 0, audioPtsUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
        drain(codec, true, false)
        codec.stop()
        codec.release()
        finishThread()
    }

    /**
     * 取出编码数据写入合成器；endOfStream 时一直取到结束标记
     */
    private fun drain(codec: MediaCodec, endOfStream: Boolean, isVideo: Boolean) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                //音轨已按配置加入；视频格式到了就启动合成器
                if (isVideo) startMuxer(codec.outputFormat)
            } else if (index >= 0) {
                val output = codec.getOutputBuffer(index)!!
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0 && muxerStarted) {
                    output.position(info.offset)
                    output.limit(info.offset + info.size)
                    synchronized(this) {
                        mediaMuxer?.writeSampleData(if (isVideo) videoTrack else audioTrack, output, info)
                    }
                }
                codec.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }

    private fun startMuxer(videoFormat: MediaFormat) {
        synchronized(this) {
            videoTrack = mediaMuxer!!.addTrack(videoFormat)
            mediaMuxer!!.start()
            muxerStarted = true
        }
        listener?.onMediaMuxerChangeListener(1)
    }

    @Synchronized
    private fun finishThread() {
        finishedThreads++
        if (finishedThreads < 2) return
        try {
            if (muxerStarted) mediaMuxer?.stop()
        } catch (e: IllegalStateException) {
            Log.e("MediaEncodeManager", "MediaMuxer stop failed", e)
        }
        mediaMuxer?.release()
        mediaMuxer = null
        muxerStarted = false
    }

    companion object {
        private const val FRAME_RATE = 30
        private const val TIMEOUT_US = 10_000L
        private const val EGL_RECORDABLE_ANDROID = 0x3142
        private val SAMPLE_RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
    }
}
