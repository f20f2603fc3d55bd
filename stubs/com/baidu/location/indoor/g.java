// Stand-in for the Baidu location SDK's indoor piece com.baidu.location.indoor.g, only as far as
// mapversion/a/a.java uses it: there is no beacon (BLE) scan here, so there is no scan result.
package com.baidu.location.indoor;

public class g {

	/**
	 * 信号最强的信标 bssid；没有扫描结果，返回 null
	 */
	public static String b(int type) {
		return null;
	}

	/**
	 * 该信标的 rssi；没有扫描结果，返回 0
	 */
	public static int a(int type) {
		return 0;
	}
}
