/*
 * Gets a single high-accuracy fix through Huawei Mobile Services' fused location provider. create
 * obtains the provider and settings clients. requestLocation first checks the device's location
 * settings and, only if that check succeeds, registers mLocationCallback on the main looper, while
 * removeListener unregisters that same callback. Each delivered Location goes through setLocation,
 * which stores it in LocationHelper.defaultLocation and invokes the callback passed to create. The
 * GPS and permission flags that requestLocation consults are snapshots taken in create, so later
 * changes to either go unseen until create runs again.
 */
package com.solsatro.core.location

import android.content.Context
import android.location.Location
import android.os.Looper
import android.util.Log

import com.solsatro.core.R
import com.hjq.toast.ToastUtils
import com.huawei.hms.common.ApiException
import com.huawei.hms.location.FusedLocationProviderClient
import com.huawei.hms.location.LocationAvailability
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices
import com.huawei.hms.location.LocationSettingsRequest
import com.huawei.hms.location.SettingsClient

/**
 * The private constructor leaves the companion's instance as the only object.
 */
class HWSLocationHelper private constructor() : ILocation() {

    private val tag: String = javaClass.simpleName

    private lateinit var mFusedLocationProviderClient: FusedLocationProviderClient

    private lateinit var mSettingsClient: SettingsClient

    private val mLocationRequest = LocationRequest().apply {
        //将mLocationRequest对象的NumUpdates参数设置为1，只请求一次定位，以获取定位结果。
        numUpdates = 1
        //优先以高精度为主
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    /**
     * Optional observer; every call to it is null-safe, so nothing is notified while it is null.
     */
    private var myCallback: MyLocationCallback? = null

    private lateinit var callback: (Location) -> Unit

    /**
     * 监听函数，有更新位置的信息时调用
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(myLocationResult: LocationResult?) {
            Log.i(tag, "mLocationCallback onLocationResult:$myLocationResult")
            // A null or empty result still notifies myCallback with the default null argument, so
            // an observer hears about the attempt even without a fix.
            if (myLocationResult == null) {
                myCallback?.locationResult(); return
            }
            val locations = myLocationResult.locations
            if (locations.isEmpty()) {
                myCallback?.locationResult(); return
            }
            myCallback?.locationResult(myLocationResult)
            // 遍历并获取位置信息
            for (location in locations) {
                setLocation(location)
            }
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
            Log.i(tag, "mLocationCallback onLocationAvailability")
            // myCallback is notified with null before the null check and regardless of the
            // availability flag, which is only logged.
            myCallback?.locationResult()
            if (locationAvailability == null) return
            // 判断定位数据是否有效
            val flag = locationAvailability.isLocationAvailable
            Log.i(tag, "mLocationCallback onLocationAvailability:$flag")
        }
    }

    override fun create(context: Context, callback: (Location) -> Unit) {
        super.create(context, callback)
        this.callback = callback

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        mSettingsClient = LocationServices.getSettingsClient(context)

    }

    /**
     * 请求定位
     */
    override fun requestLocation() {
        // Both flags are false until create has run, so calling this first only shows the failure
        // toast.
        if (!isOpenGPS || !hasPermission) {
            ToastUtils.show(R.string.location_fail_msg)
            return
        }
        try {
            //构建定位设置请求对象
            val builder = LocationSettingsRequest.Builder()
            builder.addLocationRequest(mLocationRequest)
            val locationSettingsRequest = builder.build()

            val locationSettingsResponseTask =
                mSettingsClient.checkLocationSettings(locationSettingsRequest)
            // Location updates are requested only after the settings check succeeds; if the check
            // fails, the request is dropped and the failure is logged.
            locationSettingsResponseTask
                .addOnSuccessListener {
                    Log.i(tag, "check location settings success")
                    // Results are delivered on the main looper, so the callback runs on the UI
                    // thread.
                    mFusedLocationProviderClient.requestLocationUpdates(
                        mLocationRequest,
                        mLocationCallback,
                        Looper.getMainLooper()
                    )
                        .addOnSuccessListener { Log.i(tag, "requestLocationUpdatesWithCallback onSuccess") }
                        .addOnFailureListener { e ->
                            Log.e(tag, "requestLocationUpdatesWithCallback onFailure:" + e.message)
                        }
                }
                .addOnFailureListener { e ->
                    Log.e(tag, "checkLocationSetting onFailure:" + e.message)
                    (e as? ApiException)?.statusCode
                }
        } catch (e: Exception) {
            // Any synchronous throw while building the request or calling the clients ends here,
            // including the lateinit access when create was never called.
            Log.e(tag, "requestLocationUpdatesWithCallback exception:" + e.message)
        }

    }

    override fun removeListener() {
        Log.i(tag, "removeLocationUpdatesWithCallback")
        // The try also covers an uninitialized mFusedLocationProviderClient when create was never
        // called, since that lateinit access throws a RuntimeException.
        try {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback)
                ?.addOnSuccessListener {
                    Log.i(tag, "removeLocationUpdatesWithCallback onSuccess")
                }
                ?.addOnFailureListener { e ->
                    Log.e(tag, "removeLocationUpdatesWithCallback onFailure:" + e.message)
                }
        } catch (e: Exception) {
            Log.e(tag, "removeLocationUpdatesWithCallback exception:" + e.message)
        }
    }

    override fun setLocation(location: Location) {
        LocationHelper.defaultLocation = location
        callback(location)
    }


    interface MyLocationCallback {
        /**
         * Callers may omit the argument; null means that no usable result came with the
         * notification.
         */
        fun locationResult(locationResult: LocationResult? = null)
    }

    companion object {
        val instance: HWSLocationHelper = HWSLocationHelper()
    }

}
