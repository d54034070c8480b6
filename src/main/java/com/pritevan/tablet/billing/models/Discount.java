package com.pritevan.tablet.billing.models;

/**
 * The discount on the billing account; times are in seconds, end 0 means no end.
 */
public class Discount {
    private long start;
    private long end;
    private String customer;
    private Coupon coupon;

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }
}
