package com.pritevan.tablet.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of conversation headers in ThreadListFragment (thread_list's messengerContacts).
 */
public class ThreadListListView extends ListView {

    public ThreadListListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
