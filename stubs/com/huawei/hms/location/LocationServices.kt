// Stand-in for HMS LocationServices: the clients, backed by Android's LocationManager.
package com.huawei.hms.location

import android.content.Context

object LocationServices {

    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    fun getSettingsClient(context: Context) = SettingsClient(context)
}
