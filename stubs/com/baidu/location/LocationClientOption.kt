// Stand-in for the Baidu location SDK's LocationClientOption: the settings BDLocationHelper makes.
// LocationClient honours the GNSS switch, once-only / scan span and the address request;
// the other setters have no effect here.
package com.baidu.location

import android.location.LocationManager

class LocationClientOption {

    enum class LocationMode {
        /** 网络定位，开启 GNSS 时再加 GPS */
        Hight_Accuracy
    }

    enum class FirstLocType { ACCURACY_IN_FIRST_LOC }

    /** 只保存：坐标始终是 Android 给出的 WGS84 */
    var coorType = "gcj02"

    var isOnceLocation = false

    var firstLocType = FirstLocType.ACCURACY_IN_FIRST_LOC

    /** 连续定位间隔（毫秒），小于 1000 时只定位一次 */
    var scanSpan = 0

    private var openGnss = false

    internal var needAddress = false
        private set

    fun setLocationMode(mode: LocationMode) {}

    fun setOpenGnss(open: Boolean) {
        openGnss = open
    }

    fun setIsNeedAddress(need: Boolean) {
        needAddress = need
    }

    fun setLocationNotify(notify: Boolean) {}

    fun setIgnoreKillProcess(ignore: Boolean) {}

    fun SetIgnoreCacheException(ignore: Boolean) {}

    fun setWifiCacheTimeOut(timeOut: Int) {}

    fun setEnableSimulateGnss(enable: Boolean) {}

    fun setNeedNewVersionRgc(need: Boolean) {}

    internal val isOnce: Boolean
        get() = isOnceLocation || scanSpan < 1000

    internal fun providers(): List<String> =
        listOfNotNull(LocationManager.GPS_PROVIDER.takeIf { openGnss }, LocationManager.NETWORK_PROVIDER)
}
