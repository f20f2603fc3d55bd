package com.solsatro.core.location

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/** J11: the fix and the address the way BDPJsBridge asks LocationHelper for them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocationHelperTest.FixedGeocoder::class])
class LocationHelperTest {

    /** Every Geocoder answers one address (ShadowGeocoder's answers are per instance). */
    @Implements(Geocoder::class)
    class FixedGeocoder {
        companion object {
            @JvmStatic
            @Implementation
            fun isPresent() = true
        }

        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> = listOf(Address(Locale.CHINA).apply {
            adminArea = "黑龙江省"
            locality = "哈尔滨市"
            subLocality = "南岗区"
            thoroughfare = "红军街"
            setAddressLine(0, "黑龙江省哈尔滨市南岗区红军街1号")
        })
    }

    @Test
    fun baiduClientGivesFixAndAddress() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        LocationHelper.bdLocation = null
        LocationHelper.defaultLocation = null

        val helper = LocationHelper.getInstance()
        var fix: Location? = null
        var address: Address? = null
        helper.create(app) {
            fix = it
            address = helper.getAddress(app)
        }
        helper.requestLocation()
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.75
            longitude = 126.63
        })
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(126.63, fix!!.longitude, 0.0)
        // this build (hlj_zfpt) asked the Baidu client, which keeps its located address
        assertNotNull(LocationHelper.bdLocation)
        assertEquals(45.75, address!!.latitude, 0.0)
        assertEquals("黑龙江省哈尔滨市南岗区红军街1号", address!!.getAddressLine(0))
        assertEquals("黑龙江省", address!!.adminArea)
        assertEquals("哈尔滨市", address!!.locality)
        assertEquals("红军街", address!!.thoroughfare)
        helper.removeListener()
    }
}
