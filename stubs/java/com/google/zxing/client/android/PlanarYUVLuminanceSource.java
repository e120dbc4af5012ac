package com.google.zxing.client.android;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * Stand-in for the zxing Android client's PlanarYUVLuminanceSource: hands on to zxing core's
 * PlanarYUVLuminanceSource (final, so held rather than extended) and adds
 * renderCroppedGreyscaleBitmap().
 */
public final class PlanarYUVLuminanceSource extends LuminanceSource {

	private final com.google.zxing.PlanarYUVLuminanceSource source;

	public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left,
			int top, int width, int height, boolean reverseHorizontal) {
		super(width, height);
		source = new com.google.zxing.PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight,
				left, top, width, height, reverseHorizontal);
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return source.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return source.getMatrix();
	}

	/** The cropped luminance as an opaque grey bitmap of the crop's size. */
	public Bitmap renderCroppedGreyscaleBitmap() {
		byte[] luminance = source.getMatrix();
		int[] pixels = new int[luminance.length];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xFF000000 | (luminance[i] & 0xFF) * 0x010101;
		}
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
		return bitmap;
	}
}
