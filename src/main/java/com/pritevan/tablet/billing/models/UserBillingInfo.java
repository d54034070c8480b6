package com.pritevan.tablet.billing.models;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The user's billing account (/userbilling user_billing_info).
 */
public class UserBillingInfo {
    private String id;
    private BigDecimal accountBalance;
    private boolean delinquent;
    private String email;
    private long created;
    private String description;
    private String defaultCard;
    private boolean liveMode;
    private Subscription subscription;
    private List<PaymentMethod> paymentMethods;
    private Map<String, String> metadata;
    private Discount discount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAccountBalance(BigDecimal accountBalance) {
        this.accountBalance = accountBalance;
    }

    public void setDelinquent(boolean delinquent) {
        this.delinquent = delinquent;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultCard() {
        return defaultCard;
    }

    public void setDefaultCard(String defaultCard) {
        this.defaultCard = defaultCard;
    }

    public void setLiveMode(boolean liveMode) {
        this.liveMode = liveMode;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public Discount getDiscount() {
        return discount;
    }

    public void setDiscount(Discount discount) {
        this.discount = discount;
    }
}
