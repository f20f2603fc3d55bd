// Stand-in for the Baidu location SDK's indoor piece com.baidu.location.indoor.d, only as far as
// mapversion/a/a.java uses it: there is no indoor positioning here, so there is no current scene.
package com.baidu.location.indoor;

public class d {

	private static final d instance = new d();

	public static d a() {
		return instance;
	}

	/**
	 * 当前室内场景 id；没有室内定位，返回 null
	 */
	public String e() {
		return null;
	}
}
