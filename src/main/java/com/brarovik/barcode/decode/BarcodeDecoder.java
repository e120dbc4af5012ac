/*
 * Decodes QR codes and barcodes with one ZXing MultiFormatReader that is set up once, in the
 * constructor, with the accepted formats and an optional result-point callback. Each decode call
 * turns the image into a luminance source and binarizes it with HybridBinarizer. It then decodes
 * with the stored hints and resets the reader. A hit is wrapped in a DecodeResult holding the text
 * and format; a miss returns null.
 */
package com.brarovik.barcode.decode;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.client.android.DecodeFormatManager;
import com.google.zxing.client.androidtest.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 函数描述: 该类是二维码/条形码的解析的通用接口。 函数使用：
 * 1.初始化该类，传入可识别的条形码格式，该格式参数为String类型，且用“,”间隔每一个条码格式名字（参见com.Google.zxing.client.android中的DecodeFormatManager定义）。
 * 2.调用decode（）接口识别条形码/二维码。
 */

public final class BarcodeDecoder
{
	private MultiFormatReader           multiFormatReader = null;
	private Map<DecodeHintType, Object> hints;
	private Collection<BarcodeFormat>   decodeFormats;

	private DecodeFormatManager         decodeFormatManager;
	/**
	 * Holds the most recent successful result. It is overwritten on each hit and left unchanged
	 * when a decode fails.
	 */
	private DecodeResult           decodeResult;

	public BarcodeDecoder()
	{
		initDecoder(null, null);// 默认解析条形码/二维码
	}

	public BarcodeDecoder(String decodeFormat)
	{
		initDecoder(decodeFormat, null);
	}

	public BarcodeDecoder(String decodeFormat,
	                              ResultPointCallback resultPointCallback)
	{
		initDecoder(decodeFormat, resultPointCallback);
	}

	@SuppressWarnings("unchecked")
	private void initDecoder(final String decodeFormat,
	                         ResultPointCallback resultPointCallback)
	{
		// initDecoder is only called from the constructors, where the reader is still null, so the
		// else branch is the one taken.
		if(multiFormatReader != null)
		{
			multiFormatReader.reset();
		}
		else
		{
			multiFormatReader = new MultiFormatReader();
			hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

			decodeFormats = EnumSet.noneOf(BarcodeFormat.class);

			// A null, empty or literal "null" string falls back to the default set below.
			if(decodeFormat != null && !decodeFormat.isEmpty()
			        && !decodeFormat.equals("null"))
			{
				// Names are split on commas without trimming, so "QR_CODE, EAN_13" passes "
				// EAN_13" with its leading space.
				String[] formats = decodeFormat.split(",");
				decodeFormatManager = new DecodeFormatManager(formats);
				decodeFormats.addAll(decodeFormatManager.getALL_FORMATS());
			}
			else
			{
				decodeFormats.addAll(EnumSet.of(BarcodeFormat.UPC_A,
				        BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
				        BarcodeFormat.EAN_8, BarcodeFormat.RSS_14,
				        BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
				        BarcodeFormat.CODE_128, BarcodeFormat.ITF,

				        // 二维码
				        BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
				        BarcodeFormat.PDF_417));
			}
			for(BarcodeFormat format : decodeFormats)
			{
				Log.e("formatStandard", "format : " + format);
			}

			if(resultPointCallback != null)
			{
				hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
				        resultPointCallback);
			}

			// POSSIBLE_FORMATS limits the reader to the chosen set. The hints are set once here
			// and reused by every decodeWithState call.
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
			multiFormatReader.setHints(hints);
		}
	}

	/**
	 * [功能描述]：将二维码/条形码解析成字符串
	 * 
	 * @param image
	 *            包含二维码/条形码图像的Bitmap
	 * @return DecodeResult 类中包含扫描解析出来的字符串，如果未识别出二维码/条形码，则返回null。
	 */
	public DecodeResult decode(Bitmap image)
	{
		return decode(new RGBLuminanceSource(image));
	}

	/**
	 * [功能描述]：将二维码/条形码解析成字符串
	 * 
	 * @param luminanceSource
	 *            包含二维码/条形码图像的LuminanceSource YUV化的图像数据
	 * @return DecodeResult 类中包含扫描解析出来的字符串，如果未识别出二维码/条形码，则返回null。
	 */
	public DecodeResult decode(LuminanceSource luminanceSource)
	{
		Result rawResult = null;
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
		        luminanceSource));
		try
		{
			// decodeWithState keeps the hints set in initDecoder instead of taking new ones per
			// call.
			rawResult = multiFormatReader.decodeWithState(bitmap);
		}
		catch(Exception e)
		{
			// Any decode failure, including no code found, is swallowed, which leaves rawResult
			// null.
			e.printStackTrace();
		}
		finally
		{
			// Resetting in finally clears the reader's state after both hits and misses, ready for
			// the next frame.
			multiFormatReader.reset();
		}
		if(rawResult != null)
		{
			// Result points are not copied over, so getResultPoints on this result returns null.
			decodeResult = new DecodeResult(rawResult.getText(),
			        rawResult.getBarcodeFormat(), null);
			return decodeResult;
		}
		else
		{
			return null;
		}
	}

}
