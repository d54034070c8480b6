/*
 * Holds a single int, retainedUnseencount, behind a plain getter and setter; it starts at 0.
 */
package com.pritevan.tablet.common.data;

public class TabsState {

    private int retainedUnseencount;

    public int getRetainedUnseencount() {
        return retainedUnseencount;
    }

    public void setRetainedUnseencount(int retainedUnseencount) {
        this.retainedUnseencount = retainedUnseencount;
    }
}
