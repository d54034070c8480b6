/*
 * Wraps one RecipientEntry as a single-row adapter; each row is inflated and bound by the supplied
 * DropdownChipLayouter using the SINGLE_RECIPIENT adapter type.
 */
package com.pritevan.tablet.ex.chips;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

class SingleRecipientArrayAdapter extends ArrayAdapter {
    private final DropdownChipLayouter mDropdownChipLayouter;

    public SingleRecipientArrayAdapter(Context context, RecipientEntry entry,
                                       DropdownChipLayouter dropdownChipLayouter) {
        // The layouter must be non-null, because its alternate layout id is read before the field
        // is assigned. The entry is wrapped in a one-element array, so the count is always one.
        super(context, dropdownChipLayouter.getAlternateItemLayoutResId(),
                new RecipientEntry[]{entry});

        mDropdownChipLayouter = dropdownChipLayouter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mDropdownChipLayouter.bindView(convertView, parent,
                (RecipientEntry)getItem(position), position,
                DropdownChipLayouter.AdapterType.SINGLE_RECIPIENT, null);
    }
}
