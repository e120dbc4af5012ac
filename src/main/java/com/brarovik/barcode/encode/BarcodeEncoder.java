/*
 * Renders a string as a QR code Bitmap. QRCodeWriter encodes it with a UTF-8 character set hint,
 * and each cell of the returned BitMatrix is copied into an opaque black or white ARGB pixel.
 */
package com.brarovik.barcode.encode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * [功能描述]：二维码生成类 函数使用：调用BarcodeEncoder.createBitmapByInfo（）函数来生成二维码
 */
public class BarcodeEncoder
{
	private static final int QR_WIDTH  = 200;
	private static final int QR_HEIGHT = 200;

	/**
	 * [功能描述]：生成二维码图像
	 * 
	 * @param barcodeInfo
	 *            所需要生成的二维码的字符串
	 */
	public Bitmap createBitmapByInfo(String barcodeInfo)
	{
		// The -1, -1 pair selects the 200x200 default size.
		return createBitmapByInfo(barcodeInfo, -1, -1);
	}

	public Bitmap createBitmapByInfo(String barcodeInfo, int width, int height)
	{
		Bitmap bitmap = null;
		// A null or empty string skips encoding, and the method returns a null bitmap.
		if(barcodeInfo != null && !"".equals(barcodeInfo)
		        && barcodeInfo.length() >= 1)
		{
			QRCodeWriter writer = new QRCodeWriter();
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			try
			{
				// The default applies only when both sizes are negative.
				if(height < 0 && width < 0)
				{
					width = QR_WIDTH;
					height = QR_HEIGHT;
				}

				BitMatrix matrix = writer.encode(barcodeInfo,
				        BarcodeFormat.QR_CODE, width, height, hints);
				// The writer returns a larger matrix when the code needs more than the requested size.
				width = matrix.getWidth();
				height = matrix.getHeight();
				// Pixels are stored row by row at y * width + x. For a 200-wide matrix, cell (3,
				// 2) lands at index 403.
				int[] pixels = new int[width * height];
				final int WHITE = 0xFFFFFFFF;
				final int BLACK = 0xFF000000;
				for(int y = 0; y < height; y++)
				{
					for(int x = 0; x < width; x++)
					{
						if(matrix.get(x, y))
						{
							pixels[y * width + x] = BLACK;
						}
						else
						{
							pixels[y * width + x] = WHITE;
						}
					}
				}
				bitmap = Bitmap.createBitmap(width, height,
				        Bitmap.Config.ARGB_8888);
				// The stride equals width because the array holds rows with no padding.
				bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			}
			catch(WriterException e)
			{
				// An encoding failure is only printed, so the caller gets null.
				e.printStackTrace();
			}
		}
		return bitmap;
	}
}
