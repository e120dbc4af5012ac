/*
 * Forwards each candidate result point that ZXing reports during decoding to the TransparentView
 * given at construction, through its addPossibleResultPoint.
 */
package com.brarovik.barcode.scanner;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public class ViewfinderResultPointCallback implements ResultPointCallback {
	  private TransparentView viewfinderView;

	  ViewfinderResultPointCallback(TransparentView viewfinderView) {
	    this.viewfinderView = viewfinderView;
	  }

	  public void foundPossibleResultPoint(ResultPoint point) {
	    viewfinderView.addPossibleResultPoint(point);
	  }

	}
