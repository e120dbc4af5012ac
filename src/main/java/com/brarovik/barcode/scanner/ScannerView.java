/*
 * Stacks two full-size children; the preview surface is added first and the overlay second, so the
 * overlay draws on top of the camera image.
 */
package com.brarovik.barcode.scanner;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

/**
 * 扫描界面：铺满的摄像头预览SurfaceView，其上覆盖取景框TransparentView。
 */
public class ScannerView extends RelativeLayout {
	private final SurfaceView surfaceView;
	private final TransparentView transparentView;

	public ScannerView(Context context) {
		super(context);
		surfaceView = new SurfaceView(context);
		transparentView = new TransparentView(context);
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(transparentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Callers register surface callbacks through this holder to learn when the preview surface
	 * exists.
	 */
	public SurfaceHolder getSurfaceHolder() {
		return surfaceView.getHolder();
	}

	public TransparentView getTransparentView() {
		return transparentView;
	}
}
