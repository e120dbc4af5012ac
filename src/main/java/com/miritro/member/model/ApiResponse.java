package com.miritro.member.model;

/**
 * The server's reply {errNO, errMsg, data}; errNO 0 is a success.
 */
public class ApiResponse<T> {
	private int errNO;
	private String errMsg;
	private T data;

	/**
	 * Any non-zero errNO is a failure, whatever data holds.
	 */
	public boolean isSuccess() {
		return errNO == 0;
	}

	public int getErrNO() {
		return errNO;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public T getData() {
		return data;
	}
}
