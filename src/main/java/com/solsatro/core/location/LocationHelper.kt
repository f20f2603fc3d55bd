/*
 * Picks one location provider per build flavor and device, forwards request and removal calls to
 * it, and turns the latest fix into an Address. Providers write their results into the companion's
 * bdLocation and defaultLocation, and getAddress reads them back, so an address exists only after
 * a fix has arrived. mLocation is lateinit, so create must run before requestLocation or
 * removeListener.
 */
package com.solsatro.core.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location

import cn.cb.baselibrary.utils.LogHelper

import com.baidu.location.BDLocation
import com.solsatro.core.utils.Rom
import com.solsatro.network.data.Data

import java.util.Locale

class LocationHelper {

    private lateinit var mLocation: ILocation

    /**
     * 请求定位
     */
    fun requestLocation() {
        mLocation.requestLocation()
    }

    /**
     * 获取结果
     */
    fun getAddress(context: Context) = if (Data.FLAVOR == "hlj_zfpt") {
        getBDMapAddress(context)
    } else {
        getDefaultAddress(context)
    }.also {
        LogHelper.e(javaClass.simpleName, "address = $it")
    }


    private fun getBDMapAddress(context: Context): Address? {
        // Needs both a Baidu result and a geocoded Address; the geocoded Address serves as a
        // template whose fields are overwritten with Baidu's values.
        val address = bdLocation ?: return null
        val addressTmp = getDefaultAddress(context) ?: return null

        val streetNumber = address.addrStr ?: ""
        val countryName = address.country ?: ""
        val province = address.province ?: ""
        val city = address.city ?: ""
        val district = address.district ?: ""
        val street = address.town ?: ""
        val streetName = address.street ?: ""

        addressTmp.apply {
            latitude = address.latitude
            longitude = address.longitude
            setCountryCode(address.cityCode)
            setCountryName(countryName)
            setAdminArea(province)
            setSubAdminArea(city)
            // When province and city are equal, locality stays empty so string() does not repeat
            // the name: province X with city X gives adminArea X and an empty locality.
            setLocality(if (province != city) city else "")
            setSubLocality(district)
            setThoroughfare(streetName)
            setFeatureName(street + streetName)
            setAddressLine(0, streetNumber)
        }
        return addressTmp
    }


    private fun getDefaultAddress(context: Context): Address? {
        // Returns null when no fix exists yet, no geocoder backend is present, the lookup throws
        // or the lookup finds nothing; at most one result is requested.
        if (defaultLocation == null) return null

        val geocoder = Geocoder(context, Locale.CHINA)
        if (!Geocoder.isPresent()) return null
        return try {
            val addresses = geocoder.getFromLocation(
                defaultLocation!!.latitude,
                defaultLocation!!.longitude,
                1
            )
            if (addresses == null || addresses.isEmpty()) null else addresses[0]
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    }

    /**
     * Joins the parts with no separators and treats null as empty; adminArea A, locality null and
     * subLocality C give "AC".
     */
    fun Address.string(): String =
        StringBuilder()
            .append(adminArea ?: "")
            .append(locality ?: "")
            .append(subLocality ?: "")
            .append(thoroughfare ?: "")
            .append(featureName ?: "")
            .toString()

    fun create(context: Context, callback: (Location) -> Unit) {
        // In this flavor the default helper is also created, but mLocation holds the Baidu helper,
        // because that is the block's last expression.
        mLocation = if (Data.FLAVOR == "hlj_zfpt") {
            DefaultLocationHelper.instance
                .apply { create(context, callback) }

            BDLocationHelper.instance
                .apply { create(context, callback) }
        } else {
            // Other flavors use Huawei services on EMUI devices and the default helper everywhere
            // else.
            if (Rom.isEmui()) {
                HWSLocationHelper.instance
                    .apply {
                        create(context, callback)
                    }
            } else {
                DefaultLocationHelper.instance
                    .apply { create(context, callback) }
            }
        }
    }

    fun removeListener() {
        mLocation.removeListener()
    }

    companion object {

        private val instance: LocationHelper = LocationHelper()
        fun getInstance() = instance

        // 定位结果
        var bdLocation: BDLocation? = null

        var defaultLocation: Location? = null

    }
}
