/*
 * A ViewPager base that pages through a list of quick-reply message items and keeps currentPage
 * pointing at the active one. The list is created lazily as a synchronized list. currentPage
 * follows both setCurrentItem and onPageSelected; onPageSelected reaches the pager once
 * setIndicator registers it as the indicator's page-change listener. Each touch goes to a
 * GestureDetector before normal paging, so setGestureListener has to run before the first touch.
 * Keyboard flags, height limits and resize listeners are static, so every pager instance shares
 * them.
 */
package com.pritevan.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.pritevan.library.data.IQuickReplyMessageItem;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract public class AbstractQuickReplyPopupPager extends ViewPager implements
        ViewPager.OnPageChangeListener {
    public static final int STATUS_MESSAGES_REMAINING = 0;
    public static final int STATUS_NO_MESSAGES_REMAINING = 1;
    public static final int STATUS_REMOVING_MESSAGE = 2;
    /**
     * Static, so a keyboard state set through one pager applies to all pagers.
     */
    private static boolean mSoftKeyboardOpen = false;
    private static boolean mSoftKeyboardClosed = false;
    /**
     * Both heights start at 0, so until something sets them the keyboard cap in
     * notifyQuickReplyMessageViewResizeListeners does not apply (0 is not greater than 0).
     */
    private static float mKeyboardOpenHeight = 0;
    private static int mMaxMessageViewHeight = 0;
    private CirclePageIndicator mPagerIndicator;
    private List messages;
    private Map messageMap;
    private int currentPage;
    private GestureDetector mGestureDetector;
    private AbstractQuickReplyPopupPager.MessageCountChanged messageCountChanged;

    /**
     * Shared by all pagers; each listener added here is called on every notify.
     */
    private static List quickReplyMessageViewResizeListenerList = new ArrayList(3);

    private Context mContext;

    protected AbstractQuickReplyPopupPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public static void setSoftKeyboardOpen(boolean softKeyboardOpen) {
        mSoftKeyboardOpen = softKeyboardOpen;
    }

    public static void setSoftKeyboardClosed(boolean softKeyboardClosed) {
        mSoftKeyboardClosed = softKeyboardClosed;
    }

    public static void addQuickReplyMessageViewResizeListener(QuickReplyMessageViewResizeListener quickReplyMessageViewResizeListener) {
        // add the listener
        quickReplyMessageViewResizeListenerList.add(quickReplyMessageViewResizeListener);
    }

    /**
     * Notify all of the resize listeners that the message view should be resized.
     */
    public static void notifyQuickReplyMessageViewResizeListeners(int messageViewHeight) {
        // if the soft keyboard is open and the max message view height is greater
        // than the keyboard open height
        if (mSoftKeyboardOpen && mMaxMessageViewHeight > mKeyboardOpenHeight) {
            // change height to keyboard open height
            messageViewHeight = (int) mKeyboardOpenHeight;
        }

        // notify listeners of resize
        for (QuickReplyMessageViewResizeListener listener : (List<QuickReplyMessageViewResizeListener>) quickReplyMessageViewResizeListenerList) {
            // The argument is replaced only when the keyboard is open and the stored max height
            // exceeds the keyboard-open height. For example, with a max of 900, a keyboard height
            // of 600 and an argument of 850, every listener gets 600. Otherwise the argument
            // passes through unchanged.
            listener.resizeMessageView(messageViewHeight);
        }
    }

    /**
     * Created on first access, so callers never get null; this map is a plain HashMap, unlike the
     * synchronized message list.
     */
    public Map<Long, Integer> getMessageMap() {
        if (messageMap == null) {
            messageMap = new HashMap<Long, Integer>();
        }
        return messageMap;
    }

    public int getPageCount() {
        return getMessages().size();
    }

    public void setGestureListener(GestureDetector.SimpleOnGestureListener gestureListener) {
        mGestureDetector = new GestureDetector(mContext, gestureListener);
    }

    abstract protected String getAppTag();

    /**
     * Returns the item at currentPage only while that index is inside the list: with 3 messages,
     * page 2 gives the third item and page 3 gives null.
     */
    public synchronized IQuickReplyMessageItem getActiveMessage() {
        if (getMessages().size() - 1 >= currentPage) {
            return getMessages().get(currentPage);
        }

        return null;
    }

    public synchronized int getActiveMessageNum() {
        return currentPage;
    }

    public void setOnMessageCountChanged(AbstractQuickReplyPopupPager.MessageCountChanged mc) {
        messageCountChanged = mc;
    }

    /**
     * Keeps currentPage in step with a programmatic page change, so getActiveMessage reflects it
     * at once.
     */
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        this.currentPage = item;
        getActiveMessage();
    }

    public void onPageScrollStateChanged(int arg0) {
    }

    public void onPageScrolled(int position, float arg1, int arg2) {
        super.onPageScrolled(position, arg1, arg2);
    }

    /**
     * Reached through the indicator registered in setIndicator, keeping the active message in step
     * with swipes.
     */
    public void onPageSelected(int position) {

        currentPage = position;
    }

    /**
     * Installs a new empty synchronized list; callers still holding the old list reference keep
     * seeing the old contents.
     */
    public void resetMessages() {
        this.messages = Collections.synchronizedList(new ArrayList<IQuickReplyMessageItem>());
    }

    public List<IQuickReplyMessageItem> getMessages() {
        if (this.messages == null) {
            resetMessages();
        }

        return this.messages;
    }

    /**
     * The detector sees each event first and the ViewPager then handles it as usual, so gestures
     * are observed without blocking paging; mGestureDetector must already be set.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }


    public interface QuickReplyMessageViewResizeListener {
        public void resizeMessageView(int messageViewHeight);
    }

    public interface MessageCountChanged {
    }

    /**
     * A null indicator is ignored and any earlier indicator stays in place.
     */
    public void setIndicator(CirclePageIndicator pagerIndicator) {
        if (pagerIndicator != null) {
            mPagerIndicator = pagerIndicator;
            mPagerIndicator.setOnPageChangeListener(this);
        }
    }
}
