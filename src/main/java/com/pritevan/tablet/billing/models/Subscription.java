package com.pritevan.tablet.billing.models;

/**
 * The plan subscription of the billing account; times are in seconds.
 */
public class Subscription {
    private String id;
    private long canceledAt;
    private boolean cancelAtPeriodEnd;
    private String status;
    private long start;
    private long currentPeriodStart;
    private long currentPeriodEnd;
    private int quantity;
    private String customer;
    private Plan plan;

    public void setCustormer(String customer) {
        this.customer = customer;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCanceledAt() {
        return canceledAt;
    }

    public void setCanceledAt(long canceledAt) {
        this.canceledAt = canceledAt;
    }

    public void setCancelAtPeriodEnd(boolean cancelAtPeriodEnd) {
        this.cancelAtPeriodEnd = cancelAtPeriodEnd;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setCurrentPeriodStart(long currentPeriodStart) {
        this.currentPeriodStart = currentPeriodStart;
    }

    public long getCurrentPeriodEnd() {
        return currentPeriodEnd;
    }

    public void setCurrentPeriodEnd(long currentPeriodEnd) {
        this.currentPeriodEnd = currentPeriodEnd;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }
}
