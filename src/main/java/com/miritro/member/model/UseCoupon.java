/*
 * Holds one coupon use as display data: a count, the coupon model's discount and type, the
 * charge-off merchant's name and new logo, a preformatted amount and a date. All fields have plain
 * getters and setters.
 */
package com.miritro.member.model;

public class UseCoupon {
    /**
     * count and couponModelDiscount are boxed Integers, so they read as null, not 0, until set.
     */
    private Integer count;
    private Integer couponModelDiscount;
    private String chargeOffMerchantNewLogo;
    /**
     * formatAmount and date are plain strings taken as given; this class neither parses nor
     * formats them.
     */
    private String formatAmount;
    private String couponModelType;
    private String chargeOffMerchantName;
    private String date;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getCouponModelDiscount() {
        return couponModelDiscount;
    }

    public void setCouponModelDiscount(Integer couponModelDiscount) {
        this.couponModelDiscount = couponModelDiscount;
    }

    public String getChargeOffMerchantNewLogo() {
        return chargeOffMerchantNewLogo;
    }

    public void setChargeOffMerchantNewLogo(String chargeOffMerchantNewLogo) {
        this.chargeOffMerchantNewLogo = chargeOffMerchantNewLogo;
    }

    public String getChargeOffMerchantName() {
        return chargeOffMerchantName;
    }

    public void setChargeOffMerchantName(String chargeOffMerchantName) {
        this.chargeOffMerchantName = chargeOffMerchantName;
    }

    public String getFormatAmount() {
        return formatAmount;
    }

    public void setFormatAmount(String formatAmount) {
        this.formatAmount = formatAmount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCouponModelType() {
        return couponModelType;
    }

    public void setCouponModelType(String couponModelType) {
        this.couponModelType = couponModelType;
    }
}
