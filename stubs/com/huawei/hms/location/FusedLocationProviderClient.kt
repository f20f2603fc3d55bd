// Stand-in for HMS FusedLocationProviderClient: location updates from Android's LocationManager
// (GPS and network for high accuracy, otherwise network), delivered on the given looper and ended
// after the request's numUpdates.
package com.huawei.hms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

import com.huawei.hmf.tasks.Task

/** Listeners by callback, shared by all clients like the platform's own registry. */
private val listeners = HashMap<LocationCallback, LocationListener>()

class FusedLocationProviderClient internal constructor(context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Fails when location permission is missing (SecurityException).
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Unit> =
        Task.of {
            remove(callback)
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter(locationManager::isProviderEnabled)
            val listener = object : LocationListener {
                private var count = 0

                override fun onLocationChanged(location: Location) {
                    // A fix already queued when the updates were removed is dropped.
                    if (synchronized(listeners) { listeners[callback] } !== this) return
                    if (++count >= request.numUpdates) remove(callback)
                    callback.onLocationResult(LocationResult(listOf(location)))
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

                override fun onProviderEnabled(provider: String) =
                    callback.onLocationAvailability(LocationAvailability(true))

                override fun onProviderDisabled(provider: String) =
                    callback.onLocationAvailability(LocationAvailability(providers.any(locationManager::isProviderEnabled)))
            }
            synchronized(listeners) { listeners[callback] = listener }
            providers.forEach { locationManager.requestLocationUpdates(it, 0L, 0f, listener, looper) }
        }

    fun removeLocationUpdates(callback: LocationCallback): Task<Unit> = Task.of { remove(callback) }

    private fun remove(callback: LocationCallback) {
        synchronized(listeners) { listeners.remove(callback) }?.let(locationManager::removeUpdates)
    }
}
