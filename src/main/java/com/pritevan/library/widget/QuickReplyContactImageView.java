/*
 * Concrete subclass of the abstract base that only forwards the layout-inflation constructor
 * arguments.
 */
package com.pritevan.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public class QuickReplyContactImageView extends LibraryContactImageView
{
    public QuickReplyContactImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
