/*
 * Runs barcode round trips under Robolectric with native graphics, so the bitmaps hold real
 * pixels. The tests encode text into a QR bitmap and decode it back, check how ZBar type numbers
 * map to ZXing formats, check that the beep's media player is released, and check how result
 * points are ordered and measured.
 */
package com.brarovik.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.brarovik.barcode.decode.BarcodeDecoder;
import com.brarovik.barcode.decode.DecodeResult;
import com.brarovik.barcode.decode.ResultPoint;
import com.brarovik.barcode.encode.BarcodeEncoder;
import com.brarovik.util.SystemUtil;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeTest {

	@Test
	public void encodedQrCodeDecodesBack() {
		BarcodeEncoder encoder = new BarcodeEncoder();
		// Without a size, the encoder makes a 200 by 200 bitmap.
		Bitmap qr = encoder.createBitmapByInfo("会员卡 6225880112345678");
		assertEquals(200, qr.getWidth());
		assertEquals(200, qr.getHeight());
		DecodeResult result = new BarcodeDecoder().decode(qr);
		assertEquals("会员卡 6225880112345678", result.getText());
		assertEquals(BarcodeFormat.QR_CODE, result.getBarcodeFormat());
		// A decoder limited to EAN_13 returns null for a QR image rather than throwing.
		assertNull(new BarcodeDecoder("EAN_13").decode(qr));

		Bitmap sized = encoder.createBitmapByInfo("C001", 300, 240);
		assertEquals(300, sized.getWidth());
		assertEquals(240, sized.getHeight());
		assertEquals("C001", new BarcodeDecoder("QR_CODE").decode(sized).getText());
		Bitmap small = encoder.createBitmapByInfo("C001", 10, 10); // the code needs 29 x 29
		// A requested size smaller than the code's own matrix is raised to that matrix, so the
		// width is 29 and not 10.
		assertEquals(29, small.getWidth());
		assertEquals("C001", new BarcodeDecoder("QR_CODE").decode(small).getText());

		// Null and empty text give no bitmap instead of an exception.
		assertNull(encoder.createBitmapByInfo(null));
		assertNull(encoder.createBitmapByInfo(""));
	}

	@Test
	public void zbarTypesMapToFormats() {
		// Paired by index with formats: 64 maps to QR_CODE, 128 to CODE_128, and so on.
		int[] types = {64, 128, 39, 93, 34, 13, 8, 57, 12, 9};
		BarcodeFormat[] formats = {BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
				BarcodeFormat.CODE_93, BarcodeFormat.RSS_14, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
				BarcodeFormat.PDF_417, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E};
		for (int i = 0; i < types.length; i++)
			assertEquals(formats[i], SystemUtil.getBarcodeFormatForZBar("" + types[i]));
		// An unlisted number such as 25 falls back to QR_CODE, while non-numeric text throws
		// NumberFormatException, so the type is parsed as an integer.
		assertEquals(BarcodeFormat.QR_CODE, SystemUtil.getBarcodeFormatForZBar("25"));
		try {
			SystemUtil.getBarcodeFormatForZBar("QRCODE");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void beepReleasesItsPlayer() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records the shadow of every MediaPlayer created, so the one made inside playAudio can be
		// inspected after the call.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		SystemUtil.playAudio(RuntimeEnvironment.getApplication()); // no beep asset here: key click
		// The END state means release() ran on the player before playAudio returned.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void resultPointsOrderCornerInMiddleAndMeasureDistance() {
		// Euclidean distance: dx 3 and dy 4 give 5.
		assertEquals(5f, ResultPoint.distance(new ResultPoint(1, 1), new ResultPoint(4, 5)), 0f);
		ResultPoint a = new ResultPoint(0, 10), b = new ResultPoint(0, 0), c = new ResultPoint(10, 0);
		// Each order must come back as a, b, c, with b, the right-angle corner at the origin, in
		// the middle and a and c on fixed sides of it.
		ResultPoint[][] orders = {{b, c, a}, {c, b, a}, {c, a, b}, {a, b, c}};
		for (ResultPoint[] points : orders) {
			ResultPoint.orderBestPatterns(points);
			assertArrayEquals(new ResultPoint[] {a, b, c}, points);
		}
	}
}
