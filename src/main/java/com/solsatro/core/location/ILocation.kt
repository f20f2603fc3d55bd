/*
 * Base class for the location providers. create records whether any location provider is enabled
 * and whether fine-location permission is granted, and subclasses read those flags before
 * requesting fixes. Overrides of create must call super so that the flags get set.
 */
package com.solsatro.core.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager

import androidx.core.content.PermissionChecker

abstract class ILocation {

    protected var hasPermission: Boolean = false

    protected var isOpenGPS: Boolean = false

    open fun create(context: Context, callback: (Location) -> Unit) {
        isOpenGPS = checkOpenGPS(context)
        hasPermission = checkPermission(context)
    }

    /**
     * 请求定位
     */
    abstract fun requestLocation()

    /**
     * 检查是否打开GPS
     */
    protected open fun checkOpenGPS(context: Context)
            : Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Returns true when either GPS or network location is on, so a device with only network
        // location enabled still passes.
        return (gps || network)
    }

    /**
     * 检查是否授权
     */
    protected open fun checkPermission(context: Context)
            : Boolean {
        // Only fine location is checked, so a coarse-only grant counts as no permission.
        return PermissionChecker.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PermissionChecker.PERMISSION_GRANTED
    }

    /**
     * 移除定位请求
     */
    abstract fun removeListener()

    /**
     * Both implementations shown store the fix in LocationHelper.defaultLocation and forward it to
     * the callback given to create.
     */
    abstract fun setLocation(location: Location)
}
