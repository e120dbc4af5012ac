package com.miritro.member.model;

/**
 * A kind of coupon a merchant issues: type "d" voucher, "z" discount, "t" trial.
 */
public class CouponModel {
	private int id;
	private String type;
	private double amount;
	private double discount;
	private String item;
	private int count;
	private String startDate;
	private String endDate;
	private String expireType;
	private int availableDays;
	private String howMuch;
	private String giveAble;
	private String shareAble;
	private String stackable;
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

	public void setItem(String item) {
		this.item = item;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getExpireType() {
		return expireType;
	}

	public void setExpireType(String expireType) {
		this.expireType = expireType;
	}

	public int getAvailableDays() {
		return availableDays;
	}

	public void setAvailableDays(int availableDays) {
		this.availableDays = availableDays;
	}

	public String getHowMuch() {
		return howMuch;
	}

	public void setHowMuch(String howMuch) {
		this.howMuch = howMuch;
	}

	public String getGiveAble() {
		return giveAble;
	}

	public void setGiveAble(String giveAble) {
		this.giveAble = giveAble;
	}

	public String getShareAble() {
		return shareAble;
	}

	public void setShareAble(String shareAble) {
		this.shareAble = shareAble;
	}

	public String getStackable() {
		return stackable;
	}

	public void setStackable(String stackable) {
		this.stackable = stackable;
	}

	public Merchant getMakeMerchant() {
		return makeMerchant;
	}

	public void setMakeMerchant(Merchant makeMerchant) {
		this.makeMerchant = makeMerchant;
	}
}
