/*
 * Holds one decoded text, set once at construction and only readable afterwards.
 */
package com.brarovik.barcode.scanner;

/**
 * 扫描结果：ScannerRelativeLayout识别出的条形码/二维码文本，交给IScanEvent。
 */
public class ScannerResult {
	private final String result;

	public ScannerResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
}
