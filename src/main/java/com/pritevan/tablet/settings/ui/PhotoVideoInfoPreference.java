/*
 * A non-selectable preference that only swaps in the photos and videos banner layout; both
 * constructors apply the same two settings, for creation in code and from XML.
 */
package com.pritevan.tablet.settings.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pritevan.tablet.R;

public class PhotoVideoInfoPreference extends Preference {

    public PhotoVideoInfoPreference(Context context) {
        super(context);
        setSelectable(false);
        setLayoutResource(R.layout.preference_photos_videos_banner);
    }

    public PhotoVideoInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectable(false);
        setLayoutResource(R.layout.preference_photos_videos_banner);
    }
}
