package cn.cb.baselibrary.utils

import android.os.Build

object RomUtils {

    /**
     * 获取系统版本和ROM的构建号
     */
    fun getRomInfo(): RomInfo {
        return RomInfo(Build.VERSION.RELEASE, Build.DISPLAY)
    }

    data class RomInfo(
        val version: String, //系统版本
        val display: String  //ROM构建号
    ) {
        fun string(): String = "$version ($display)"
    }
}
