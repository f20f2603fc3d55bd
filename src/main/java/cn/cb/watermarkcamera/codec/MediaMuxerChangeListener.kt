package cn.cb.watermarkcamera.codec

/**
 * desc：录制状态回调（在编码线程中调用）
 */
interface MediaMuxerChangeListener {

    /**
     * 合成器状态：1 = 开始合成（视频录制开始）
     */
    fun onMediaMuxerChangeListener(type: Int)

    /**
     * 已录制的时长（秒）
     */
    fun onMediaInfoListener(time: Int)
}
