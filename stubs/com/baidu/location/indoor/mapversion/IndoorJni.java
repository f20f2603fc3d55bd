// Stand-in for the Baidu location SDK's IndoorJni, only as far as mapversion/a/a.java uses it.
// There is no indoor native library here: a stays false (not loaded), and the native methods are
// declared but never bound.
package com.baidu.location.indoor.mapversion;

public class IndoorJni {

	/**
	 * 原生库是否已加载
	 */
	public static boolean a = false;

	public static native void initPf();

	public static native void resetPf();

	public static native void setPfRdnt(String mapId, short[][] rdnt, double lonMapOri, double latMapOri,
			int width, int height, double dx, double dy, double scale);

	public static native void setPfGeoMap(double[][] geoMap, String mapId, int width, int height);

	public static native double[] setPfDr(double dx, double dy, String sceneId, long time);

	public static native double[] setPfWf(double lon, double lat, double radius, long time);

	public static native double[] setPfBle(double lon, double lat, double radius, double acc, String bssid,
			String sceneId, long time, int rssi);
}
