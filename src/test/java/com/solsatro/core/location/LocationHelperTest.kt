/*
 * Drives LocationHelper as a caller would: create registers a callback, requestLocation starts
 * listening, a GPS fix is fed in through the shadow LocationManager, and the main looper is idled
 * so the callback runs and asks getAddress for the address. FixedGeocoder replaces every Geocoder,
 * so any address lookup gets the same single address whatever the coordinates. setUp enables the
 * GPS provider and clears LocationHelper's two static locations, which would otherwise carry over
 * from an earlier test. The two tests differ in the flavor set in Data and in whether
 * fine-location permission is granted.
 */
package com.solsatro.core.location

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.solsatro.core.R
import com.solsatro.network.data.Data
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The fix and the address the way BDPJsBridge asks LocationHelper for them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocationHelperTest.FixedGeocoder::class])
class LocationHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm = app.getSystemService(LocationManager::class.java)
    /**
     * The same helper instance serves create, requestLocation, getAddress and removeListener
     * inside locate.
     */
    private val helper = LocationHelper.getInstance()

    /** Every Geocoder answers one address (ShadowGeocoder's answers are per instance). */
    @Implements(Geocoder::class)
    class FixedGeocoder {
        // Geocoder.isPresent is static, so its shadow sits in a companion with @JvmStatic;
        // answering true lets code that checks for a geocoder go on to getFromLocation.
        companion object {
            @JvmStatic
            @Implementation
            fun isPresent() = true
        }

        // Ignores lat, lng and max and builds a fresh one-item list on each call, so any address a
        // test sees has these fields.
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> = listOf(Address(Locale.CHINA).apply {
            adminArea = "黑龙江省"
            locality = "哈尔滨市"
            thoroughfare = "红军街"
            setAddressLine(0, "黑龙江省哈尔滨市南岗区红军街1号")
        })
    }

    @Before
    fun setUp() {
        // The fix simulated in locate comes from the GPS provider, so that provider is switched on
        // before each test.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Cleared so the assertNull and assertNotNull checks on bdLocation reflect only the
        // current test.
        LocationHelper.bdLocation = null
        LocationHelper.defaultLocation = null
    }

    /** create, request, a GPS fix; gives the fix and the address the callback got. */
    private fun locate(): Pair<Location?, Address?> {
        var fix: Location? = null
        var address: Address? = null
        // The callback runs only once the looper is idled below, and it reads the address at that
        // moment, right after the fix arrives.
        helper.create(app) {
            fix = it
            address = helper.getAddress(app)
        }
        helper.requestLocation()
        // 45.75 and 126.63 are the values the tests compare against.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.75
            longitude = 126.63
        })
        // Delivery is posted to the main looper; without idling, both values would still be null
        // when returned.
        shadowOf(Looper.getMainLooper()).idle()
        // Detaches the listener so updates stop reaching this locate call's callback after the
        // pair is returned.
        helper.removeListener()
        return fix to address
    }

    @Test
    fun baiduClientGivesFixAndAddress() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (fix, address) = locate()
        assertEquals(126.63, fix!!.longitude, 0.0)
        // this build (hlj_zfpt) asked the Baidu client, which keeps its located address
        assertNotNull(LocationHelper.bdLocation)
        // FixedGeocoder sets no latitude, so 45.75 here comes from the located position rather
        // than from the geocoder's answer.
        assertEquals(45.75, address!!.latitude, 0.0)
        assertEquals("黑龙江省哈尔滨市南岗区红军街1号", address.getAddressLine(0))
        assertEquals("哈尔滨市", address.locality)
        assertEquals("红军街", address.thoroughfare)
    }

    @Test
    fun otherBuildsUseLocationManager() {
        // With this flavor, bdLocation must stay null, as the later assertion checks.
        Data.FLAVOR = "yun_nan"
        // No permission yet: the fix stays null and the helper shows location_fail_msg as a toast.
        assertNull(locate().first)
        assertEquals(app.getString(R.string.location_fail_msg), ShadowToast.getTextOfLatestToast())

        // Once permission is granted, the same fix arrives and the address still comes from
        // FixedGeocoder, while bdLocation stays null.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (fix, address) = locate()
        assertEquals(45.75, fix!!.latitude, 0.0)
        assertNull(LocationHelper.bdLocation)
        assertEquals("黑龙江省哈尔滨市南岗区红军街1号", address!!.getAddressLine(0))
    }
}
