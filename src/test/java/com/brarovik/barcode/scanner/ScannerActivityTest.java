/*
 * Drives ScannerActivity on Robolectric's shadow camera. start stores the decoder preference,
 * launches the activity for CODE_128 with a TransferArg, and calls createSurface, which fires the
 * surface callbacks Robolectric never sends. frame builds NV21 preview buffers that carry the card
 * number, and each test feeds them through the camera's preview callback. The tests then check
 * whether the activity finishes with the card, its format, a JPEG snapshot and the original
 * argument. tearDown clears the shadow camera info and the static scanner so one test's camera and
 * decoder do not carry into the next.
 */
package com.brarovik.barcode.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.brarovik.barcode.decode.DecodeResult;
import com.brarovik.util.TransferArg;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerActivityTest {

	/**
	 * Encoded in every non-blank frame and expected back in each result.
	 */
	public static final String CARD = "6225880112345678";

	/** An NV21 frame of the camera's preview size: CARD in the format, black on white, or blank for null. */
	public static byte[] frame(Camera camera, BarcodeFormat format) throws Exception {
		// Sized from the preview size the camera reports, so the buffer matches the dimensions the
		// activity sees.
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// NV21 holds a full-size luminance plane followed by interleaved chroma at quarter
		// resolution, w*h*3/2 bytes in all; 640x480 gives 460800.
		byte[] nv21 = new byte[w * h * 3 / 2];
		// Luminance 255 is white and chroma 128 is neutral, so a blank frame is plain white.
		Arrays.fill(nv21, (byte) 255);
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
		if (format != null) {
			// The code is 20 px narrower than the frame and half its height, and it is centred by
			// the offsets below.
			BitMatrix m = new MultiFormatWriter().encode(CARD, format, w - 20, h / 2);
			int ox = (w - m.getWidth()) / 2, oy = (h - m.getHeight()) / 2;
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					if (m.get(x, y)) nv21[(oy + y) * w + ox + x] = 0;
		}
		return nv21;
	}

	/** What Robolectric never does: tells the holder's callbacks that the surface exists. */
	public static void createSurface(SurfaceHolder holder) {
		// Iterates over a copy, so a callback that changes the callback list during surfaceCreated
		// does not break the loop.
		for (SurfaceHolder.Callback c : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()))
			c.surfaceCreated(holder);
	}

	public static Camera camera(Object owner) {
		// Reaches the private mCameraManager field by reflection, so renaming that field breaks
		// every test here.
		return ((CameraManager) ReflectionHelpers.getField(owner, "mCameraManager")).getCameraObj();
	}

	@After
	public void tearDown() {
		ShadowCamera.clearCameraInfo();
		// The scanner field is static and outlives the activity, so without this reset a ZBar
		// start in one test would affect later tests.
		ReflectionHelpers.setStaticField(ScannerActivity.class, "scanner", null);
	}

	/**
	 * The preference is committed before the launch so the activity reads it during setup; the
	 * tests use 1 for ZXing and 2 for ZBar.
	 */
	private ScannerActivity start(int decoder) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("preferences_camera_decode_zixing_or_zbar", decoder).commit();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class)
				.putExtra("decodeformat", "CODE_128").putExtra(ScannerActivity.DEFAULT_ARG, new TransferArg());
		ScannerActivity a = Robolectric.buildActivity(ScannerActivity.class, i).setup().get();
		// Must follow setup(), because the activity's surface callbacks are registered by then.
		createSurface(a.mScannerView.getSurfaceHolder());
		return a;
	}

	private static Intent assertScanned(Activity a) {
		// A successful scan finishes the activity with RESULT_OK, the card text and the CODE_128
		// format name.
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(CARD, r.getStringExtra(DecodeResult.RESULT));
		assertEquals("CODE_128", r.getStringExtra(DecodeResult.RESULT_FORMAT));
		return r;
	}

	@Test
	public void blankFrameAsksNextThenCode128EndsWithResult() throws Exception {
		ScannerActivity a = start(1);
		Camera camera = camera(a);
		ShadowCamera sc = shadowOf(camera);
		assertTrue(sc.isPreviewing());
		// the shadow keeps a one-shot callback: clear it to see the activity ask again
		Camera.PreviewCallback cb = ReflectionHelpers.getField(sc, "previewCallback");
		// Grabs the stored callback and then clears it, so a non-null callback after the blank
		// frame shows the activity asked for another frame.
		camera.setOneShotPreviewCallback(null);
		cb.onPreviewFrame(frame(camera, null), camera);
		assertFalse(a.isFinishing());
		assertNotNull(ReflectionHelpers.getField(sc, "previewCallback"));

		sc.invokePreviewCallback(frame(camera, BarcodeFormat.CODE_128));
		Intent r = assertScanned(a);
		byte[] jpeg = r.getByteArrayExtra(DecodeResult.BARCODE_BITMAP);
		// JPEG data starts with FF D8, so the snapshot extra is a JPEG.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertTrue(r.getSerializableExtra(ScannerActivity.DEFAULT_ARG) instanceof TransferArg);
	}

	@Test
	public void zbarPreferenceReadsFrameThroughZBar() throws Exception {
		ScannerActivity a = start(2);
		// Choosing ZBar builds the static scanner during start.
		assertNotNull(ReflectionHelpers.getStaticField(ScannerActivity.class, "scanner"));
		Camera camera = camera(a);
		shadowOf(camera).invokePreviewCallback(frame(camera, BarcodeFormat.CODE_128));
		assertScanned(a);
	}

	@Test
	public void decoderFollowsPreferenceNotStaticScanner() throws Exception {
		ScannerActivity a = start(1);
		// The preference switches to ZBar after start, while no scanner exists, and the CODE_128
		// frame still decodes.
		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putInt("preferences_camera_decode_zixing_or_zbar", 2).commit(); // ZBar, but no scanner built
		shadowOf(camera(a)).invokePreviewCallback(frame(camera(a), BarcodeFormat.CODE_128));
		assertScanned(a);
		start(2); // builds the static ZBar scanner
		// With the static ZBar scanner now built, b still uses ZXing from its own preference, so
		// the QR frame leaves it open.
		ScannerActivity b = start(1);
		shadowOf(camera(b)).invokePreviewCallback(frame(camera(b), BarcodeFormat.QR_CODE));
		assertFalse(b.isFinishing()); // ZXing reads CODE_128 only
	}

	@Test
	public void backCancels() {
		ScannerActivity a = start(1);
		// Back cancels the scan, finishing the activity with RESULT_CANCELED.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void focusesAgainAfterEachFocus() {
		Camera first = Camera.open(0); // the shadow keeps camera 0's parameters for the next open
		// Camera 0 now reports zoom support when the activity opens it.
		first.getParameters().set("zoom-supported", "true");
		first.release();
		ScannerActivity a = start(1);
		ShadowCamera sc = shadowOf(camera(a));
		// In each round a focus request is pending, the callback answers and clears it, and two
		// seconds of main-looper time let the activity request again; two rounds show the cycle
		// repeats.
		for (int i = 0; i < 2; i++) {
			assertTrue(sc.hasRequestedAutoFocus());
			sc.invokeAutoFocusCallback(true, camera(a));
			assertFalse(sc.hasRequestedAutoFocus());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		assertTrue(sc.hasRequestedAutoFocus());
	}
}
