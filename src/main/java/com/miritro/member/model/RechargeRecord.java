/*
 * Data holder for one recharge entry with a getter and setter per field; amounts are doubles, and
 * date and time are separate strings.
 */
package com.miritro.member.model;

/**
 * One recharge record of a card.
 */
public class RechargeRecord {
	private String date;
	private String time;
	private String cardNo;
	/**
	 * Stored apart from merchant, and setting one does not change the other.
	 */
	private int merchantId;
	/**
	 * rechargeType and payMethod are plain strings, and this class checks no values.
	 */
	private String rechargeType;
	private String payMethod;
	private double amount;
	private double giveAmount;
	/**
	 * A double of its own beside amount, giveAmount and finalAmt; no amount is computed here.
	 */
	private double discount;
	private double balance;
	private double finalAmt;
	/**
	 * Starts as an empty Merchant, so getMerchant returns non-null unless setMerchant(null) is
	 * called.
	 */
	private Merchant merchant = new Merchant();

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public int getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(int merchantId) {
		this.merchantId = merchantId;
	}

	public String getRechargeType() {
		return rechargeType;
	}

	public void setRechargeType(String rechargeType) {
		this.rechargeType = rechargeType;
	}

	public String getPayMethod() {
		return payMethod;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getGiveAmount() {
		return giveAmount;
	}

	public void setGiveAmount(double giveAmount) {
		this.giveAmount = giveAmount;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getFinalAmt() {
		return finalAmt;
	}

	public void setFinalAmt(double finalAmt) {
		this.finalAmt = finalAmt;
	}

	public Merchant getMerchant() {
		return merchant;
	}

	public void setMerchant(Merchant merchant) {
		this.merchant = merchant;
	}
}
