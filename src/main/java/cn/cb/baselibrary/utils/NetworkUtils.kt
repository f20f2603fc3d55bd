/*
 * Keeps a flag telling whether the device can reach one configured host. setUrl reduces a URL to a
 * bare host, stored in domainOrIp. Once registerNetworkCallback has run, which needs
 * SystemInit.app to be set first, the default-network callback sets isAvailable true on
 * onAvailable and false on onLost. On each capability change, a background thread pings domainOrIp
 * and overwrites isAvailable with the result. unregisterNetworkCallback removes that same callback
 * object.
 */
package cn.cb.baselibrary.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import com.hjq.toast.ToastUtils

import java.net.InetAddress

object NetworkUtils {

    /**
     * 是否有可用网络
     */
    var isAvailable = false

    /**
     * 域名主机或ip
     */
    var domainOrIp:String = ""

    private var firstInit = true

    /**
     * 当前使用的网络，能力变化时用来判断是否切换了网络
     */
    private var currentNetwork: Network? = null

    /**
     * 设置域名主机地址
     * @param url：http(s)://ip:port或http(s)://domain:port
     */
    fun setUrl(url:String){
        // A blank url is ignored, so the previous domainOrIp stays.
        if (url.isBlank()){
            return
        }
        var domain = url
        if (domain.contains("//")){
            domain = domain.substringAfter("//")
        }
        if(domain.contains("/")){
            domain = domain.substring(0,domain.indexOf("/"))
        }
        if (domain.contains(":")){
            domain = domain.substring(0,domain.indexOf(":"))
        }
        domainOrIp = domain
    }

    /**
     * A single shared instance, so unregisterNetworkCallback can remove exactly what was
     * registered.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            isAvailable = true
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            // Ping blocks, so it runs off the callback thread. Until it finishes, isAvailable
            // keeps whatever value onAvailable or onLost last set.
            Thread {
                isAvailable = isAvailableDns(domainOrIp)
            }.start()
            // Only the toast is skipped on the first change after registering, and on changes of
            // the same network such as signal strength; the ping above has already started.
            val switched = network != currentNetwork
            // Recorded even on the first change, so the first network is known and later changes
            // on it show no toast.
            currentNetwork = network
            if (firstInit) {
                //第一次不添加弹窗
                firstInit = false
                return
            }
            if (switched) ToastUtils.show("切换网络")
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            isAvailable = false
        }
    }

    /**
     * 注册网络观察者
     */
    fun registerNetworkCallback(){
        val cm = SystemInit.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerDefaultNetworkCallback(networkCallback)
    }

    /**
     * 注销网络观察者
     */
    fun unregisterNetworkCallback(){
        val cm = SystemInit.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.unregisterNetworkCallback(networkCallback)
    }

    /**
     * 检查域名或阿里云(223.5.5.5)是否可访问，通过ping判断
     * @param domain：域名或ip
     */
    fun isAvailableDns(domain:String): Boolean {
        return isAvailableByPing(domain)
    }

    /**
     * dns解析域名，为空时解析www.baidu.com
     */
    fun isAvailableByDns(domain:String): Boolean {
        // Any exception, such as an unresolvable name, leaves this false. Success means the lookup
        // returned without throwing.
        var ping = false
        try {
            val addresses = InetAddress.getAllByName(if (domain.isBlank()) "www.baidu.com" else domain)
            ping = addresses != null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ping
    }

    /**
     * ping域名，为空时ping 223.5.5.5
     */
    fun isAvailableByPing(domain:String): Boolean {
        var ping = false
        try {
            // A blank domain falls back to a fixed IP address.
            val host = if (domain.isBlank()) "223.5.5.5" else domain
            // 只允许主机名或ip字符，防止拼接进shell命令
            if (!host.matches(Regex("[A-Za-z0-9][A-Za-z0-9.\\-]*"))) {
                return false
            }
            val cmd = String.format("ping -c 1 %s", host)
            // `ping -c 1` sends one packet; exit code 0 means a reply arrived, which counts as
            // reachable.
            val exeResult = ShellUtils.execCmd(cmd, false)
            ping = exeResult.result == 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ping
    }

}
