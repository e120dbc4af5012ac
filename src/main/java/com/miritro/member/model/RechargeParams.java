package com.miritro.member.model;

/**
 * One recharge option of a card, as the card's rechargeparm reply lists it.
 */
public class RechargeParams {
	/**
	 * CardRecharge adds the template; the fields are private, so subclasses use the getters.
	 */
	private int id;
	private double rechargeAmount;
	private double giveAmount;
	private double discount;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * rechargeAmount is the only amount without a setter.
	 */
	public double getRechargeAmount() {
		return rechargeAmount;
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
}
