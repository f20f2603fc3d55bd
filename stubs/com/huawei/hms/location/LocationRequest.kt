// Stand-in for HMS LocationRequest: how many fixes and with which priority (the app asks for high
// accuracy: GPS and network, see FusedLocationProviderClient).
package com.huawei.hms.location

class LocationRequest {

    var numUpdates = Int.MAX_VALUE

    var priority = PRIORITY_HIGH_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}
