package com.miritro.member.model;

/**
 * One recharge option of a card template; template is set by the caller.
 */
public class CardRecharge extends RechargeParams {
	/**
	 * Null until set; the other fields come from the parent class.
	 */
	private CardTemplate template;

	public CardTemplate getTemplate() {
		return template;
	}

	public void setTemplate(CardTemplate template) {
		this.template = template;
	}
}
