/*
 * Builds the URL for a pro-feature modal from a string resource, formatting in the feature type,
 * source and campaign. A debug preference switches to the dev URL template and also shows a short
 * toast with the resulting URL.
 */
package com.pritevan.tablet.billing.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.data.ProFeatureList;

public class FeatureHelper {
    public static String getModalUrl(Context context, ProFeatureList.ProFeature proFeature, String source, String campaign)
    {
        int proProdFeatureUrl = R.string.proProdFeatureUrl;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so the production template is used unless the preference has been
        // set.
        boolean showDevPro = sharedPreferences.getBoolean("pref_key_show_dev_pro_modal", false);
        String s = context.getString(showDevPro ? R.string.proDevFeatureUrl : proProdFeatureUrl, proFeature.mType, source, campaign);

        if (showDevPro)
        {
            Toast.makeText(context, context.getString(R.string.show_dev_message, s), Toast.LENGTH_SHORT).show();

        }

        return s;
    }
}
