// Stand-in for HMS SettingsClient: the location settings check fails when neither the GPS nor the
// network provider of Android's LocationManager is enabled.
package com.huawei.hms.location

import android.content.Context
import android.location.LocationManager

import com.huawei.hmf.tasks.Task
import com.huawei.hms.common.ApiException

class SettingsClient internal constructor(context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun checkLocationSettings(request: LocationSettingsRequest): Task<Unit> = Task.of {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
            !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) {
            throw ApiException(NO_PROVIDER_ENABLED, "no location provider is enabled")
        }
    }

    companion object {
        const val NO_PROVIDER_ENABLED = 1
    }
}
