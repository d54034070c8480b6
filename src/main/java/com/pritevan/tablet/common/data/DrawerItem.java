/*
 * Bundles what one list entry shows: an id, an int title, a text color, an optional count and
 * action list, and an icon drawn once through IconHelper. The three constructors chain, each
 * adding one field to the shorter one it calls.
 */
package com.pritevan.tablet.common.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.joanzapata.iconify.Icon;
import com.pritevan.tablet.common.icons.IconHelper;

import java.util.List;

public class DrawerItem {
    public int mDrawerItemId;
    public Drawable mDrawerItemIcon;
    public int mDrawerItemTitle;
    public List mDrawerItemActionList;
    public boolean mPremiumItem;
    public int mTextColor;
    /**
     * Stays 0 when the six-argument constructor is used; mDrawerItemActionList likewise stays null
     * unless the eight-argument one is used.
     */
    public int mDrawerItemCount;
    public Icon mIconifyIcon;

    public DrawerItem(Context context, int id, Icon icon, int textColor, int title, boolean premiumItem) {
        mDrawerItemId = id;
        mDrawerItemTitle = title;
        mPremiumItem = premiumItem;
        mTextColor = textColor;
        mIconifyIcon = icon;
        // The drawable is built here from mTextColor, so changing mTextColor afterwards does not
        // recolor mDrawerItemIcon.
        mDrawerItemIcon = IconHelper.getIcon(context, icon, mTextColor, 36);
    }

    public DrawerItem(Context context, int id, Icon icon, int textColor, int title, boolean premiumItem, int count) {
        this(context, id, icon, textColor, title, premiumItem);
        mDrawerItemCount = count;
    }

    public DrawerItem(Context context, int id, Icon icon, int textColor, int title, boolean premiumItem, int count, List actionList) {
        this(context, id, icon, textColor, title, premiumItem, count);
        mDrawerItemActionList = actionList;
    }
}
