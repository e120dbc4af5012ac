/*
 * Plain data holder for one consumption entry with a getter and setter per field; amounts are
 * doubles, while the date, the time, the numbers and the types are strings.
 */
package com.miritro.member.model;

/**
 * One consumption record of a card.
 */
public class ConsumeRecord {
	/**
	 * Date and time are kept as two separate strings.
	 */
	private String date;
	private String time;
	private String cardNo;
	/**
	 * Card, transaction and receipt numbers are strings, so any leading zeros are kept.
	 */
	private String transNo;
	private String receiptNo;
	private String transType;
	private String payMethod;
	private double transAmt;
	private double finalAmt;
	private double balance;
	/**
	 * Null until setMerchant is called, unlike RechargeRecord, which starts with an empty
	 * Merchant.
	 */
	private Merchant merchant;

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

	public String getTransNo() {
		return transNo;
	}

	public void setTransNo(String transNo) {
		this.transNo = transNo;
	}

	public String getReceiptNo() {
		return receiptNo;
	}

	public void setReceiptNo(String receiptNo) {
		this.receiptNo = receiptNo;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	public String getPayMethod() {
		return payMethod;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}

	public double getTransAmt() {
		return transAmt;
	}

	public void setTransAmt(double transAmt) {
		this.transAmt = transAmt;
	}

	public double getFinalAmt() {
		return finalAmt;
	}

	public void setFinalAmt(double finalAmt) {
		this.finalAmt = finalAmt;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public Merchant getMerchant() {
		return merchant;
	}

	public void setMerchant(Merchant merchant) {
		this.merchant = merchant;
	}
}
