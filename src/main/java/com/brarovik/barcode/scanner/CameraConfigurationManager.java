/*
 * Picks the preview size in two steps: initFromCameraParameters scores each supported size against
 * the screen and keeps the closest, and setDesiredCameraParameters later writes that size into the
 * camera, so the first call must run before the second or cameraResolution is still null.
 */
package com.brarovik.barcode.scanner;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

/**
 * 摄像头参数设置：从摄像头支持的预览尺寸中选出最接近屏幕的一个（摄像头尺寸为横向，与屏幕长边、短边比较），
 * 并把它设为预览尺寸。
 */
public class CameraConfigurationManager {
	private final Context context;
	private Point cameraResolution;

	public CameraConfigurationManager(Context context) {
		this.context = context;
	}

	public void initFromCameraParameters(Camera camera) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		int bestDiff = Integer.MAX_VALUE;
		for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
			// The score is the sum of both side differences; for a 1080x1920 screen, 1920x1080
			// scores 0 and 1280x720 scores 640 + 360 = 1000.
			int diff = Math.abs(size.width - longSide) + Math.abs(size.height - shortSide);
			// Strict less-than keeps the earliest size on a tie, and an empty size list leaves
			// cameraResolution unchanged.
			if (diff < bestDiff) {
				bestDiff = diff;
				cameraResolution = new Point(size.width, size.height);
			}
		}
	}

	public void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		camera.setParameters(parameters);
	}
}
