/*
 * Registers a back and a front camera with ShadowCamera, opens ScanFragmentActivity and creates
 * the scanner view's surface so a camera gets opened, then feeds preview frames through the shadow
 * camera. The screen picks the front camera, ignores a QR code frame, and on a CODE_128 frame
 * finishes with RESULT_OK and the decoded CARD in the scanResult extra. Pausing the activity
 * releases its camera.
 */
package com.miritro.member;

import static com.brarovik.barcode.scanner.ScannerActivityTest.CARD;
import static com.brarovik.barcode.scanner.ScannerActivityTest.camera;
import static com.brarovik.barcode.scanner.ScannerActivityTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.brarovik.barcode.scanner.ScannerActivityTest;
import com.brarovik.barcode.scanner.ScannerRelativeLayout;
import com.brarovik.barcode.scanner.ScannerView;
import com.google.zxing.BarcodeFormat;
import com.miritro.member.fragment.ScanFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentActivityTest {

	/**
	 * Camera ids 0 and 1 get matching facing values; without these entries there is no camera for
	 * the screen to open.
	 */
	@Before
	public void cameras() {
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing; // 0 back, 1 front
			ShadowCamera.addCameraInfo(facing, info);
		}
	}

	/**
	 * The camera info lives in ShadowCamera's static state, so it is cleared to keep the next test
	 * from inheriting both cameras.
	 */
	@After
	public void clearCameras() {
		ShadowCamera.clearCameraInfo();
	}

	/**
	 * Finds ScanFragment in the content container and creates the surface of the ScannerView, the
	 * layout's first child; the camera is fetched only after that, so the one opened for the
	 * surface is returned.
	 */
	private static Camera open(ScanFragmentActivity a) {
		ScannerRelativeLayout scanner = ((ScanFragment) a.getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).scanner;
		ScannerActivityTest.createSurface(((ScannerView) scanner.getChildAt(0)).getSurfaceHolder());
		return camera(scanner);
	}

	@Test
	public void frontCameraTakesCode128NotQrCode() throws Exception {
		ScanFragmentActivity a = Robolectric.buildActivity(ScanFragmentActivity.class).setup().get();
		Camera camera = open(a);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the front one, not the default 0
		shadowOf(camera).invokePreviewCallback(frame(camera, BarcodeFormat.QR_CODE));
		// The QR code frame is dropped without a result, so the screen stays open.
		assertFalse(a.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(camera, BarcodeFormat.CODE_128));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(CARD, shadowOf(a).getResultIntent().getStringExtra("scanResult"));
	}

	@Test
	public void pauseReleasesCamera() {
		ActivityController<ScanFragmentActivity> c = Robolectric.buildActivity(ScanFragmentActivity.class).setup();
		Camera camera = open(c.get());
		c.pause();
		assertTrue(shadowOf(camera).isReleased());
	}
}
