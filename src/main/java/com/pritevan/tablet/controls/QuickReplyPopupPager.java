package com.pritevan.tablet.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.pritevan.tablet.messenger.data.IncomingMessage;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Pager of the incoming messages shown by the quick reply popup, one page per message. It owns the
 * message list; every add or removal is reported to the MessageCountChanged listener, which must
 * refresh the adapter.
 */
public class QuickReplyPopupPager extends ViewPager {
    public static final int STATUS_MESSAGES_REMAINING = 0;
    public static final int STATUS_NO_MESSAGES_REMAINING = 1;

    private final ArrayList<IncomingMessage> messages = new ArrayList<IncomingMessage>();
    private int currentPage;
    private GestureDetector gestureDetector;
    private MessageCountChanged messageCountChanged;

    public interface MessageCountChanged {
        void onChange(int messagePosition, int messageCount);
    }

    public QuickReplyPopupPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMessageCountChanged(MessageCountChanged messageCountChanged) {
        this.messageCountChanged = messageCountChanged;
    }

    /**
     * The indicator listens to the pager and passes the selected page on to this pager.
     */
    public void setIndicator(CirclePageIndicator pagerIndicator) {
        pagerIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });
    }

    public void setGestureListener(GestureDetector.SimpleOnGestureListener gestureListener) {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    public ArrayList<IncomingMessage> getMessages() {
        return messages;
    }

    public int getPageCount() {
        return messages.size();
    }

    public IncomingMessage getMessage(int position) {
        return messages.get(position);
    }

    /**
     * Returns null when no message is left.
     */
    public synchronized IncomingMessage getActiveMessage() {
        return currentPage < messages.size() ? messages.get(currentPage) : null;
    }

    public synchronized int getActiveMessageNum() {
        return currentPage;
    }

    public synchronized void addMessage(IncomingMessage message) {
        messages.add(message);
        notifyMessageCountChanged();
    }

    public void showLast() {
        setCurrentItem(messages.size() - 1);
    }

    /**
     * Removes the message on screen and shows the next one (or the previous one when it was the
     * last). Returns STATUS_NO_MESSAGES_REMAINING when none is left.
     */
    public synchronized int removeActiveMessage() {
        if (currentPage < messages.size()) {
            messages.remove(currentPage);
        }
        if (messages.isEmpty()) {
            currentPage = 0;
            notifyMessageCountChanged();
            return STATUS_NO_MESSAGES_REMAINING;
        }

        if (currentPage >= messages.size()) {
            currentPage = messages.size() - 1;
        }
        notifyMessageCountChanged();
        setCurrentItem(currentPage);
        return STATUS_MESSAGES_REMAINING;
    }

    public synchronized void removeAllMessages() {
        messages.clear();
        currentPage = 0;
        notifyMessageCountChanged();
    }

    private void notifyMessageCountChanged() {
        messageCountChanged.onChange(currentPage, messages.size());
    }

    /**
     * Records the page here as well, so getActiveMessage follows programmatic moves and not only
     * swipes.
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        currentPage = item;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
