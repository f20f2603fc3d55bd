// Stand-in for the Baidu location SDK's indoor map store com.baidu.location.indoor.mapversion.b.a,
// only as far as mapversion/a/a.java uses it. No indoor map data is loaded here, so every lookup
// gives null; d describes the shape of one map's data.
package com.baidu.location.indoor.mapversion.b;

public class a {

	private static final a instance = new a();

	public static a a() {
		return instance;
	}

	/**
	 * 某个地图的数据；没有已加载的地图，返回 null
	 */
	public d b(String mapId) {
		return null;
	}

	/**
	 * 某个地图的地理坐标表；没有已加载的地图，返回 null
	 */
	public double[][] c(String mapId) {
		return null;
	}

	/**
	 * 当前地图；没有已加载的地图，返回 null
	 */
	public d c() {
		return null;
	}

	/**
	 * 一个室内地图的数据
	 */
	public abstract static class d {

		/** 路网栅格 */
		public short[][] h;

		/** 栅格比例 */
		public double c;

		/** 栅格尺寸 */
		public Size g;

		/** 换算到给定坐标系 */
		public abstract void a(String coorType);

		/** 地图原点 */
		public abstract Origin a();

		/** 经度、纬度换算为地图坐标 */
		public abstract double a(double lon);

		public abstract double b(double lat);

		/** 地图坐标换算回经度、纬度 */
		public abstract double c(double x);

		public abstract double d(double y);

		public static class Origin {
			public double a;
			public double b;
			public double d;
			public double f;
		}

		public static class Size {
			public double g;
			public double h;
		}
	}
}
