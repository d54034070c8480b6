/*
 * A non-selectable preference that shows a banner layout whose title is filled from an HTML string
 * resource, with a tappable span that opens the email sync page.
 */
package com.pritevan.tablet.settings.ui;

import android.content.Context;
import android.preference.Preference;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.CommonWebViewFragment;
import com.pritevan.tablet.common.util.Util;

public class EmailSyncInfoPreference extends Preference {

    public EmailSyncInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectable(false);
        setLayoutResource(R.layout.preference_email_sync_banner);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView titleTextView = (TextView) view.findViewById(R.id.title);

        String helpString = getContext().getString(R.string.email_sync_pref_description);

        // If the description resource is empty, nothing is added and the title keeps its layout
        // text.
        if (!TextUtils.isEmpty(helpString)) {
            // The HTML is parsed first; the single span in the array opens the email sync URL
            // through CommonWebViewFragment.showUrl when tapped.
            Util.addClickableSpanToUnderlinedArea(titleTextView, Html.fromHtml(helpString), new ClickableSpan[]{new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    CommonWebViewFragment.showUrl(getContext(), getContext().getString(R.string.email_sync_url));
                }
            }});
        }
    }
}
