package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for ZBar's ImageScanner: scans the luminance of a Y800 Image with zxing core's
 * MultiFormatReader, limited to the symbologies that have a ZBar type in Symbol, and reports the
 * code found with that type.
 */
public class ImageScanner {
	private static final Map<BarcodeFormat, Integer> TYPES = new EnumMap<BarcodeFormat, Integer>(
			BarcodeFormat.class);
	static {
		TYPES.put(BarcodeFormat.EAN_8, Symbol.EAN8);
		TYPES.put(BarcodeFormat.UPC_E, Symbol.UPCE);
		TYPES.put(BarcodeFormat.UPC_A, Symbol.UPCA);
		TYPES.put(BarcodeFormat.EAN_13, Symbol.EAN13);
		TYPES.put(BarcodeFormat.RSS_14, Symbol.DATABAR);
		TYPES.put(BarcodeFormat.CODE_39, Symbol.CODE39);
		TYPES.put(BarcodeFormat.PDF_417, Symbol.PDF417);
		TYPES.put(BarcodeFormat.QR_CODE, Symbol.QRCODE);
		TYPES.put(BarcodeFormat.CODE_93, Symbol.CODE93);
		TYPES.put(BarcodeFormat.CODE_128, Symbol.CODE128);
	}

	private final MultiFormatReader reader = new MultiFormatReader();
	private SymbolSet results = new SymbolSet();

	public ImageScanner() {
		reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, TYPES.keySet()));
	}

	/** zxing chooses its own scan lines, so the density settings are taken and not applied. */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns the number of symbols found: 1 or 0. */
	public int scanImage(Image image) {
		results = new SymbolSet();
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0,
							image.width, image.height, false))));
			// Only the one code zxing finds is kept, while ZBar reports every symbol in the image.
			results.symbols.add(new Symbol(TYPES.get(result.getBarcodeFormat()), result.getText()));
		} catch (ReaderException e) {
			// no symbol in the image
		} finally {
			reader.reset();
		}
		return results.symbols.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
