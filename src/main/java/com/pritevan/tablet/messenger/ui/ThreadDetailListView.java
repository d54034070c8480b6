package com.pritevan.tablet.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of the messages of one conversation in ThreadDetailFragment (thread_detail's
 * messengerMessages).
 */
public class ThreadDetailListView extends ListView {

    public ThreadDetailListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
