// Stand-in for HMS LocationAvailability: whether a provider the request uses is enabled.
package com.huawei.hms.location

data class LocationAvailability(val isLocationAvailable: Boolean)
