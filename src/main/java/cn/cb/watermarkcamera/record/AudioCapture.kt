package cn.cb.watermarkcamera.record

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * desc：AudioRecord 采集 PCM（44.1kHz 双声道 16 位），在采集线程中回调
 */
class AudioCapture {

    @Volatile
    private var isCapture: Boolean = false

    private var listener: ((ByteArray, Int) -> Unit)? = null

    //PCM 回调，未设置时为 null
    val captureListener: ((ByteArray, Int) -> Unit)?
        get() = listener

    fun setCaptureListener(listener: (ByteArray, Int) -> Unit) {
        this.listener = listener
    }

    /**
     * 开始采集（需要录音权限）
     */
    @SuppressLint("MissingPermission")
    fun start() {
        if (isCapture) return
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize * 2)
        audioRecord.startRecording()
        isCapture = true
        Thread({
            while (isCapture) {
                //每次新建数组：回调方可能在之后（延时）再读它
                val buffer = ByteArray(bufferSize)
                val size = audioRecord.read(buffer, 0, bufferSize)
                if (size > 0) listener?.invoke(buffer, size)
            }
            audioRecord.stop()
            audioRecord.release()
        }, "AudioCapture").start()
    }

    /**
     * 停止采集，采集线程结束后释放 AudioRecord
     */
    fun stop() {
        isCapture = false
    }

    companion object {
        const val SAMPLE_RATE = 44100
        const val CHANNEL = AudioFormat.CHANNEL_IN_STEREO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    }
}
