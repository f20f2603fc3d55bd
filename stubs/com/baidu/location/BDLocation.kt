// Stand-in for the Baidu location SDK's BDLocation: one fix from Android's LocationManager and its
// address from android.location.Geocoder (see LocationClient).
package com.baidu.location

data class BDLocation(
    val latitude: Double,
    val longitude: Double,
    /** 精度圈半径，米 */
    val radius: Float = 0f,
    /** 定位精度，米（与 radius 同源） */
    val acc: Float = 0f,
    /** 完整地址 */
    val addrStr: String? = null,
    val country: String? = null,
    val province: String? = null,
    val city: String? = null,
    /** Geocoder 没有城市编码，始终为 null */
    val cityCode: String? = null,
    val district: String? = null,
    /** Geocoder 没有乡镇，始终为 null */
    val town: String? = null,
    val street: String? = null
)
