package cn.cb.watermarkcamera.utils

import kotlin.math.log10

/**
 * desc：PCM 字节数据处理
 */
object ByteUtils {

    /**
     * 计算 16 位小端 PCM 数据的分贝值：10 * log10(样本平方的平均值)，满幅约 90.3，静音为 0
     *
     * @param buffer PCM 数据
     * @param size   有效字节数
     */
    fun calcDecibelValue(buffer: ByteArray, size: Int): Double {
        val count = size / 2
        var sum = 0.0
        for (i in 0 until count) {
            val sample = (buffer[2 * i].toInt() and 0xFF) or (buffer[2 * i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        val mean = if (count == 0) 0.0 else sum / count
        return if (mean == 0.0) 0.0 else 10 * log10(mean)
    }
}
