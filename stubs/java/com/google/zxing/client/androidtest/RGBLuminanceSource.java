package com.google.zxing.client.androidtest;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * Stand-in for the zxing Android test client's RGBLuminanceSource: reads a Bitmap's ARGB pixels
 * and hands on to zxing core's RGBLuminanceSource (final, so held rather than extended).
 */
public final class RGBLuminanceSource extends LuminanceSource {

	private final com.google.zxing.RGBLuminanceSource source;

	public RGBLuminanceSource(Bitmap bitmap) {
		super(bitmap.getWidth(), bitmap.getHeight());
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		source = new com.google.zxing.RGBLuminanceSource(width, height, pixels);
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return source.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return source.getMatrix();
	}
}
