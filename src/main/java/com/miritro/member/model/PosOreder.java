/*
 * Carries one order's figures for display: merchant name and logo, order total, coupon count and
 * amount, card number and balance, a preformatted amount and the transaction amount. It has plain
 * getters and setters and no logic.
 */
package com.miritro.member.model;

public class PosOreder {
    private String merchnantName;
    /**
     * The amounts here are boxed Doubles and may be null; transAmt is a primitive that defaults to
     * 0.0.
     */
    private Double orderTotalAmt;
    /**
     * The coupon count is stored as a string, not a number.
     */
    private String couponCount;
    private Double couponAmt;
    private String cardNo;
    private Double cardBalance;
    private String merchantLogo;
    /**
     * Stored as given; nothing in this class formats it from the numeric amounts or keeps it in
     * step with them.
     */
    private String formatAmount;
    private double transAmt;

    public String getMerchnantName() {
        return merchnantName;
    }

    public void setMerchnantName(String merchnantName) {
        this.merchnantName = merchnantName;
    }

    public Double getOrderTotalAmt() {
        return orderTotalAmt;
    }

    public void setOrderTotalAmt(Double orderTotalAmt) {
        this.orderTotalAmt = orderTotalAmt;
    }

    public String getCouponCount() {
        return couponCount;
    }

    public void setCouponCount(String couponCount) {
        this.couponCount = couponCount;
    }

    public Double getCouponAmt() {
        return couponAmt;
    }

    public void setCouponAmt(Double couponAmt) {
        this.couponAmt = couponAmt;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public Double getCardBalance() {
        return cardBalance;
    }

    public void setCardBalance(Double cardBalance) {
        this.cardBalance = cardBalance;
    }

    public String getMerchantLogo() {
        return merchantLogo;
    }

    public String getFormatAmount() {
        return formatAmount;
    }

    public void setFormatAmount(String formatAmount) {
        this.formatAmount = formatAmount;
    }

    public void setMerchantLogo(String merchantLogo) {
        this.merchantLogo = merchantLogo;
    }

    public double getTransAmt() {
        return transAmt;
    }

    public void setTransAmt(double transAmt) {
        this.transAmt = transAmt;
    }
}
