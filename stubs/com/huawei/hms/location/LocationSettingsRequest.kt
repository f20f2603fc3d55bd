// Stand-in for HMS LocationSettingsRequest and its Builder: SettingsClient only checks that a
// location provider is on.
package com.huawei.hms.location

class LocationSettingsRequest private constructor() {

    class Builder {

        fun addLocationRequest(request: LocationRequest) = this

        fun build() = LocationSettingsRequest()
    }
}
