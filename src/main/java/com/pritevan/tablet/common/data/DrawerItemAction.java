/*
 * Pairs a click listener with an icon that IconHelper renders once, at construction, in the given
 * color and size 36.
 */
package com.pritevan.tablet.common.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.joanzapata.iconify.Icon;
import com.pritevan.tablet.common.icons.IconHelper;

public class DrawerItemAction {
    public Drawable mIcon;
    public View.OnClickListener mActionClickListener;

    public DrawerItemAction(Context context, Icon icon, int color, View.OnClickListener listener) {
        mIcon = IconHelper.getIcon(context, icon, color, 36);
        mActionClickListener = listener;
    }
}
