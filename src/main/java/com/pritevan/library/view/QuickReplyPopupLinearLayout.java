/*
 * A LinearLayout that hands each size change to one optional listener after its own size handling
 * has run. This lets code outside the view react whenever the layout is resized.
 */
package com.pritevan.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pritevan.library.util.LibraryLog;

public class QuickReplyPopupLinearLayout extends LinearLayout {

    private QuickReplyOnSizeChangedListener quickReplyOnSizeChangedListener;

    /**
     * Private and false here, so the verbose log line is skipped.
     */
    private static boolean LOCAL_LOGV = false;

    @SuppressWarnings("unused")
    public QuickReplyPopupLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (LOCAL_LOGV)
            LibraryLog.v("com.pritevan.library", "QuickReplyOnSizeChangedListener", "onSizeChangedCalled - quickReplyOnSizeChangedListener is null=" + (quickReplyOnSizeChangedListener == null));
        // With no listener set, a resize only goes through LinearLayout's own handling.
        if (quickReplyOnSizeChangedListener != null) {
            quickReplyOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public QuickReplyOnSizeChangedListener getQuickReplyOnSizeChangedListener() {
        return quickReplyOnSizeChangedListener;
    }

    /**
     * Only one listener is held: a new one replaces the old, and null turns forwarding off.
     */
    public void setQuickReplyOnSizeChangedListener(QuickReplyOnSizeChangedListener quickReplyOnSizeChangedListener) {
        this.quickReplyOnSizeChangedListener = quickReplyOnSizeChangedListener;
    }

    public interface QuickReplyOnSizeChangedListener {
        /**
         * Use this for capturing when the size of the Linear Layout has changed.
         */
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
