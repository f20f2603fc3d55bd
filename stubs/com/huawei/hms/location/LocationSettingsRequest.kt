// Stand-in for HMS LocationSettingsRequest and its Builder: the requests SettingsClient checks.
package com.huawei.hms.location

class LocationSettingsRequest private constructor(val requests: List<LocationRequest>) {

    class Builder {

        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }

        fun build() = LocationSettingsRequest(requests.toList())
    }
}
