/*
 * Wraps the Baidu location SDK as an ILocation. The constructor fills a one-shot, high-accuracy
 * option set, create builds the LocationClient with those options and registers the listener, and
 * requestLocation starts the client. Each fix arrives in the listener. When the fix carries an
 * address, the listener keeps the raw BDLocation in LocationHelper.bdLocation, and it always
 * converts the coordinates into an Android Location for setLocation. The client and callback are
 * lateinit, so create must run before requestLocation, removeListener or any fix.
 */
package com.solsatro.core.location

import android.content.Context
import android.location.Location
import android.location.LocationManager

import cn.cb.baselibrary.utils.LogHelper

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption

class BDLocationHelper : ILocation() {

    private val option = LocationClientOption()

    private lateinit var client: LocationClient

    private lateinit var callback: (Location) -> Unit

    /**
     * 监听函数，有更新位置的时候回调
     */
    private val locationListener = object : BDAbstractLocationListener() {
        // A result with a null or empty address string leaves the previously stored bdLocation
        // untouched, but its coordinates are still forwarded below.
        override fun onReceiveLocation(location: BDLocation) {
            LogHelper.e("BDLocationHelper", "location = $location")
            location.addrStr?.let {
                if (it.isNotEmpty()) LocationHelper.bdLocation = location
            }

            val latitude = location.latitude
            val longitude = location.longitude

            // Only latitude and longitude are copied, so downstream code gets no accuracy, time or
            // altitude from the Baidu result.
            Location(LocationManager.GPS_PROVIDER).apply {
                this.longitude = longitude
                this.latitude = latitude
            }.let(::setLocation)

        }
    }

    init {
        option.apply {
            setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy) //可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
            coorType = "bd09ll" //可选，默认gcj02，设置返回的定位结果坐标系
            // With one-shot mode on and a zero scan span, each start() asks for a single fix
            // rather than a continuous stream.
            isOnceLocation = true//可选，设置是否只定位一次
            firstLocType = LocationClientOption.FirstLocType.ACCURACY_IN_FIRST_LOC//可选，设置首次定位模式，默认ACCURACY_IN_FIRST_LOC，GPS优先定位返回精确定位结果
            scanSpan = 0                //可选，设置发起连续定位请求的间隔需要大于等于1000ms才是有效的
            setOpenGnss(true)           //可选，设置是否使用gps，默认false
            setLocationNotify(true)     //可选，设置是否当gps有效时按照1S/1次频率输出GPS结果，默认false
            setIgnoreKillProcess(false) //可选，定位SDK内部是一个service，并放到了独立进程。设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
            SetIgnoreCacheException(false)//可选，设置是否收集Crash信息，默认收集，即参数为false
            // 5 * 60 * 1000 ms is five minutes.
            setWifiCacheTimeOut(5 * 60 * 1000) //可选
            //如果设置了该接口，首次启动定位时，会先判断当前WiFi是否超出有效期，若超出有效期，会先重新扫描WiFi，然后定位
            setEnableSimulateGnss(false)     //可选，设置是否需要过滤GPS仿真结果，默认需要，即参数为false
            setNeedNewVersionRgc(true)       //可选，设置是否需要最新版本的地址信息。默认需要，即参数为true
            setIsNeedAddress(true)           //可选，是否需要地址信息，默认为不需要，即参数为false
        }
    }

    override fun create(context: Context, callback: (Location) -> Unit) {
        super.create(context, callback)
        this.callback = callback

        // Privacy consent is set before the LocationClient is constructed, because the SDK checks
        // it at that point.
        LocationClient.setAgreePrivacy(true)
        client = LocationClient(context)
        client.setLocOption(option)
        client.registerLocationListener(locationListener)
    }

    /**
     * 开始定位
     */
    override fun requestLocation() {
        client.start()
    }

    override fun removeListener() {
        client.stop()
        client.unRegisterLocationListener(locationListener)
    }

    /**
     * Updates the shared last location that LocationHelper geocodes, then hands the fix to the
     * callback given to create.
     */
    override fun setLocation(location: Location) {
        LocationHelper.defaultLocation = location
        callback(location)
    }

    companion object {
        /**
         * A single shared helper; calling create again replaces its client and callback.
         */
        val instance: BDLocationHelper = BDLocationHelper()
    }

}
