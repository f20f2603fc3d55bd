// Stand-in for HMS LocationResult: the fixes of one update.
package com.huawei.hms.location

import android.location.Location

data class LocationResult(val locations: List<Location>)
