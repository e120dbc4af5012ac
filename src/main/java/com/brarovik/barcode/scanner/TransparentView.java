/*
 * Draws the scan overlay: onDraw recomputes a centred square from the current size on each pass,
 * dims everything outside it, paints queued candidate points, then outlines the square. Points may
 * be added off the UI thread, so adding and drawing both lock the list and adding uses
 * postInvalidate.
 */
package com.brarovik.barcode.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 取景框：视图中间的方框，框外半透明遮罩；解码时找到的可能码点画成黄点，画过即清除。
 */
public class TransparentView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();

	public TransparentView(Context context) {
		super(context);
	}

	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (possibleResultPoints) {
			possibleResultPoints.add(point);
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// The side is three quarters of the shorter side; a 1080x1920 view gives side 810 and a
		// frame from (135,555) to (945,1365).
		int side = Math.min(width, height) * 3 / 4;
		Rect frame = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2,
				(height + side) / 2);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x60000000);
		// These four bands, above, left, right and below, cover everything but the square.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		paint.setColor(Color.YELLOW);
		synchronized (possibleResultPoints) {
			for (ResultPoint point : possibleResultPoints) {
				// Points are drawn at their own coordinates with no scaling to the view.
				canvas.drawCircle(point.getX(), point.getY(), 6, paint);
			}
			possibleResultPoints.clear();
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(Color.GREEN);
		canvas.drawRect(frame, paint);
	}
}
