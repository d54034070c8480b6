package com.pritevan.tablet.common.events;

/**
 * Posted when the server refuses a send with SEND_LIMIT_ERROR; carries the month's count and limit.
 */
public class SendLimitReachedEvent {
    private int count;
    private int limit;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
