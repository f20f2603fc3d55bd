// Stand-in for HMS LocationCallback: FusedLocationProviderClient calls it on the looper given to
// requestLocationUpdates.
package com.huawei.hms.location

abstract class LocationCallback {

    open fun onLocationResult(locationResult: LocationResult?) {}

    open fun onLocationAvailability(locationAvailability: LocationAvailability?) {}
}
