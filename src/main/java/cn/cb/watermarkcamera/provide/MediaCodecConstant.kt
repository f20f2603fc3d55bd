package cn.cb.watermarkcamera.provide

/**
 * desc：编码状态，录制中两者都为 false
 */
object MediaCodecConstant {

    //音频编码已停止
    @Volatile
    var audioStop: Boolean = true

    //视频编码已停止
    @Volatile
    var videoStop: Boolean = true
}
