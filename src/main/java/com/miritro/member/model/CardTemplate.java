/*
 * Holds one card template's settings as plain fields, each with a getter and setter; nothing here
 * checks, converts or derives values. Boxed Integer fields stay null until set, while id and the
 * double amounts default to 0 and 0.0, so an unset value shows as null only in the boxed fields.
 */
package com.miritro.member.model;

import java.util.List;

public class CardTemplate {
	private int id;
	private String merchantId;
	/**
	 * type and typeDescrip are stored independently; nothing here keeps the description matched to
	 * the code.
	 */
	private Integer type;
	private String typeDescrip;
	private String cardFace;
	/**
	 * cardFace and newCardFace are separate values, and this class does not derive either from the
	 * other.
	 */
	private String newCardFace;

	private Integer issueNum;
	private String usedCardNo;
	/**
	 * This flag, like useLimit, discountRestrict and rechargeable, is kept as a raw string and
	 * never parsed in this class.
	 */
	private String issueSecondaryCard;
	private Integer secondaryCardLimit;
	private double minRechargeAmt;
	private String useLimit;
	private double discount;
	private String discountRestrict;
	private Integer expireYears;

	private String rechargeable;
	/**
	 * The setter stores the given list reference and the getter returns it unchanged, so a change
	 * made through either is visible through the other.
	 */
	private List<CardRecharge> rechargeParms;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getTypeDescrip() {
		return typeDescrip;
	}

	public void setTypeDescrip(String typeDescrip) {
		this.typeDescrip = typeDescrip;
	}

	public String getCardFace() {
		return cardFace;
	}

	public void setCardFace(String cardFace) {
		this.cardFace = cardFace;
	}

	public String getNewCardFace() {
		return newCardFace;
	}

	public void setNewCardFace(String newCardFace) {
		this.newCardFace = newCardFace;
	}

	public Integer getIssueNum() {
		return issueNum;
	}

	public void setIssueNum(Integer issueNum) {
		this.issueNum = issueNum;
	}

	public String getUsedCardNo() {
		return usedCardNo;
	}

	public void setUsedCardNo(String usedCardNo) {
		this.usedCardNo = usedCardNo;
	}

	public String getIssueSecondaryCard() {
		return issueSecondaryCard;
	}

	public void setIssueSecondaryCard(String issueSecondaryCard) {
		this.issueSecondaryCard = issueSecondaryCard;
	}

	public Integer getSecondaryCardLimit() {
		return secondaryCardLimit;
	}

	public void setSecondaryCardLimit(Integer secondaryCardLimit) {
		this.secondaryCardLimit = secondaryCardLimit;
	}

	public double getMinRechargeAmt() {
		return minRechargeAmt;
	}

	public void setMinRechargeAmt(double minRechargeAmt) {
		this.minRechargeAmt = minRechargeAmt;
	}

	public String getUseLimit() {
		return useLimit;
	}

	public void setUseLimit(String useLimit) {
		this.useLimit = useLimit;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public String getDiscountRestrict() {
		return discountRestrict;
	}

	public void setDiscountRestrict(String discountRestrict) {
		this.discountRestrict = discountRestrict;
	}

	public Integer getExpireYears() {
		return expireYears;
	}

	public void setExpireYears(Integer expireYears) {
		this.expireYears = expireYears;
	}

	public String getRechargeable() {
		return rechargeable;
	}

	public void setRechargeable(String rechargeable) {
		this.rechargeable = rechargeable;
	}

	public List<CardRecharge> getRechargeParms() {
		return rechargeParms;
	}

	public void setRechargeParms(List<CardRecharge> rechargeParms) {
		this.rechargeParms = rechargeParms;
	}
}
