package com.solsatro.core.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

import com.solsatro.core.R
import com.hjq.toast.ToastUtils

/**
 * Android LocationManager backend: GPS and network fixes until removeListener; the constructor is
 * private, so use instance.
 */
class DefaultLocationHelper private constructor() : ILocation() {

    private lateinit var locationManager: LocationManager

    private lateinit var callback: (Location) -> Unit

    /**
     * 监听函数，有更新位置的时候回调
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            setLocation(location)
        }

        // Below API 30 these three are abstract, so they are overridden here.
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    override fun create(context: Context, callback: (Location) -> Unit) {
        super.create(context, callback)
        this.callback = callback

        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * 请求定位，GPS 与网络定位中已打开的都请求，结果在主线程回调
     */
    override fun requestLocation() {
        // These flags are the snapshot taken in create.
        if (!isOpenGPS || !hasPermission) {
            ToastUtils.show(R.string.location_fail_msg)
            return
        }
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.isProviderEnabled(it) }
            .forEach {
                locationManager.requestLocationUpdates(it, 0L, 0f, locationListener, Looper.getMainLooper())
            }
    }

    override fun removeListener() {
        locationManager.removeUpdates(locationListener)
    }

    override fun setLocation(location: Location) {
        // The shared last location is stored before the callback runs.
        LocationHelper.defaultLocation = location
        callback(location)
    }

    companion object {
        val instance: DefaultLocationHelper = DefaultLocationHelper()
    }

}
