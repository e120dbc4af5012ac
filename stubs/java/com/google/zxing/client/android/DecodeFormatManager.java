package com.google.zxing.client.android;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Stand-in for the zxing Android client's DecodeFormatManager: turns the format names a caller
 * gives (BarcodeFormat names of zxing core, such as "CODE_128") into the set of formats to decode.
 */
public final class DecodeFormatManager {

	private final Collection<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);

	public DecodeFormatManager(String[] names) {
		for (String name : names) {
			formats.add(BarcodeFormat.valueOf(name.trim()));
		}
	}

	/** The formats named in the constructor. */
	public Collection<BarcodeFormat> getALL_FORMATS() {
		return formats;
	}
}
