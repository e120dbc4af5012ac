package com.miritro.member.model;

/**
 * A member; only the phone is sent.
 */
public class Users {
	private String phone;

	/**
	 * Null until something fills the field; this class never assigns it.
	 */
	public String getPhone() {
		return phone;
	}
}
