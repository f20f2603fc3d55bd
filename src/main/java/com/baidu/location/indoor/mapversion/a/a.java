/*
 * Routes every IndoorJni method call through one static ReentrantLock and returns early whenever
 * the IndoorJni.a flag is false. The String overload reads map data from the
 * com.baidu.location.indoor.mapversion.b.a singleton and passes it to setPfRdnt and setPfGeoMap.
 * The positioning overloads send their input to setPfDr, setPfBle or setPfWf and get back a
 * twelve-slot array; when slot 0 is 0, slots 1 and 2 are passed through map.c and map.d before the
 * array is returned.
 */
package com.baidu.location.indoor.mapversion.a;

import com.baidu.location.BDLocation;
import com.baidu.location.indoor.d;
import com.baidu.location.indoor.g;
import com.baidu.location.indoor.mapversion.IndoorJni;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class a {

	/**
	 * Static, so this single lock also guards the private helper, which is reached from inside a
	 * synchronized overload.
	 */
	private static Lock lock = new ReentrantLock();
	
	/**
	 * Gate for every method: when false, the String overload returns false, the positioning
	 * overloads return null, the private helper returns its all -1 array, and b() and c() do
	 * nothing.
	 */
	public static boolean a() {
		return IndoorJni.a;
	}
	
	/**
	 * 加载地图数据
	 */
	public static synchronized boolean a(String mapId) {
		if(!a()) {
			return false;
		}
		com.baidu.location.indoor.mapversion.b.a.d mapData = com.baidu.location.indoor.mapversion.b.a.a().b(mapId);
		double[][] geoMap = com.baidu.location.indoor.mapversion.b.a.a().c(mapId);
		if(mapData==null) {
			return false;
		}
		mapData.a("gcj02");
		short[][] rdnt = mapData.h;
		double lonMapOri = mapData.a().a;
		double latMapOri = mapData.a().b;
		com.baidu.location.indoor.mapversion.b.a.d mapInfo = com.baidu.location.indoor.mapversion.b.a.a().c();
		if(null==mapInfo){
			return false;
		}
		// The offsets come from the negated d and f fields of mapData.a(), passed through
		// mapInfo.a and mapInfo.b, where mapInfo is the map from c() and not the mapData just
		// loaded.
		double dx = mapInfo.a(-mapData.a().d);
		double dy = mapInfo.b(-mapData.a().f);
		// All IndoorJni calls go through lock. b() and c() are not synchronized, so this lock is
		// what keeps them from overlapping with the synchronized methods. Always unlock in
		// finally.
		lock.lock();
		try {
			// The int casts truncate g.g and g.h toward zero, so 12.9 becomes 12.
			IndoorJni.setPfRdnt(mapId, rdnt, lonMapOri, latMapOri, (int)mapData.g.g, (int)mapData.g.h, dx, dy, mapData.c);
			IndoorJni.setPfGeoMap(geoMap, mapId, (int)mapData.g.g, (int)mapData.g.h);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		
		// Also true when either IndoorJni call threw, since the catch only prints the trace; false
		// means the flag was off or a map lookup returned null.
		return true;
	}
	
	/**
	 * dr定位，根据位移信息进行定位
	 */
    public static synchronized double[] a(String mapId, double dr, double dx, double dy, String scene_id) {
		if(!a()) {
			return null;
		}
 

        com.baidu.location.indoor.mapversion.b.a.d map = com.baidu.location.indoor.mapversion.b.a.a().c();
        // Twelve -1 slots are the default, returned unchanged when there is no map or setPfDr
        // throws; res[0] is then -1, so no conversion runs.
        double[] res = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        if (null != map) {
            lock.lock();
            try {
                res = IndoorJni.setPfDr(dx, dy, scene_id, System.currentTimeMillis());
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
            if (res[0] == 0) {
                double lon = res[1];
                double lat = res[2];
                lon = map.c(lon);
                lat = map.d(lat);
                res[1] = lon;
                res[2] = lat;
            }
        }
        return res;
	}
    
	/**
	 * 蓝牙或wifi信息定位
	 */
    public static synchronized double[] a(boolean ble, BDLocation loc) {
		if(!a()) {
			return null;
		}
		
        com.baidu.location.indoor.mapversion.b.a.d map = com.baidu.location.indoor.mapversion.b.a.a().c();
        double res[] = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        if (null != map) {
            double lon = map.a(loc.getLongitude());
            double lat = map.b(loc.getLatitude());
            double radius = loc.getRadius();
            if (ble) {
                // From g.b(2), null or empty becomes "unknow"; otherwise only the text before the
                // first underscore is kept, so "ab:cd_3" becomes "ab:cd" and, after toUpperCase
                // below, "AB:CD".
                String bssid = g.b(2);
                int rssi;
                if (bssid == null || "".equals(bssid)) {
                    bssid = "unknow";
                } else {
                    String[] bssids = bssid.split("_");
                    bssid = bssids[0];
                }
				String scene_id = d.a().e();
				if (scene_id == null || "".equals(scene_id)) {
					scene_id = "unknow";
				}
                bssid = bssid.toUpperCase();
                rssi = g.a(2);
                double acc = loc.getAcc();
                res = a(lon, lat, radius, acc, bssid, scene_id, System.currentTimeMillis(), rssi);
            } else {
                lock.lock();
                try {
                    // This path passes a fixed 8.0 as the third argument; radius is used only on
                    // the ble path.
                    res = IndoorJni.setPfWf(lon, lat, 8.0, System.currentTimeMillis());
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    lock.unlock();
                }
            }
            if (res[0] == 0) {
                lon = res[1];
                lat = res[2];
                lon = map.c(lon);
                lat = map.d(lat);
                res[1] = lon;
                res[2] = lat;
            }
        }
        return res;
	}
	
	private static double[] a(double lon, double lat, double r, double acc, String bssid, String scene_id, long time, int rssi) {
		double[] res = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		if(!a()) {
			return res;
		}
		// scene_id is not checked here; the only caller has already replaced a null or empty value
		// with "unknow".
		if (bssid==null || "".equals(bssid)){
			bssid = "unknow";
		}
		lock.lock();
		try {
			res = IndoorJni.setPfBle(lon, lat, r, acc, bssid, scene_id, time, rssi);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return res;
	}

	public static void b() {
		if(!a()) {
			return;
		}
		lock.lock();
		try {
			IndoorJni.initPf();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}
	
	public static void c() {
		if(!a()) {
			return;
		}
		lock.lock();
		try {
			IndoorJni.resetPf();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}
}
