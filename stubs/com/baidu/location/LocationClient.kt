// Stand-in for the Baidu location SDK's LocationClient: start() asks Android's LocationManager (GPS
// or network provider) for a fix, looks its address up with android.location.Geocoder and hands the
// BDLocation to the registered listeners on the main thread; a once-only option stops after the
// first fix.
package com.baidu.location

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log

import java.io.IOException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class LocationClient(context: Context) {

    private val context = context.applicationContext

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val listeners = CopyOnWriteArrayList<BDAbstractLocationListener>()

    private var option = LocationClientOption()

    /** Between start() and stop() or, once-only, the first fix; a fix queued after that is dropped. */
    private var started = false

    private val providerListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (!started) return
            if (option.isOnce) stop()
            val bdLocation = toBDLocation(location)
            listeners.forEach { it.onReceiveLocation(bdLocation) }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    fun setLocOption(option: LocationClientOption) {
        this.option = option
    }

    fun registerLocationListener(listener: BDAbstractLocationListener) {
        listeners.add(listener)
    }

    fun unRegisterLocationListener(listener: BDAbstractLocationListener) {
        listeners.remove(listener)
    }

    /**
     * Listens on the enabled providers the option allows; fixes arrive on the main looper.
     * Nothing happens before setAgreePrivacy(true); without location permission it is only logged.
     */
    fun start() {
        if (!agreePrivacy) return
        started = true
        val minTime = if (option.isOnce) 0L else option.scanSpan.toLong()
        try {
            option.providers().filter(locationManager::isProviderEnabled).forEach {
                locationManager.requestLocationUpdates(it, minTime, 0f, providerListener, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            Log.e("LocationClient", "start: " + e.message)
        }
    }

    fun stop() {
        started = false
        locationManager.removeUpdates(providerListener)
    }

    /**
     * The address lookup blocks, like LocationHelper's own Geocoder call.
     */
    private fun toBDLocation(location: Location): BDLocation {
        val address = if (option.needAddress && Geocoder.isPresent()) {
            try {
                Geocoder(context, Locale.CHINA)
                    .getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
            } catch (e: IOException) {
                Log.e("LocationClient", "geocode: " + e.message)
                null
            }
        } else null
        return BDLocation(
            latitude = location.latitude,
            longitude = location.longitude,
            radius = location.accuracy,
            acc = location.accuracy,
            addrStr = address?.getAddressLine(0),
            country = address?.countryName,
            province = address?.adminArea,
            city = address?.locality ?: address?.subAdminArea,
            district = address?.subLocality,
            street = address?.thoroughfare
        )
    }

    companion object {

        private var agreePrivacy = false

        @JvmStatic
        fun setAgreePrivacy(agree: Boolean) {
            agreePrivacy = agree
        }
    }
}
