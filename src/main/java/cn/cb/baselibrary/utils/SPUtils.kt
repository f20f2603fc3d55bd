/*
 * Wraps one SharedPreferences file per name, with instances cached in the companion's map. put
 * writes one value of a supported type and commits it with apply. The typed getters fall back to
 * the given default, while get and getDefault return values through the untyped map of all
 * entries. The constructor needs SystemInit.app to be set first.
 */
package cn.cb.baselibrary.utils

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap

open class SPUtils(spName: String, mode: Int) {

    private var sp: SharedPreferences =
        SystemInit.app.getSharedPreferences(spName, mode)

    /**
     * 保存数据
     */
    open fun put(key: String, value: Any) {
        // Only String, Int, Long, Float and Boolean are stored; a value of any other type is
        // silently dropped. apply writes to disk in the background.
        when (value) {
            is String -> sp.edit().putString(key, value).apply()
            is Int -> sp.edit().putInt(key, value).apply()
            is Long -> sp.edit().putLong(key, value).apply()
            is Float -> sp.edit().putFloat(key, value).apply()
            is Boolean -> sp.edit().putBoolean(key, value).apply()
        }
    }

    /**
     * 直接获取保存的数据，如果没有则返回null
     */
    open fun get(key:String): Any? {
        // Returns the value in the type it was stored with, or null if the key is absent.
        return sp.all[key]
    }

    open fun getDefault(key:String,default:Any):Any?{
        return sp.all[key] ?: default
    }

    open fun getString(key: String, default:String): String{
        // SharedPreferences.getString is nullable, so the default is applied again to guarantee a
        // non-null result.
        return sp.getString(key,default) ?: default
    }

    open fun getInt(key: String, default:Int): Int {
        return sp.getInt(key, default)
    }

    open fun getLong(key: String, default:Long): Long {
        return sp.getLong(key, default)
    }

    open fun getFloat(key: String, default:Float): Float {
        return sp.getFloat(key, default)
    }

    open fun getBoolean(key: String,default:Boolean): Boolean{
        return sp.getBoolean(key,default)
    }

    companion object {
        private val spMap = ConcurrentHashMap<String, SPUtils>()

        @JvmStatic
        fun getInstance(): SPUtils {
            return getInstance(null, Context.MODE_PRIVATE)
        }

        @JvmStatic
        fun getInstance(spName:String): SPUtils {
            return getInstance(spName, Context.MODE_PRIVATE)
        }

        @JvmStatic
        fun getInstance(mode: Int): SPUtils {
            return getInstance(null, mode)
        }

        @JvmStatic
        fun getInstance(spName: String?, mode: Int): SPUtils {
            var spName = spName
            // A null or empty name maps to the file "SPUtils".
            if (spName == null || spName.isEmpty()) {
                spName = "SPUtils"
            }
            // Double-checked creation under the companion lock, so concurrent callers get one
            // instance per name. The mode only matters on the first call for a name; later calls
            // return the cached instance whatever mode they pass.
            if (spMap[spName] == null) {
                synchronized(this) {
                    if (spMap[spName] == null) {
                        spMap[spName] = SPUtils(spName, mode)
                    }
                }
            }
            return spMap[spName]!!
        }
    }
}
