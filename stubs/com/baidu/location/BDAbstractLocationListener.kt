// Stand-in for the Baidu location SDK's BDAbstractLocationListener: LocationClient hands it each
// BDLocation on the main thread.
package com.baidu.location

abstract class BDAbstractLocationListener {

    abstract fun onReceiveLocation(location: BDLocation)
}
