package com.pritevan.tablet.settings.data;

/**
 * The phone's report of a finished ring-alert change, with the setting it now holds.
 */
public class PriorityRingerTransaction {
    private boolean success;
    private String client;
    private String transactionType;
    private PriorityRinger priorityRinger;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public PriorityRinger getPriorityRinger() {
        return priorityRinger;
    }

    public void setPriorityRinger(PriorityRinger priorityRinger) {
        this.priorityRinger = priorityRinger;
    }
}
