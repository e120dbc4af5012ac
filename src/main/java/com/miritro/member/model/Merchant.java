/*
 * Merchant data holder; merchantNo, newLogo and the coupon model list have getters only, while id,
 * name and logo can also be set.
 */
package com.miritro.member.model;

import java.util.List;

/**
 * A merchant as the server sends it.
 */
public class Merchant {
	private int id;
	private String merchantNo;
	private String name;
	private String logo;
	private String newLogo;
	/**
	 * Null when never filled; no empty list is created.
	 */
	private List<CouponModel> couponModelList;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMerchantNo() {
		return merchantNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getNewLogo() {
		return newLogo;
	}

	public List<CouponModel> getCouponModelList() {
		return couponModelList;
	}
}
