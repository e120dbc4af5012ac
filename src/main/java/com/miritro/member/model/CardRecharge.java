package com.miritro.member.model;

/**
 * One recharge option of a card template; template is set by the caller.
 */
public class CardRecharge {
	private int id;
	private double rechargeAmount;
	private double giveAmount;
	private double discount;
	private CardTemplate template;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getRechargeAmount() {
		return rechargeAmount;
	}

	public void setRechargeAmount(double rechargeAmount) {
		this.rechargeAmount = rechargeAmount;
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

	public CardTemplate getTemplate() {
		return template;
	}

	public void setTemplate(CardTemplate template) {
		this.template = template;
	}
}
