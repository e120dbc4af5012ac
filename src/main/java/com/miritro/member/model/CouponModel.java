/*
 * Data holder for one coupon kind; only id, type, amount and discount can be set through this
 * class, and the other fields are exposed read-only.
 */
package com.miritro.member.model;

/**
 * A kind of coupon a merchant issues: type "d" voucher, "z" discount, "t" trial.
 */
public class CouponModel {
	private int id;
	private String type;
	private double amount;
	/**
	 * A double here, while Card keeps its discount as a string.
	 */
	private double discount;
	private String item;
	private int count;
	private String startDate;
	private String endDate;
	private String expireType;
	private int availableDays;
	private String howMuch;
	/**
	 * These flags are strings rather than booleans, so callers compare text values.
	 */
	private String giveAble;
	private String shareAble;
	private String stackable;
	/**
	 * Stays null unless filled from outside this class, as it has no setter.
	 */
	private Merchant makeMerchant;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public String getItem() {
		return item;
	}

	public int getCount() {
		return count;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getExpireType() {
		return expireType;
	}

	public int getAvailableDays() {
		return availableDays;
	}

	public String getHowMuch() {
		return howMuch;
	}

	public String getGiveAble() {
		return giveAble;
	}

	public String getShareAble() {
		return shareAble;
	}

	public String getStackable() {
		return stackable;
	}

	public Merchant getMakeMerchant() {
		return makeMerchant;
	}
}
