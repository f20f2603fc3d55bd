// Stand-in for HMS LocationRequest: how many fixes and with which priority (high accuracy uses GPS
// and network, otherwise network only; see FusedLocationProviderClient).
package com.huawei.hms.location

class LocationRequest {

    var numUpdates = Int.MAX_VALUE

    var priority = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}
