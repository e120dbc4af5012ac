package com.brarovik.barcode.decode;

import com.google.zxing.BarcodeFormat;

/**
 * 扫描结果类, 类中包含扫描得到的结果(二维码中的字符串) 函数使用： 1.调用getText()，得到条形码解析出来的值。
 * 需要注意的是：返回的结果可能为null
 */
public final class DecodeResult
{
	/**
	 * Immutable except for resultPoints, which is set only in the constructor and has no setter.
	 */
	private final String              text;       // 条形码解析出来的文本值
	private final BarcodeFormat       format;     // 条形码的格式
	private ResultPoint[]             resultPoints; // 解析条形码的时候，返回的原始有用码点

	/**
	 * Key strings for passing the decoded text, its format and a bitmap through an Intent or
	 * Bundle.
	 */
	public static final String RESULT        = "com.brarovik.barcode.decode.DecodeResult.SCAN_RESULT";
	public static final String RESULT_FORMAT = "com.brarovik.barcode.decode.DecodeResult.SCAN_RESULT_FORMAT";
	public static final String BARCODE_BITMAP = "com.brarovik.barcode.decode.DecodeResult.BARCODE_BITMAP";

	public DecodeResult(String text, BarcodeFormat format,
	                            ResultPoint[] resultPoints)
	{
		this.format = format;
		this.text = text;
		this.resultPoints = resultPoints;
	}

	/**
	 * [功能描述]：获取条形码/二维码的格式
	 *
	 * @return 条形码/二维码的格式
	 */
	public BarcodeFormat getBarcodeFormat()
	{
		return format;
	}

	/**
	 * @return an array of ResultPoints storing the points in the image where a
	 *         decoding happened, or null if no points are available
	 */
	public ResultPoint[] getResultPoints()
	{
		// Returns the caller's array itself, so changes to it show through this object.
		return resultPoints;
	}

	public String getText()
	{
		return text;
	}
}
