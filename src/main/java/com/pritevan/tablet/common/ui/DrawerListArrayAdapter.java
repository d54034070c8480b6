package com.pritevan.tablet.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.data.DrawerItem;
import com.pritevan.tablet.common.data.DrawerItemAction;
import com.pritevan.tablet.common.util.ThemeUtils;

import java.util.List;

/**
 * Builds navigation drawer rows from DrawerItem objects: icon, title, optional count badge,
 * premium marker and a row of tappable action icons. Each row keeps its child views in a
 * DrawerItemViewHolder stored as the view tag, so recycled rows skip the lookups. The row whose id
 * equals the active id passed to the constructor gets a solid color background, and the others get
 * a themed background resource.
 */
class DrawerListArrayAdapter extends ArrayAdapter<DrawerItem> {
	private int mResourceId = R.layout.navdrawer_item;

	private LayoutInflater mLayoutInflater;

	private int mInactiveDrawerBackground;
	private int mActiveDrawerBackgroundColor;
    private Context mContext;
    private int mActiveDrawerId;

	/**
	 * The active id is fixed for the adapter's lifetime; highlighting another row needs a new
	 * adapter.
	 */
	public DrawerListArrayAdapter(Context context, int activeDrawerItem, List items) {
		super(context, R.layout.navdrawer_item, items);

        mContext = context;
        mActiveDrawerId = activeDrawerItem;

		// Cache the LayoutInflate to avoid asking for a new one each time.
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// White for the DEFAULT color theme and black for any other.
		if (ThemeUtils.getColorTheme() == ThemeUtils.Theme.DEFAULT) {
			mActiveDrawerBackgroundColor = Color.WHITE;
		}
		else {
			mActiveDrawerBackgroundColor = Color.BLACK;
		}

		ThemeUtils.getColorTheme();

		// Resolves the drawerListItemBackground attribute in the MESSAGES screen theme to a
		// resource id, which is used for inactive rows.
		mInactiveDrawerBackground = ThemeUtils.getThemeResourceId(
                context, ThemeUtils.Screen.MESSAGES,
                R.attr.drawerListItemBackground);
	}

	/**
	 * Caches the child views of one row so getView can fill them without calling findViewById
	 * again.
	 */
	public class DrawerItemViewHolder {
		// The icon to be displayed
		public ImageView mIcon;

		// The title of the menu item
		public TextView mTitle;

		// The count of elements
		public TextView mCount;

        // The premium indicator
        public ImageView mPremiumIndicator;

        // List of actions
        public LinearLayout mActionList;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawerItemViewHolder drawerItemViewHolder;

		// A new row is inflated and its views are looked up once; a recycled row gets them back
		// from its tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(mResourceId, null);

			drawerItemViewHolder = new DrawerItemViewHolder();

			drawerItemViewHolder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
			drawerItemViewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
			drawerItemViewHolder.mCount = (TextView) convertView.findViewById(R.id.count);
            drawerItemViewHolder.mPremiumIndicator = (ImageView) convertView.findViewById(R.id.premiumIndicator);
            drawerItemViewHolder.mActionList = (LinearLayout) convertView.findViewById(R.id.drawerItemActionList);

			convertView.setTag(drawerItemViewHolder);
		}

		else {
			drawerItemViewHolder = (DrawerItemViewHolder) convertView.getTag();
		}

		DrawerItem drawerItem = this.getItem(position);

		drawerItemViewHolder.mIcon.setImageDrawable(drawerItem.mDrawerItemIcon);

		drawerItemViewHolder.mTitle.setText(drawerItem.mDrawerItemTitle);

		// The badge shows only for positive counts. A count of 0 hides it, but its text is still
		// set to "0".
		drawerItemViewHolder.mCount.setVisibility(
                (drawerItem.mDrawerItemCount > 0) ? View.VISIBLE : View.GONE);
		drawerItemViewHolder.mCount.setText("" + drawerItem.mDrawerItemCount);

        // Recycled rows still hold the previous item's action icons, so they are cleared before
        // this item's icons are added.
        drawerItemViewHolder.mActionList.removeAllViews();
        if ( (drawerItem.mDrawerItemActionList != null) &&
                (drawerItem.mDrawerItemActionList.size() > 0))
        {
            drawerItemViewHolder.mActionList.setVisibility(View.VISIBLE);
            for( DrawerItemAction drawerItemAction : (List<DrawerItemAction>) drawerItem.mDrawerItemActionList) {
                ImageView actionIcon = (ImageView) mLayoutInflater.inflate(R.layout.navdrawer_action_item, null);
                actionIcon.setImageDrawable(drawerItemAction.mIcon);
                actionIcon.setOnClickListener(drawerItemAction.mActionClickListener);
                drawerItemViewHolder.mActionList.addView(actionIcon);
            }
        }
        else {
            drawerItemViewHolder.mActionList.setVisibility(View.GONE);
        }

		// Both branches set the background because a recycled row may have been the active one.
		if (mActiveDrawerId == drawerItem.mDrawerItemId) {
			convertView.setBackgroundColor(mActiveDrawerBackgroundColor);
		}
		else {
			convertView.setBackgroundResource(mInactiveDrawerBackground);
		}

		drawerItemViewHolder.mPremiumIndicator.setVisibility(drawerItem.mPremiumItem ? View.VISIBLE : View.GONE);

		return convertView;
	}
}
