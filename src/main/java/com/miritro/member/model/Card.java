package com.miritro.member.model;

/**
 * A member's stored-value card; the JSON fields are filled by name, merchant, cardTemplate and
 * member are set by the callers.
 */
public class Card {
	/**
	 * Filled by field name, so renaming a field breaks the mapping for it.
	 */
	private String cardNo;
	private double balance;
	private String expire;
	/** The local database keeps no discount: a card read from it has none ("0"). */
	private String discount = "0";
	private String type;
	private String createAt;
	/**
	 * Null until a caller sets them.
	 */
	private Merchant merchant;
	private CardTemplate cardTemplate;
	private Users member;

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public String getExpire() {
		return expire;
	}

	public void setExpire(String expire) {
		this.expire = expire;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * No setter: createAt only comes from the JSON.
	 */
	public String getCreateAt() {
		return createAt;
	}

	public Merchant getMerchant() {
		return merchant;
	}

	public void setMerchant(Merchant merchant) {
		this.merchant = merchant;
	}

	public CardTemplate getCardTemplate() {
		return cardTemplate;
	}

	public void setCardTemplate(CardTemplate cardTemplate) {
		this.cardTemplate = cardTemplate;
	}

	public Users getMember() {
		return member;
	}

	public void setMember(Users member) {
		this.member = member;
	}
}
