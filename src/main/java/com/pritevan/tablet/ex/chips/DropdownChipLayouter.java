package com.pritevan.tablet.ex.chips;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.util.CircleTransform;
import com.pritevan.tablet.common.util.PicassoHelper;

/**
 * Draws recipient rows for the chip popups: name, number, number type and the round contact
 * photo.
 */
public class DropdownChipLayouter {

    public enum AdapterType {
        SINGLE_RECIPIENT
    }

    private final LayoutInflater mInflater;

    public DropdownChipLayouter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    public int getAlternateItemLayoutResId() {
        return R.layout.chips_alternate_item;
    }

    public View bindView(View convertView, ViewGroup parent, RecipientEntry entry, int position,
                         AdapterType type, String constraint) {
        View view = convertView != null ? convertView
                : mInflater.inflate(getAlternateItemLayoutResId(), parent, false);

        ((TextView) view.findViewById(android.R.id.title)).setText(entry.getDisplayName());
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry.getDestination());
        ((TextView) view.findViewById(android.R.id.text2)).setText(entry.getDestinationLabel());
        PicassoHelper.getInstance().getContactImageRequestCreator(entry.getDestination(), entry.getLookupKey())
                .transform(new CircleTransform())
                .placeholder(R.drawable.mt_placeholder)
                .into((ImageView) view.findViewById(android.R.id.icon));

        return view;
    }
}
