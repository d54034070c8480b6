/*
 * Spinner adapter backed by its own CharSequence array instead of the ArrayAdapter's list. The
 * superclass is built empty, and getCount, getItem and getPosition read mItems instead. Both the
 * closed view and the drop-down views use the platform simple_spinner_item TextView layout.
 */
package com.pritevan.tablet.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pritevan.tablet.R;

public class SpinnerArrayAdapter extends ArrayAdapter<CharSequence> {

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    private CharSequence[] mItems;

    public SpinnerArrayAdapter(Context context, CharSequence[] items) {
        // The layout passed here is never used, because getView and getDropDownView inflate their
        // own.
        super(context, R.layout.spinner_item);

        mContext = context;

        mLayoutInflater = LayoutInflater.from(context);

        mItems = items;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        if (convertView == null) {
            view = mLayoutInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        } else {
            view = convertView;
        }

        ((TextView) view).setText(mItems[position]);


        return (TextView) view;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mLayoutInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        } else {
            view = convertView;
        }

        ((TextView) view).setText(mItems[position]);


        return (TextView) view;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public int getPosition(CharSequence item) {
        // Null fails the instanceof test and returns 0. An item not in the array also returns 0,
        // the same as the first item: with items {"A","B"}, getPosition("C") is 0.
        if (item instanceof CharSequence) {
            for (int i = 0; i < mItems.length; i++) {
                if (item.equals(mItems[i])) {
                    return i;
                }
            }
            return 0;
        }
        return 0;
    }

    @Override
    public CharSequence getItem(int position) {
        return mItems[position];
    }
}
