package com.miritro.member.model;

import java.util.List;

/**
 * A coupon the member holds, with the merchants where it can be used.
 */
public class Coupon {
	private String code;
	private String endDate;
	private CouponModel couponModel;
	private List<Merchant> chgOffMerchList;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public CouponModel getCouponModel() {
		return couponModel;
	}

	public void setCouponModel(CouponModel couponModel) {
		this.couponModel = couponModel;
	}

	public List<Merchant> getChgOffMerchList() {
		return chgOffMerchList;
	}

	public void setChgOffMerchList(List<Merchant> chgOffMerchList) {
		this.chgOffMerchList = chgOffMerchList;
	}
}
