/*
 * Has no fields; being Serializable lets it travel in an intent extra.
 */
package com.brarovik.util;

import java.io.Serializable;

/**
 * 可选参数：调用者通过ScannerActivity.DEFAULT_ARG传入，扫描结果返回时原样带回。
 */
public class TransferArg implements Serializable {
	private static final long serialVersionUID = 1L;
}
