/*
 * Builds the web address of a pro feature page and starts the activity that shows such a page.
 * getModalUrl fills a string resource template with the feature type and the caller's details. A
 * stored preference picks the development or production template, and the development choice also
 * shows the URL in a toast. showProFeatureModal passes only the feature's ordinal to
 * ShowProFeatureActivity.
 */
package com.pritevan.library.features.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.pritevan.library.R;
import com.pritevan.library.web.ui.ShowProFeatureActivity;
import com.pritevan.tablet.common.data.ProFeatureList;

public class FeatureHelper {
    public static String getModalUrl(Context context, ProFeatureList.ProFeature protype, String contact_email, String androidId, String reg_email) {
        String url = null;

        int proProdFeatureUrl = R.string.proProdFeatureUrl;
        SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showDevModal = shared_prefs.getBoolean("pref_key_show_dev_pro_modal", false);

        // The four arguments fill the chosen template's placeholders in order: feature type,
        // contact email, Android ID and registered email.
        url = context.getString(showDevModal ? R.string.proDevFeatureUrl : proProdFeatureUrl, protype.mType, contact_email, androidId, reg_email);
        if (showDevModal) {
            Toast.makeText(context, context.getString(R.string.show_dev_message, url), Toast.LENGTH_SHORT) .show();
        }

        return url;
    }

    public static void showProFeatureModal(Context context, ProFeatureList.ProFeature pro, String contact_email) {
        Intent intent = new Intent(context, ShowProFeatureActivity.class);
        // NEW_TASK lets this start the activity from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_feature", pro.mFeature.ordinal());
        context.startActivity(intent);
    }
}
