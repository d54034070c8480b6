/*
 * Image view base class that wraps every bitmap passed to setImageBitmap in a
 * RoundedAvatarDrawable before it is displayed.
 */
package com.pritevan.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class LibraryContactImageView extends ImageView
{

    public LibraryContactImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        // The bitmap is handed on through setImageDrawable rather than being set directly on the
        // view.
        setImageDrawable(new RoundedAvatarDrawable(bm));
    }
}
