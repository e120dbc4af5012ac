package com.tencent.mm.sdk.constants;

/**
 * Stand-in for the WeChat SDK's Build constants: the version of the SDK in the app, which
 * Util.collectDeviceInfo reports with a crash.
 */
public final class Build {

	public static final int SDK_INT = 1;
	public static final String SDK_VERSION_NAME = "stand-in 1";

	private Build() {
	}
}
