package com.miritro.member.model;

import java.util.List;

/**
 * A coupon the member holds, with the merchants where it can be used.
 */
public class Coupon {
	/**
	 * Only getters: nothing in this class changes a coupon after it is filled.
	 */
	private String code;
	private String endDate;
	private CouponModel couponModel;
	private List<Merchant> chgOffMerchList;

	public String getCode() {
		return code;
	}

	public String getEndDate() {
		return endDate;
	}

	public CouponModel getCouponModel() {
		return couponModel;
	}

	public List<Merchant> getChgOffMerchList() {
		return chgOffMerchList;
	}
}
