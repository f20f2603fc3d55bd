/*
 * Holds app-wide settings in mutable singleton fields that init fills, along with the response,
 * paging, person and dictionary models and a module enum. MultiModule saves three URLs in SPUtils
 * under the keys held in firstValue, secondValue and lastValue. It reads each URL back with a
 * matching configured default as the fallback, then passes the resolved parameter and update URLs
 * to a launched activity. Set init and the key fields before reading any URL, because the getters
 * read them at call time.
 */
package com.solsatro.network.data

import android.app.Activity
import android.content.Intent
import cn.cb.baselibrary.utils.SPUtils
import cn.cb.baselibrary.utils.SystemInit

/**
 * 所有数据实体类集中存放此处
 */
object Data {

    var DEFAULT_ONE_URL = ""
    var DEFAULT_TWO_URL = ""
    var FIXED_URL = ""
    var UPDATE_URL = ""
    var FLAVOR = ""
    var IS_PLUGIN = false

    var LOAD_BY_WEB = false

    var LAUNCHER_IMG = 0

    /**
     * Copies each argument into its matching field. LAUNCHER_IMG is left unchanged here.
     */
    fun init(
        defaultOneUrl: String,
        defaultTwoUrl: String,
        fixedUrl: String,
        updateUrl: String,
        flavor: String,
        isPlugin: Boolean,
        loadByWeb: Boolean) {
        DEFAULT_ONE_URL = defaultOneUrl
        DEFAULT_TWO_URL = defaultTwoUrl
        FIXED_URL = fixedUrl
        UPDATE_URL = updateUrl
        FLAVOR = flavor
        IS_PLUGIN = isPlugin
        LOAD_BY_WEB = loadByWeb
    }

    /**
     * 自定义泛型结果返回对象
     */
    data class NetworkResponse<out T>(
        val code: Int = -1,
        val message: String = "",
        val customCode: String? = null,
        val customData: String? = null,
        val data: T
    )


    /**
     * 自定义泛型结果返回对象
     */
    data class NetworkMapResponse<out T>(
        val status: Int = -1,
        val message: String = "",
        val data: T
    )

    /**
     * 分页json对象
     */
    data class PagerObject<T>(
        val total: Int = 0,
        val pageNum: Int = 0,
        val pageSize: Int = 0,
        val size: Int = 0,
        val list: List<T>?)

    /**
     * 人员对象信息
     */
    data class PersonData(
        val userId: String,
        val personName: String,
        val personCode: String? = null,
        val nodeId: String,
        val nodeName: String? = null,
        val email: String? = null,
        val phoneNumber: String? = null,
        val initials: String
    )


    /**
     * 字典值展示
     */
    data class FiledData(
        val display: String? = "",
        val value: String = ""
    )

    enum class SelectModule (val code: Int, val value: String, val realName: String) {
        MODULE_ENFORCE_LAW(30561, "hlj_enforce_law","行政执法"),
        MODULE_SUPERVISION(30562 ,"hlj_supervision","执法监督"),
        MODULE_UPDATE(30563 ,"hlj_update","检测更新")
    }

    object MultiModule {

        /**
         * Writes each URL under the key held in firstValue, secondValue and lastValue in that
         * order, so those keys must already be set.
         */
        fun saveAllUrl(firstUrl: String, secondUrl: String, lastUrl:String) {
            SPUtils.getInstance().put(firstValue, firstUrl)
            SPUtils.getInstance().put(secondValue, secondUrl)
            SPUtils.getInstance().put(lastValue, lastUrl)
        }

        const val HLJ_CURRENT_PARAM_URL = "hlCurrentParamUrl"

        /**
         * Chooses the fallback by which key type equals: firstValue gives DEFAULT_ONE_URL,
         * secondValue gives DEFAULT_TWO_URL, lastValue gives UPDATE_URL, and any other key gives
         * FIXED_URL. A stored value wins over the fallback. Since when checks branches in order,
         * if two key fields are equal the earlier branch's default is used.
         */
        fun  getUrlBySp(type: String): String {
            val default = when (type) {
                firstValue -> {
                    DEFAULT_ONE_URL
                }
                secondValue -> {
                    DEFAULT_TWO_URL
                }
                lastValue -> {
                    UPDATE_URL
                }
                else -> {
                    FIXED_URL
                }
            }
            return SPUtils.getInstance().getString(type, default)
        }

        /**
         * Finishes the calling activity right after starting the target, so back navigation does
         * not return to it.
         */
        fun goBrowserActivity(activity: Activity, clazz: Class<out Activity>) {
            val intent = Intent(activity, clazz)
            intent.putExtra(SystemInit.FIELD_IS_PLUGIN, IS_PLUGIN)
            intent.putExtra(SystemInit.FIELD_PARAM_URL, currentParamUrl)
            intent.putExtra(SystemInit.FIELD_UPDATE_URL, currentUpdateUrl)
            activity.startActivity(intent)
            activity.finish()
        }

        /**
         * Takes a key, not a URL. It resolves the key through getUrlBySp and stores the result
         * under HLJ_CURRENT_PARAM_URL, which currentParamUrl reads.
         */
        fun saveHljCurrentParamUrl(value: String) {
            val url = getUrlBySp(value)
            SPUtils.getInstance().put(HLJ_CURRENT_PARAM_URL, url)
        }

        var firstRealName: String = ""
        var secondRealName: String = ""
        var lastRealName: String = ""
        var firstValue: String = ""
        var secondValue: String = ""
        var lastValue: String = ""

        /**
         * Only the HEI_LONG_JIANG flavor reads the saved selection, falling back to
         * DEFAULT_ONE_URL when nothing is saved. Every other flavor gets FIXED_URL.
         */
        val currentParamUrl: String
            get() = if (FLAVOR == Flavor.HEI_LONG_JIANG) {
                SPUtils.getInstance().getString(HLJ_CURRENT_PARAM_URL, DEFAULT_ONE_URL)
            } else {
                FIXED_URL
            }

        /**
         * Recomputed on each access, so it follows later changes to lastValue or to the stored
         * URL.
         */
        val currentUpdateUrl: String
            get() = getUrlBySp(lastValue)
    }


    /**
     * FLAVOR is compared against these constants in currentParamUrl.
     */
    object Flavor {
        /**
         * 黑龙江执法平台
         */
        const val HEI_LONG_JIANG = "hlj_zfpt"

        /**
         * 云南执法平台
         */
        const val YUN_NAN = "yun_nan"
    }

}
