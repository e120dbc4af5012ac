/*
 * Callback base class; scanCompleted receives each finished scan's ScannerResult.
 */
package com.brarovik.barcode.scanner;

/**
 * [功能描述]：扫描接口回调函数接口，扫描完成，返回解析得到的条形码/二维码信息，供外部程序使用。
 */
public abstract class IScanEvent{
	public abstract void scanCompleted(ScannerResult result);
}
