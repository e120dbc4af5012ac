package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation: one fix as LocationClient hands it on. Without
 * a fix both coordinates are 0.0, the value the app keeps before any fix.
 */
public class BDLocation {

	private final double latitude;
	private final double longitude;

	BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
