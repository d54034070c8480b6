/*
 * Hosts the tablet app's settings screens in one activity. The launching intent's action decides
 * what is shown: either a preference fragment built from a named XML resource, or one of the list,
 * billing and usage views inherited from the base activity. Every nested fragment except the main
 * list extends a common base. That base loads its XML by resource name, keeps the name across
 * recreation, offers a restore-defaults menu item, and forwards loading dialogs, messages and
 * premium checks to the host activity. Server-backed settings share one pattern: a change listener
 * starts an async task and returns false, and the control is redrawn only when an EventBus event,
 * a local broadcast or a timeout reports the outcome. EventBus registration lasts from onStart to
 * onStop in the fragments that use it, while the priority ringer's broadcast receivers last from
 * onCreate to onDestroy.
 */
package com.pritevan.tablet.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.preference.PreferenceFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.cache.TestAccountsCache;
import com.pritevan.tablet.common.data.MediaSettings;
import com.pritevan.tablet.common.data.PhoneStatus;
import com.pritevan.tablet.common.data.ProFeatureList;
import com.pritevan.tablet.common.data.UserInfo;
import com.pritevan.tablet.common.events.PhoneStatusUpdatedEvent;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.ui.AppFragmentActivity;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Texty;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.news.helpers.NewsHelper;
import com.pritevan.tablet.settings.data.OlderMessagesSyncedEvent;
import com.pritevan.tablet.settings.data.PriorityRinger;
import com.pritevan.tablet.settings.data.PriorityRingerTransaction;
import com.pritevan.tablet.settings.data.SyncOlderMessageOption;
import com.pritevan.tablet.settings.data.UserSettings;
import com.pritevan.tablet.settings.events.PriorityRingerSettingsRequestedEvent;
import com.pritevan.tablet.settings.events.PriorityRingerSettingsUpdateSentEvent;
import com.pritevan.tablet.settings.events.UserSettingsRetrievedEvent;
import com.pritevan.tablet.settings.events.UserSettingsUpdatedEvent;
import com.pritevan.tablet.settings.helpers.PriorityRingerHelper;
import com.pritevan.tablet.settings.tasks.GetPriorityRingerSettingsAsyncTask;
import com.pritevan.tablet.settings.tasks.GetUserSettingsAsyncTask;
import com.pritevan.tablet.settings.tasks.PushPhonePhotosToCloudAsyncTask;
import com.pritevan.tablet.settings.tasks.PushPhoneVideosToCloudAsyncTask;
import com.pritevan.tablet.settings.tasks.SetPriorityRingerSettingsAsyncTask;
import com.pritevan.tablet.settings.tasks.SyncOlderMessagesAsyncTask;
import com.pritevan.tablet.settings.tasks.UpdateDeviceSettingAsyncTask;
import com.pritevan.tablet.settings.tasks.UpdateNumberOfDaysAsyncTask;
import com.pritevan.tablet.settings.tasks.UpdateUserSettingsAsyncTask;
import com.pritevan.tablet.settings.util.AppPreferences;
import com.pritevan.tablet.settings.util.SyncOlderMessagesHelper;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppSettingsActivity extends AppFragmentActivityImpl {

    /**
     * Intent action that chose the screen. It is saved under "extra_action" in onSaveInstanceState
     * and read back first in onCreate, so a recreated activity takes the same branch of the
     * dispatch below.
     */
    private String mAction;
    /**
     * Name (not numeric id) of the XML preference resource for the chosen screen. The fragment
     * resolves it at runtime, and it is also the tag of the fragment transaction. It stays null
     * for the actions that return early from onCreate.
     */
    private String mResource;
    /**
     * Theme id applied in onCreate. onResume compares it with the current theme preference, so a
     * theme change made while this activity was in the background triggers a restart.
     */
    private int mCurrentThemeId;

    /**
     * Builds the email-sync title by replacing every "<>" in the string resource with the
     * character whose Unicode code point is 8596; Character.toChars yields the one or two chars a
     * String needs for that code point. The activity toolbar, EmailSyncFragment and the main
     * header list all call this, so the three always show identical text.
     */
    private static String getEmailSyncSettingTitle(Context context) {
        return context.getString(R.string.sms_email_sync_title).replace("<>",
                new String(Character.toChars(8596)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView; views inflated earlier
        // would use the manifest theme instead of the messaging-preference theme.
        mCurrentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.MESSAGING_PREFERENCE);
        setTheme(mCurrentThemeId);
        super.onCreate(savedInstanceState);

        // The analytics session opened here is closed in onDestroy, so it spans the activity's
        // whole lifetime.
        Analytics.get()
                .startGoogleAnalyticsSession()
                .trackGoogleAnalyticsPageView("Tablet-Settings");

        setContentView(R.layout.activity_app_settings);

        // A restored action takes precedence over the intent. On a fresh launch the intent action
        // may be null, which falls through every branch to the main settings list.
        if (savedInstanceState != null) {
            mAction = savedInstanceState.getString("extra_action");
        } else {
            mAction = getIntent().getAction();
        }

        // Each branch sets the XML resource name and the toolbar title for one action. A null
        // action, or one that matches no branch, ends in the final else and shows the main header
        // list. The earlier branches compare ignoring case, while the later ones from
        // BLOCKED_NUMBERS on compare exactly, so callers must use the exact case for those.
        if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.NOTIFICATION")) {
            mResource = "settings_category_notifications";
            setToolbarNavigationUp(R.string.settingsNotifTitle);
        } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.DISPLAY")) {
            mResource = "settings_category_display";
            setToolbarNavigationUp(R.string.setting_display_category);
        } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.QUICKREPLY")) {
            mResource = "settings_category_quickreply";
            setToolbarNavigationUp(R.string.settingsQuickReplyTitle);
        } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.REFERRAL")) {
            mResource = "settings_category_referral";
            setToolbarNavigationUp(R.string.referralProgramSectionTitle);
        } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.STORAGE")) {
            mResource = "settings_category_storage";
            setToolbarNavigationUp(R.string.storageAndDeletion);
        } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.LOGGING")) {
            mResource = "settings_category_logging";
            setToolbarNavigationUp(R.string.logging);
        } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.DEBUG")) {
            mResource = "settings_category_debug";
            setToolbarNavigationUp(R.string.debug);
        } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.TEST")) {
            mResource = "settings_category_test";
            setToolbarNavigationUp(R.string.pref_test_category_title);
        } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.TEMPLATES")) {
            // Templates, drafts, blocked numbers, contact lists, billing and usage are drawn by
            // inherited show methods of the base activity. These branches return before the
            // fragment block, so no preference fragment is added and mResource stays null.
            setTitle(R.string.overFlowMenuSettings);
            showTemplates(true);
            return;
        } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.DRAFTS")) {
            setTitle(R.string.overFlowMenuSettings);
            showDrafts(true);
            return;
        } else if (mAction != null && mAction.equals("com.pritevan.tablet.settings.BLOCKED_NUMBERS")) {
            setTitle(R.string.overFlowMenuSettings);
            showBlockedNumbers(true);
            return;
        } else if (mAction != null && mAction.equals("com.pritevan.tablet.settings.CONTACT_LISTS")) {
            setToolbarNavigationUp(R.string.contact_lists_title);
            showContactLists(true);
            return;
        } else if (mAction != null && mAction.equals("com.pritevan.tablet.settings.EMAIL_SYNC")) {
            mResource = "settings_category_email_sync";
            // Uses the same computed title as EmailSyncFragment and the main list header, with the
            // placeholder already replaced.
            setToolbarNavigationUp(getEmailSyncSettingTitle(this));
        } else if (mAction != null && mAction.equals("com.pritevan.tablet.settings.PHOTOS_VIDEOS")) {
            mResource = "settings_category_photos_videos";
            setToolbarNavigationUp(R.string.photos_videos_title);
        } else if (mAction != null && mAction.equals("com.pritevan.tablet.settings.BILLING")) {
            setTitle(R.string.title_activity_user_billing);
            showBilling(true);
            return;
        } else if (mAction != null && mAction.equals("com.pritevan.tablet.settings.USAGE")) {
            setTitle(R.string.title_activity_usage);
            showUsage();
            return;
        } else if (mAction != null && mAction.equals("com.pritevan.tablet.settings.PRIORITY_RINGER")) {
            mResource = "settings_category_priority_ringer";
            setToolbarNavigationUp(getString(R.string.priority_ringer_title));
        } else {
            mResource = "preferences_main_screen";
            setTitle(R.string.overFlowMenuSettings);
        }

        // When savedInstanceState is non-null, the fragment manager re-creates the fragment that
        // was showing. Adding one here as well would stack a second copy in the container. A
        // restored fragment reads its resource name back from its own saved state in
        // AppSettingsFragment.onCreate.
        if (savedInstanceState == null) {

            PreferenceFragment prefFrag = null;

            // A second dispatch over the same resource-backed actions, this time with every
            // comparison ignoring case, maps each action to its fragment class. Every fragment
            // here except MainSettingsFragment receives mResource through its constructor.
            if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.NOTIFICATION")) {
                prefFrag = new NotificationSettingsFragment(mResource);
            } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.DISPLAY")) {
                prefFrag = new DisplaySettingsFragment(mResource);
            } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.QUICKREPLY")) {
                prefFrag = new QuickReplySettingsFragment(mResource);
            } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.REFERRAL")) {
                prefFrag = new ReferralSettingsFragment(mResource);
            } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.STORAGE")) {
                prefFrag = new StorageSettingsFragment(mResource);
            } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.LOGGING")) {
                prefFrag = new LoggingSettingsFragment(mResource);
            } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.DEBUG")) {
                prefFrag = new DebugSettingsFragment(mResource);
            } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.TEST")) {
                prefFrag = new TestSettingsFragment(mResource);
            } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.EMAIL_SYNC")) {
                prefFrag = new EmailSyncFragment(mResource);
            } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.PHOTOS_VIDEOS")) {
                prefFrag = new PhotosVideosFragment(mResource);
            } else if (mAction != null && mAction.equalsIgnoreCase("com.pritevan.tablet.settings.PRIORITY_RINGER")) {
                prefFrag = new PriorityRingerFragment(mResource);
            } else {
                // MainSettingsFragment loads a fixed XML of its own; for this case mResource
                // ("preferences_main_screen") serves only as the transaction tag.
                prefFrag = new MainSettingsFragment();
            }

            // The resource name is the tag, so the fragment can later be found in the manager by
            // the same string the activity chose.
            getSupportFragmentManager().beginTransaction().add(R.id.settings_container, prefFrag, mResource).commit();

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The app-wide flag is true only while this activity is started; onStop sets it back to
        // false.
        MyApp.getInstance().setInMessenger(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Detects a theme chosen elsewhere (for example in DisplaySettingsFragment) since onCreate
        // by comparing the stored preference with the theme captured in mCurrentThemeId.
        int theme = ThemeUtils.getTheme(ThemeUtils.Screen.MESSAGING_PREFERENCE);

        if (mCurrentThemeId != theme) {
            restartSettingsActivity();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("extra_action", mAction);
    }

    /**
     * Relaunches the activity with an intent that carries no action, so the new instance opens on
     * the main settings list whatever screen was showing. finish() removes the old instance, which
     * still uses the previous theme.
     */
    private void restartSettingsActivity() {
        Intent intent = new Intent(this, AppSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApp.getInstance().setInMessenger(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the analytics session started in onCreate.
        Analytics.get().stopGoogleAnalyticsSession();
    }

    @Override
    protected int getActiveDrawerItem() {
        return 5;
    }

    /**
     * Lets the user pick the notification ringtone through the system picker and shows the
     * ringtone's title as the preference summary. The stored string takes one of three forms:
     * empty (device default), the literal "silent", or a ringtone URI string.
     */
    public static class NotificationSettingsFragment extends AppSettingsFragment {

        private Preference mRingtonePref;

        public NotificationSettingsFragment() {
            super();
        }

        public NotificationSettingsFragment(String fragmentResource) {
            super(fragmentResource);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mRingtonePref = findPreference("notificationRingtone");
            // The click listener replaces the preference's default handling with a launch of the
            // system ringtone picker, preselecting whatever is stored now.
            mRingtonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Uri ringtoneUri = null;

                    AppPreferences prefs = AppPreferences.getInstance(getActivity());
                    String notificationRingtone = prefs.getNotificationRingtone();

                    // An empty stored value means "device default": the key is removed and
                    // committed, and the picker is preselected with the actual default
                    // notification URI. A value of "silent" leaves ringtoneUri null, so nothing is
                    // preselected. Any other value is parsed back into a URI.
                    if (TextUtils.isEmpty(notificationRingtone)) {
                        prefs.removeNotificationRingtone();
                        prefs.commit();
                        ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
                                RingtoneManager.TYPE_NOTIFICATION);
                    } else if (!notificationRingtone.equalsIgnoreCase("silent")) {
                        ringtoneUri = Uri.parse(notificationRingtone);
                    }

                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                            RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
                    // The picker offers both a silent entry and a default entry, so its result can
                    // be a null URI (silent) as well as a default-ringtone URI.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    // Request code 111 is matched again in onActivityResult. The result reaches
                    // this fragment because the fragment, not the activity, started the picker.
                    startActivityForResult(intent, 111);
                    return true;
                }

            });

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Cancelling the picker returns a result other than RESULT_OK and leaves the stored
            // ringtone unchanged.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            if (requestCode == 111) {

                Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                String notificationRingtone;
                // A null picked URI means the user chose silent. It becomes "" and then "silent",
                // so the picker never writes an empty string back. For example, choosing Silent
                // gives null, then "", then stored "silent"; choosing a tone stores that tone's
                // URI string.
                if (ringtoneUri == null) {
                    notificationRingtone = "";
                } else {
                    notificationRingtone = ringtoneUri.toString();
                }

                if (TextUtils.isEmpty(notificationRingtone)) {
                    notificationRingtone = "silent";
                }

                AppPreferences prefs = AppPreferences.getInstance(getActivity());
                prefs.setNotificationRingtone(notificationRingtone);
                prefs.commit();

            }
        }

        /**
         * Turns the stored string into display text. Empty gives the title of the system default
         * notification ringtone, "silent" in any case gives the silent string resource, and
         * anything else gives the title of the ringtone at the parsed URI. When no Ringtone object
         * comes back for the URI, the summary is set to null.
         */
        private void setRingtoneSummary(String ringtoneStr) {

            String ringtoneSummary = null;

            if (TextUtils.isEmpty(ringtoneStr)) {
                Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                ringtoneSummary = RingtoneManager.getRingtone(getActivity(), ringtoneUri).getTitle(
                        getActivity());
            } else if (ringtoneStr.equalsIgnoreCase("silent")) {
                ringtoneSummary = getResources().getString(R.string.silent_ringtone);
            } else {

                Uri uri = null;
                if (!TextUtils.isEmpty(ringtoneStr)) {
                    uri = Uri.parse(ringtoneStr);
                }

                Ringtone ringtone = null;
                if (uri != null) {
                    ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                }

                if (ringtone != null) {
                    ringtoneSummary = ringtone.getTitle(getActivity());
                }
            }
            mRingtonePref.setSummary(ringtoneSummary);
        }

        /**
         * onResume runs after onActivityResult, so the summary is refreshed to show a ringtone the
         * user has just picked.
         */
        @Override
        public void onResume() {
            super.onResume();

            AppPreferences prefs = AppPreferences.getInstance(getActivity());
            setRingtoneSummary(prefs.getNotificationRingtone());
        }
    }

    /**
     * Shows the current color theme as a summary. A click opens a hand-built radio-button dialog
     * instead of the preference's default behavior.
     */
    public static class DisplaySettingsFragment extends AppSettingsFragment {

        private Preference mColorThemePref;

        public DisplaySettingsFragment() {
            super();
        }

        public DisplaySettingsFragment(String fragmentResource) {
            super(fragmentResource);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mColorThemePref = findPreference("pref_key_color_theme");
            mColorThemePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    showColorThemeList();

                    return true;

                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // When the app language differs from the system language, the theme selection values
            // are reinitialized before the description for the summary is looked up.
            if (!ThemeUtils.isCurrentLanguageSameAsSystemLanguage()) {
                ThemeUtils.initializeThemeSelectionValues(getActivity());
            }

            // The stored theme value is mapped to its human-readable description for the summary
            // line.
            String colorteme = ThemeUtils.getColorThemeDescription(AppPreferences.getColorTheme(this.getActivity()));

            setColorThemeSummary(colorteme);

        }

        private void setColorThemeSummary(String colorTheme) {
            mColorThemePref.setSummary(colorTheme);
        }

        /**
         * Builds the theme dialog by hand: one RadioButton per entry of ThemeUtils' values array,
         * labeled from the entries array at the same index, with the stored theme pre-checked by
         * case-insensitive match. Choosing a theme saves it, records analytics, updates the
         * summary, marks the app's screens for refresh and restarts the settings activity on its
         * main list so the new theme is applied.
         */
        public void showColorThemeList() {

            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.radio_items_dialog, null);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(R.string.pref_color_theme);
            RadioGroup options = (RadioGroup) view.findViewById(R.id.radio_items);

            String[] colorThemeValues = ThemeUtils.getColorThemeValues();
            String[] colorThemeItems = ThemeUtils.getColorThemeEntries();

            String selectedColor = AppPreferences.getColorTheme(getActivity());
            // Every radio button gets this fixed pixel width from resources, with height wrapping
            // its content.
            int width = getResources().getDimensionPixelSize(R.dimen.theme_popup_width);

            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

            dialog.setCanceledOnTouchOutside(true);  // dismisses dialog if outside is touched

            int currentIdx = 0;
            // The values and entries arrays are read at the same index, so they must have equal
            // length and matching order.
            for (currentIdx = 0; currentIdx < colorThemeValues.length; currentIdx++) {

                RadioButton optionButton = (RadioButton) li.inflate(R.layout.radio_items_item, null);

                optionButton.setLayoutParams(new ViewGroup.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                final String colorThemeValue = colorThemeValues[currentIdx];

                optionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        showSettingUpdatedToast();

                        Analytics.get()
                                .addData("theme", colorThemeValue)
                                .recordKissMetricsEvent("tablet-theme-selected");

                        // The theme is persisted before the restart, so the new activity's
                        // onCreate reads it through ThemeUtils.getTheme and starts with the chosen
                        // theme.
                        AppPreferences.setColorTheme(getActivity(), colorThemeValue);
                        NewsHelper.setUserHasAlreadySeenNewsForVersion(getActivity(), 52);

                        String colorteme = ThemeUtils.getColorThemeDescription(colorThemeValue);
                        setColorThemeSummary(colorteme);

                        // Other app screens are marked for refresh; only this activity is
                        // restarted directly.
                        MyApp.markApplicationScreensForRefresh();

                        // Same relaunch as restartSettingsActivity: the intent has no action, so
                        // the new activity opens on the main list, and the old fragment's host is
                        // finished.
                        Intent intent = new Intent(getActivity(), AppSettingsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        getActivity().finish();

                        dialog.dismiss();
                    }
                });

                if (colorThemeValue.equalsIgnoreCase(selectedColor)) {
                    optionButton.setChecked(true);
                }

                // The button's tag holds the raw theme value, while its text shows the localized
                // entry.
                optionButton.setTag(colorThemeValue);
                optionButton.setText(colorThemeItems[currentIdx]);
                options.addView(optionButton);
            }

            // Zero spacing lets the inflated layout fill the dialog with no extra padding.
            dialog.setView(view, 0, 0, 0, 0);

            dialog.show();

        }

    }

    /**
     * Has no code of its own; every behavior comes from AppSettingsFragment and the XML resource
     * named at construction.
     */
    public static class QuickReplySettingsFragment extends AppSettingsFragment {

        public QuickReplySettingsFragment() {
            super();
        }

        public QuickReplySettingsFragment(String fragmentResource) {
            super(fragmentResource);
        }

    }

    /**
     * Shows the user's referral link in a preference summary and copies the link to the clipboard
     * on click.
     */
    public static class ReferralSettingsFragment extends AppSettingsFragment {

        public ReferralSettingsFragment() {
            super();
        }

        public ReferralSettingsFragment(String fragmentResource) {
            super(fragmentResource);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Preference referralLinkPreference = findPreference("pref_key_referral_link");

            UserInfo userInfo = UserInfoHelper.getUserInfo();
            // Without cached user info, a fresh UserInfoFull is used. A null full record gives an
            // empty referral code, so the link format string still receives an argument.
            UserInfo.UserInfoFull userInfoFull = userInfo != null ? userInfo.getUserInfoFull() : new UserInfo.UserInfoFull();
            String myReferralCode = userInfoFull != null ? userInfoFull.getMyReferralCode() : "";

            // The code is inserted into the referralLink format string, and the resulting link is
            // then embedded in the HTML-formatted summary.
            String myReferralLink = getString(R.string.referralLink, myReferralCode);

            referralLinkPreference.setSummary(Html.fromHtml(getString(R.string.referralProgramSummary, myReferralLink)));
            referralLinkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Analytics.get().recordKissMetricsEvent("referral-link-click-in-link-box");

                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The link serves as both the clip label and the copied text. Returning true
                    // marks the click as handled.
                    ClipData clip = ClipData.newPlainText(myReferralLink, myReferralLink);
                    clipboard.setPrimaryClip(clip);
                    displayReferralLinkCopyToast();
                    return true;
                }
            });

        }

        private void displayReferralLinkCopyToast() {
            Toast.makeText(getActivity(), R.string.referralLinkCopyComplete, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Manages the server-side storage settings: how long messages are kept and whether deletions
     * sync to the phone. It also has entries for clearing the image cache and syncing older
     * messages. Values start from MyApp's cached UserSettings, a GetUserSettingsAsyncTask
     * refreshes them on every resume, and the controls are redrawn from the EventBus events that
     * follow.
     */
    public static class StorageSettingsFragment extends AppSettingsFragment {

        private Preference mStoreMessageDurationPref;
        /**
         * Labels for each storage period, index-aligned with mStoreMessageDurationValues; both
         * arrays come from resources in onCreate.
         */
        private String[] mStoreMessageDurationEntries;
        private int[] mStoreMessageDurationValues;
        private CheckBoxPreference mDeletePreferenceCheckbox;
        /**
         * Keep period last read from UserSettings. It is 0 until non-null settings arrive, and it
         * decides which option the duration dialog pre-checks.
         */
        private int mCurrentNumDaysKeepValue;

        public StorageSettingsFragment() {
            super();
        }

        public StorageSettingsFragment(String fragmentResource) {
            super(fragmentResource);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Preference clearImageCache = findPreference("pref_key_clear_image_cache");
            clearImageCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    startActivity(new Intent(getActivity(), ClearImagesCacheActivity.class));
                    return true;
                }

            });

            Preference syncOlderMessages = findPreference("pref_key_sync_older_messages");
            syncOlderMessages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    showSyncOlderMessagesDialog();
                    return true;
                }

            });

            // Both arrays are loaded before the duration preference gets its listener, because the
            // summary lookup and the dialog index into them.
            mStoreMessageDurationEntries = getResources().getStringArray(R.array.store_message_duration_entries);
            mStoreMessageDurationValues = getResources().getIntArray(R.array.store_message_duration_values);

            mStoreMessageDurationPref = findPreference("pref_key_message_storage_period");
            mStoreMessageDurationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showStoreMessageDurationDialog();
                    return true;
                }
            });

            mDeletePreferenceCheckbox = (CheckBoxPreference) findPreference("pref_key_delete_message_sync");

            mDeletePreferenceCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // For a CheckBoxPreference, newValue is the proposed checked state as a
                    // Boolean.
                    final boolean deleteOnPhone = (Boolean) newValue;

                    Analytics.get().addData("settingName", "delete-msgs-on-phone")
                            .addData("settingValue", deleteOnPhone ? "1" : "0")
                            .recordKissMetricsEvent("setting-updated");

                    Analytics.get()
                            .logIntercomEvent(deleteOnPhone ? "setting-updated-delete-msgs-on-phone" : "setting-updated-delete-msgs-off-phone");

                    // The loading dialog opened here is dismissed by
                    // onEventMainThread(UserSettingsUpdatedEvent) when UpdateUserSettingsAsyncTask
                    // reports back.
                    showLoadingDialog();

                    // The cached settings object from MyApp is changed in place and then sent, so
                    // the cache already holds the new value before the server answers.
                    UserSettings userSettings = MyApp.getInstance().getUserSettings();
                    if (userSettings != null) {
                        userSettings.setDeleteSyncToPhone(deleteOnPhone);
                        new UpdateUserSettingsAsyncTask(getActivity(), userSettings).execute();
                    } else {
                        showMessage(getString(R.string.error), getString(R.string.setting_update_error));
                    }

                    // Once we've made the call, don't allow the setting to be updated. The updateSettings()
                    // method will handle resetting the value if we got an updated user settings event.
                    return false;
                }
            });

        }

        @Override
        public void onStart() {
            super.onStart();
            // The fragment is registered only while started. onResume runs after onStart, so the
            // reply to its own fetch arrives while the subscription is active.
            EventBus.getDefault().register(this);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Restore last values if any
            updateSettings(MyApp.getInstance().getUserSettings());

            new GetUserSettingsAsyncTask(getActivity()).execute();
        }

        @Override
        public void onStop() {
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        /**
         * With null settings, the summary shows the "unknown" text and both server-backed controls
         * are disabled, so no update can start without a settings object. Otherwise both are
         * enabled and redrawn from the settings. This is also how a change refused by the checkbox
         * listener's false return finally appears once the server confirms it.
         */
        private void updateSettings(UserSettings userSettings) {

            if (userSettings == null) {

                mStoreMessageDurationPref.setSummary(getResources().getString(R.string.message_storage_summary,
                        getResources().getString(R.string.unknown)));
                mStoreMessageDurationPref.setEnabled(false);
                mDeletePreferenceCheckbox.setEnabled(false);

            } else {

                mStoreMessageDurationPref.setEnabled(true);
                mDeletePreferenceCheckbox.setEnabled(true);

                mCurrentNumDaysKeepValue = userSettings.getNumDaysKeep();
                if (Log.shouldLogToDatabase()) {
                    Log.db("AppSettingsActivity",
                            "StorageSettingsFragment - updateSettings - store message duration: " + mCurrentNumDaysKeepValue);
                }
                setStoreMessageDurationSummary(mCurrentNumDaysKeepValue);

                boolean deleteOnPhone = userSettings.isDeleteSyncToPhone();
                mDeletePreferenceCheckbox.setChecked(deleteOnPhone);
            }
        }

        /**
         * Reply to UpdateUserSettingsAsyncTask. On success the controls are redrawn from MyApp's
         * cached settings rather than from the event, followed by a confirmation toast.
         */
        public void onEventMainThread(UserSettingsUpdatedEvent event) {

            dismissLoadingDialog();

            if (event.isSuccess()) {
                UserSettings userSettings = MyApp.getInstance().getUserSettings();
                updateSettings(userSettings);
                showSettingUpdatedToast();
            } else {
                showMessage(getString(R.string.error), event.getErrorSring());
            }
        }

        /**
         * An empty error string counts as success; the redraw again reads MyApp's cache.
         */
        public void onEventMainThread(UserSettingsRetrievedEvent event) {

            if (TextUtils.isEmpty(event.getErrorString())) {
                UserSettings userSettings = MyApp.getInstance().getUserSettings();
                updateSettings(userSettings);
            } else {
                showMessage(getString(R.string.error), event.getErrorString());
            }

        }

        /**
         * Ends the loading dialog opened when an older-message sync was confirmed, then shows
         * either the error or the updated toast.
         */
        public void onEventMainThread(OlderMessagesSyncedEvent event) {
            dismissLoadingDialog();

            if (!TextUtils.isEmpty(event.getErrorString())) {
                showMessage(getString(R.string.error), event.getErrorString());
            } else {
                showSettingUpdatedToast();
            }
        }

        /**
         * Finds the index of value in mStoreMessageDurationValues with a linear search and shows
         * the label at that index in the entries array. For instance, were the values {30, 365}
         * and value 365, index would be 1 and entries[1] would go into the message_storage_summary
         * format.
         */
        private void setStoreMessageDurationSummary(int value) {

            int index = -1;
            for (int i = 0; i < mStoreMessageDurationValues.length; i++) {
                int cachedValue = mStoreMessageDurationValues[i];
                if (cachedValue == value) {
                    index = i;
                    break;
                }
            }

            // Unknown durations leave the summary unchanged
            if (index < 0) {
                return;
            }

            String durationSummary = mStoreMessageDurationEntries[index];

            mStoreMessageDurationPref.setSummary(getResources().getString(R.string.message_storage_summary,
                    durationSummary));
        }

        /**
         * Checks the premium gate before building anything; isPremiumFeaturesEnabledForUser
         * returns false when the host is not an AppFragmentActivity, so no dialog opens then. Each
         * option row from SyncOlderMessagesHelper leads to a confirmation, and only confirming
         * starts the sync.
         */
        private void showSyncOlderMessagesDialog() {
            ProFeatureList proFeatureList = ProFeatureList.getInstance();
            ProFeatureList.ProFeature proFeature = proFeatureList.getProFeature(ProFeatureList.Features.MESSSAGE_SYNC);

            if (!isPremiumFeaturesEnabledForUser(proFeature)) {
                return;
            }

            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.sync_older_messages_dialog, null);
            LinearLayout options = (LinearLayout) view.findViewById(R.id.sync_older_messages_items);

            int width = getResources().getDimensionPixelSize(R.dimen.theme_popup_width);

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

            alertDialog.setCanceledOnTouchOutside(true);  // dismisses dialog if outside is touched

            SyncOlderMessageOption[] options1 = SyncOlderMessagesHelper.getSyncOlderMessage(getActivity());

            for (int i = 0; i < options1.length; i++) {
                TextView optionView = (TextView) li.inflate(R.layout.sync_older_messages_item, null);
                // Each row gets the same fixed width resource as the theme dialog.
                optionView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                final SyncOlderMessageOption option = options1[i];
                optionView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        showConfirmMessage(null, getString(R.string.pref_sync_older_messages_confirm),
                                getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Analytics.get()
                                                .recordKissMetricsEvent("sync-older-msgs-from-phone")
                                                .logIntercomEvent("pro-sync-older-msgs-from-phone");
                                        // The loading dialog stays up until
                                        // OlderMessagesSyncedEvent arrives and onEventMainThread
                                        // dismisses it.
                                        showLoadingDialog();
                                        SyncOlderMessagesAsyncTask syncOlderMessagesAsyncTask = new SyncOlderMessagesAsyncTask(getActivity(),
                                                option);
                                        syncOlderMessagesAsyncTask.execute();
                                        // OK closes both the confirmation and the option list.
                                        // Cancel closes only the confirmation, leaving the list
                                        // open for another choice.
                                        dialog.dismiss();
                                        alertDialog.dismiss();
                                    }
                                }, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                });

                optionView.setText(option.getDescription());
                options.addView(optionView);
            }

            alertDialog.setView(view, 0, 0, 0, 0);

            alertDialog.show();

        }

        /**
         * Builds the keep-period picker from the two parallel resource arrays. Premium periods
         * carry a ribbon, and the period currently stored is pre-checked.
         */
        private void showStoreMessageDurationDialog() {

            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.radio_items_dialog, null);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(R.string.message_storage_title);
            RadioGroup options = (RadioGroup) view.findViewById(R.id.radio_items);

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

            alertDialog.setCanceledOnTouchOutside(true);  // dismisses dialog if outside is touched

            for (int currentIdx = 0; currentIdx < mStoreMessageDurationEntries.length; currentIdx++) {

                final String entry = mStoreMessageDurationEntries[currentIdx];
                final int value = mStoreMessageDurationValues[currentIdx];

                View proOptionView = li.inflate(R.layout.radio_items_item_pro, null);
                final RadioButton optionButton = (RadioButton) proOptionView.findViewById(R.id.optionRadioButton);
                ImageView proRibbon = (ImageView) proOptionView.findViewById(R.id.optionProRibbon);
                // The ribbon depends only on the value, not on whether the user already has the
                // premium feature.
                if (isPremiumStoreMessageValue(value)) {
                    proRibbon.setVisibility(View.VISIBLE);
                } else {
                    proRibbon.setVisibility(View.GONE);
                }

                optionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Free values pass straight through; premium values pass only when the
                        // host reports the feature enabled. The dialog closes either way, so a
                        // refused choice leaves the stored period and its summary unchanged.
                        if (doPremiumStoreMessageCheck(value)) {
                            Analytics.get().addData("settingName", "store-msgs-numdays")
                                    .addData("settingValue", Integer.toString(value))
                                    .recordKissMetricsEvent("setting-updated");
                            Analytics.get()
                                    .logIntercomEvent("setting-updated-store-msgs-numdays");
                            showLoadingDialog();
                            new UpdateNumberOfDaysAsyncTask(getActivity(), value).execute();
                        }
                        alertDialog.dismiss();
                    }
                });

                // Pre-checks the option equal to the last period read from UserSettings. While
                // that value is still 0, no option matches unless 0 is itself a listed value.
                if (mCurrentNumDaysKeepValue == value) {
                    optionButton.setChecked(true);
                }

                optionButton.setTag(entry);
                optionButton.setText(entry);
                options.addView(proOptionView);
            }

            alertDialog.setView(view, 0, 0, 0, 0);

            alertDialog.show();

        }

        /**
         * Returns true for any value outside the premium set without consulting the feature. For
         * example, 180 with the feature disabled gives false, while a value other than 180, 365 or
         * 9999 gives true.
         */
        private boolean doPremiumStoreMessageCheck(int value) {
            ProFeatureList proFeatureList = ProFeatureList.getInstance();
            ProFeatureList.ProFeature proFeature = proFeatureList.getProFeature(ProFeatureList.Features.STORE_MESSAGE_DURATION);
            if (!isPremiumStoreMessageValue(value)) {
                return true;
            }
            return isPremiumFeaturesEnabledForUser(proFeature);
        }

        /**
         * Exactly these three values are treated as premium periods, both for the ribbon and for
         * the gate.
         */
        private boolean isPremiumStoreMessageValue(int value) {
            return value == 180 || value == 365 || value == 9999;
        }

    }

    /**
     * Toggles database logging as soon as the checkbox changes. Returning true lets the new value
     * persist as well.
     */
    public static class LoggingSettingsFragment extends AppSettingsFragment {

        public LoggingSettingsFragment() {
            super();
        }

        public LoggingSettingsFragment(String fragmentResource) {
            super(fragmentResource);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            CheckBoxPreference enabledPreference = (CheckBoxPreference) findPreference(
                    "pref_key_debug_logging_enabled");
            enabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    Log.setDbLogEnabled((Boolean) newValue);

                    return true;
                }
            });
        }
    }

    /**
     * Shows the default base URL as the summary of the debug-URL checkbox.
     */
    public static class DebugSettingsFragment extends AppSettingsFragment {

        public DebugSettingsFragment() {
            super();
        }

        public DebugSettingsFragment(String fragmentResource) {
            super(fragmentResource);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            CheckBoxPreference prefUseDebugUrl = (CheckBoxPreference) findPreference("prefUseDebugUrl");
            prefUseDebugUrl.setSummary(Texty.getDefaultBaseUrl());
            // The summary is re-read on each click. Returning false leaves the rest of the click
            // handling to the framework, so the checkbox still toggles.
            prefUseDebugUrl.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    preference.setSummary(Texty.getDefaultBaseUrl());
                    return false;
                }
            });
        }
    }

    /**
     * Test-only screen. It can broadcast canned phone-status messages and lets a billing mode be
     * chosen from a list, with the chosen mode in its summary.
     */
    public static class TestSettingsFragment extends AppSettingsFragment {

        public TestSettingsFragment() {
            super();
        }

        public TestSettingsFragment(String fragmentResource) {
            super(fragmentResource);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Preference lowBattery = findPreference("pref_key_test_low_battery");
            lowBattery.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Hard-coded payload in the phone-status JSON shape, with low battery and not
                    // charging. It is handed to whatever local receiver listens for the
                    // UPDATE_PHONE_STATUS action.
                    String st =
                            "{\"phone_status\":" + "{\"battery_level\":\"6.0\",\"battery_is_charging\":\"false\","
                                    + "\"battery_charging_method\":\"1\",\"current_version\":\"5.38\","
                                    + "\"device_id\":\"wagda\",\"android_version\":\"5.0\",\"android_sdk\":\"21\","
                                    + "\"carrier\":\"wagda\",\"manufacturer\":\"wagda\",\"model\":\"wagda\","
                                    + "\"notif_listen_enabled\":\"1\",\"ring_volume\":\"0\"}}";

                    sendTestBatteryNotification(st);
                    return true;
                }
            });

            Preference fullBattery = findPreference("pref_key_test_full_battery");
            fullBattery.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Same shape as the low-battery payload, but with a full and charging battery.
                    String st =
                            "{\"phone_status\":"
                                    + "{\"battery_level\":\"100.0\",\"battery_is_charging\":\"true\",\"battery_charging_method\":\"1\",\"current_version\":\"5.38\","
                                    + "\"device_id\":\"wagda\",\"android_version\":\"5.0\",\"android_sdk\":\"21\","
                                    + "\"carrier\":\"wagda\",\"manufacturer\":\"wagda\",\"model\":\"wagda\","
                                    + "\"notif_listen_enabled\":\"1\",\"ring_volume\":\"0\"}}";

                    sendTestBatteryNotification(st);
                    return true;
                }
            });

            // Display names for billing modes, index-aligned with the ListPreference's values so
            // findIndexOfValue can pick the label.
            final String[] billingModeEntries = getResources().getStringArray(R.array.billing_mode_entries);

            String billingMode = AppPreferences.getBillingMode(getActivity());
            ListPreference billingModeList = (ListPreference) findPreference("pref_billing_mode");

            // The summary is built once from the stored mode's index; the change listener below
            // keeps it current afterwards.
            int idx = billingModeList.findIndexOfValue(billingMode);
            String summary = billingModeEntries[idx];
            billingModeList.setSummary(getString(R.string.pref_billing_mode_summary, summary));

            billingModeList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // The change listener runs before the ListPreference stores newValue, so the
                    // summary is computed from the proposed string. Returning true then lets the
                    // value persist.
                    String strValue = (String) newValue;

                    ListPreference billingModeList = (ListPreference) preference;
                    int idx = billingModeList.findIndexOfValue(strValue);
                    String summary = billingModeEntries[idx];

                    preference.setSummary(getString(R.string.pref_billing_mode_summary, summary));

                    return true;
                }

            });
        }

        /**
         * Sends the JSON through the app's LocalBroadcastManager, limited to this package, with
         * "extra_seconds" set to 30 alongside the message.
         */
        private void sendTestBatteryNotification(String msgJSON) {
            Intent batteryIntent =
                    new Intent("com.pritevan.tablet.receivers.UPDATE_PHONE_STATUS");
            batteryIntent.setPackage(MyApp.getInstance().getPackageName());
            batteryIntent.putExtra("MSG_JSON", msgJSON);
            batteryIntent.putExtra("extra_seconds", 30);
            MyApp.getBroadcastManager().sendBroadcast(batteryIntent);
        }
    }

    /**
     * Controls the two email-sync switches. For non-premium users, switching on triggers the
     * premium check and is refused. For premium users, both switches mirror the server's
     * UserSettings and send changes through UpdateUserSettingsAsyncTask.
     */
    public static class EmailSyncFragment extends AppSettingsFragment {

        private CheckBoxPreference mEmailPhoneSyncPreference;
        private SwitchPreference mEmailSyncPreference;

        public EmailSyncFragment() {
            super();
        }

        public EmailSyncFragment(String fragmentResource) {
            super(fragmentResource);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Premium state is read once here; onResume checks it again before fetching settings.
            boolean hasPremium = UserInfoHelper.isPremiumEnabled();
            mEmailSyncPreference = (SwitchPreference) findPreference("pref_key_email_sync");

            // The handler is created on the main thread in onCreate, so the delayed reset below
            // runs on the UI thread.
            final Handler handler = new Handler();
            if (mEmailSyncPreference != null) {
                String emailSyncTitle = getEmailSyncSettingTitle(getActivity());
                mEmailSyncPreference.setTitle(emailSyncTitle);
                // Non-premium listener: turning the switch on runs the premium check for
                // EMAIL_SYNC and returns false. The switch is also forced unchecked 500 ms later.
                // Turning it off is refused as well, with no check.
                if (!hasPremium) {
                    mEmailSyncPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean value = (Boolean) newValue;
                            if (value) {
                                ProFeatureList proFeatureList = ProFeatureList.getInstance();
                                ProFeatureList.ProFeature proFeature = proFeatureList.getProFeature(ProFeatureList.Features.EMAIL_SYNC);
                                isPremiumFeaturesEnabledForUser(proFeature);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mEmailSyncPreference.setChecked(false);
                                    }
                                }, 500);
                            }
                            return false;
                        }
                    });
                }
            }
            mEmailPhoneSyncPreference = (CheckBoxPreference) findPreference("pref_key_email_sync_phone_sync");
        }

        @Override
        public void onResume() {
            super.onResume();

            // Non-premium users stop here and keep the refusing listener from onCreate. Premium
            // users first see cached values, then a fresh fetch whose event calls updateSettings
            // again.
            if (!UserInfoHelper.isPremiumEnabled()) {
                return;
            }

            UserSettings userSettings = MyApp.getInstance().getUserSettings();
            if (userSettings != null) {
                updateSettings(userSettings);
            }
            new GetUserSettingsAsyncTask(getActivity()).execute();
        }

        @Override
        public void onStart() {
            super.onStart();
            EventBus.getDefault().register(this);
        }

        @Override
        public void onStop() {
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        /**
         * Redraws both switches from userSettings and attaches listeners that send changes to the
         * server. This replaces any listener set in onCreate. Click listeners are cleared so only
         * the change listeners act.
         */
        private void updateSettings(final UserSettings userSettings) {

            Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = (Boolean) newValue;

                    Analytics.get()
                            .addData("settingName", "email_bridge")
                            .addData("settingValue", checked ? "1" : "0")
                            .recordKissMetricsEvent("setting-updated");

                    showUpdatingSettingToast();

                    // The listener reads MyApp's settings at the moment of the change, not the
                    // userSettings argument captured when it was built, so the newest cached copy
                    // is the one sent.
                    UserSettings currentUserSettings = MyApp.getInstance().getUserSettings();
                    currentUserSettings.setEmailBridge(checked);
                    showLoadingDialog();
                    new UpdateUserSettingsAsyncTask(getActivity(), currentUserSettings).execute();

                    // Returning false keeps the switch as it was. It only changes when a
                    // successful UserSettingsUpdatedEvent calls updateSettings.
                    return false;
                }

            };

            if (mEmailSyncPreference != null) {
                mEmailSyncPreference.setChecked(userSettings.isEmailBridge());
                mEmailSyncPreference.setOnPreferenceChangeListener(listener);
                mEmailSyncPreference.setOnPreferenceClickListener(null);
                mEmailSyncPreference.setEnabled(true);
            }

            if (mEmailPhoneSyncPreference != null) {
                mEmailPhoneSyncPreference.setEnabled(true);
                mEmailPhoneSyncPreference.setChecked(userSettings.isEmailBridgeOutgoing());

                mEmailPhoneSyncPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean checked = (Boolean) newValue;

                        Analytics.get()
                                .addData("settingName", "email_bridge_outgoing")
                                .addData("settingValue", checked ? "1" : "0")
                                .recordKissMetricsEvent("setting-updated");

                        showUpdatingSettingToast();
                        showLoadingDialog();

                        UserSettings currentUserSettings = MyApp.getInstance().getUserSettings();
                        currentUserSettings.setEmailBridgeOutgoing(checked);
                        new UpdateUserSettingsAsyncTask(getActivity(), currentUserSettings).execute();

                        // Same pattern as the email-sync switch: the value is written into the
                        // cached settings and sent, and the checkbox is left unchanged until the
                        // update event.
                        return false;
                    }

                });
                mEmailPhoneSyncPreference.setOnPreferenceClickListener(null);
            }

        }

        /**
         * Here the redraw uses the event's own settings object, unlike StorageSettingsFragment,
         * which reads MyApp's cache.
         */
        public void onEventMainThread(UserSettingsRetrievedEvent event) {

            if (TextUtils.isEmpty(event.getErrorString())) {
                UserSettings userSettings = event.getUserSettings();
                updateSettings(userSettings);
            } else {
                showMessage(getString(R.string.error), event.getErrorString());
            }

        }

        public void onEventMainThread(UserSettingsUpdatedEvent event) {
            dismissLoadingDialog();

            if (event.isSuccess()) {
                UserSettings userSettings = MyApp.getInstance().getUserSettings();
                updateSettings(userSettings);
                showSettingUpdatedToast();
            } else {
                showMessage(getString(R.string.error), event.getErrorSring());
            }

        }

    }

    /**
     * Shows and changes the phone's automatic photo and video upload switches, and offers
     * on-demand uploads of a chosen number of recent items. Switch changes are sent as device
     * commands. The switches update only when a PhoneStatusUpdatedEvent brings new media settings;
     * a 5-second timeout otherwise reverts them and reports failure.
     */
    public static class PhotosVideosFragment extends AppSettingsFragment {

        private Handler mHandler;
        private Runnable mSyncTimeoutRunnable;
        /**
         * Type codes 1 and 2 match the case labels in updateDeviceSettings and
         * updateDeviceSettingsComplete.
         */
        private final int UPLOAD_TYPE_PHOTO = 1;
        private final int UPLOAD_TYPE_VIDEO = 2;
        /**
         * Type of the toggle awaiting a phone status reply; read when PhoneStatusUpdatedEvent
         * arrives to choose the success message.
         */
        private int UPLOAD_TYPE_UPDATING = 0;
        private String[] mPhotoUploadEntries;
        private int[] mPhotoUploadValues;
        private String[] mVideoUploadEntries;
        private int[] mVideoUploadValues;
        /**
         * State of each switch before the user's last toggle (the negation of the requested
         * value). It picks the success text and restores the switch on failure.
         */
        private boolean mCurrentVideoUploadStatus;
        private boolean mCurrentPhoneUploadStatus;
        private SwitchPreference mPhotosUpload;
        private SwitchPreference mVideosUpload;
        /**
         * Header preference shown until media settings are known; setUploadSettings removes it.
         */
        private PhotoVideoInfoPreference mInfoPreference;

        public PhotosVideosFragment() {
            super();
        }

        public PhotosVideosFragment(String fragmentResource) {
            super(fragmentResource);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mHandler = new Handler();
            mPhotoUploadEntries = getResources().getStringArray(R.array.photo_upload_entries);
            mPhotoUploadValues = getResources().getIntArray(R.array.photo_upload_values);
            mVideoUploadEntries = getResources().getStringArray(R.array.video_upload_entries);
            mVideoUploadValues = getResources().getIntArray(R.array.video_upload_values);

            mInfoPreference = (PhotoVideoInfoPreference) findPreference("pref_key_photos_videos_header");

            mPhotosUpload = (SwitchPreference)findPreference("pref_key_photos_upload");
            // The listener is cleared so that the null check in setUploadSettings attaches the
            // real listener the first time media settings are known.
            mPhotosUpload.setOnPreferenceChangeListener(null);

            Preference photosUploadNow = findPreference("pref_key_photos_upload_now");
            photosUploadNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    showPhotoUploadNowDialog();
                    return true;
                }

            });

            mVideosUpload = (SwitchPreference)findPreference("pref_key_videos_upload");
            mVideosUpload.setOnPreferenceChangeListener(null);

            Preference videosUploadNow = findPreference("pref_key_videos_upload_now");
            videosUploadNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    showVideoUploadNowDialog();
                    return true;
                }

            });

            // Uses the cached phone status at once. If it is missing, has no media settings, or
            // they are expired, a fresh status is requested by local broadcast and a toast says it
            // is being fetched.
            PhoneStatus phoneStatus = MyApp.getInstance().getPhoneStatus();
            boolean enabled = false;
            if (phoneStatus != null) {
                enabled = setUploadSettings(phoneStatus);
            }
            if (!enabled) {
                Intent intent = new Intent("com.pritevan.tablet.receivers.REQUEST_PHONE_STATUS");
                intent.setPackage(MyApp.getInstance().getPackageName());
                MyApp.getBroadcastManager().sendBroadcast(intent);
                Toast.makeText(getActivity(), R.string.photo_video_retrieve_message, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            EventBus.getDefault().register(this);
        }

        @Override
        public void onStop() {
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        @Override
        public void onDestroy() {
            removeTimeoutCallback();
            super.onDestroy();
        }

        /**
         * Ends a pending toggle: cancels the timeout, then reports the outcome. On success the
         * toast follows the previous state; for example, photo previously off (false) gives
         * photo_upload_setting_enabled. On failure the switch is set back to the previous state
         * and an error dialog is shown. A type other than 1 or 2 leaves both message ids 0, so
         * nothing is displayed.
         */
        private void updateDeviceSettingsComplete(int type, boolean success) {

                removeTimeoutCallback();

                int messageRes = 0;
                int errorMessageRes = 0;
                if (success) {
                    switch (type) {
                        case 1: messageRes = mCurrentPhoneUploadStatus ? R.string.photo_upload_setting_disabled : R.string.photo_upload_setting_enabled; break;
                        case 2: messageRes = mCurrentVideoUploadStatus ? R.string.video_upload_setting_disabled : R.string.video_upload_setting_enabled; break;
                    }
                    if (messageRes != 0) {
                        Toast.makeText(getActivity(), messageRes, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    switch (type) {
                        case 1: {
                            errorMessageRes = R.string.photo_upload_setting_failed;
                            mPhotosUpload.setChecked(mCurrentPhoneUploadStatus);
                            break;
                        }
                        case 2: {
                            errorMessageRes = R.string.video_upload_setting_failed;
                            mVideosUpload.setChecked(mCurrentVideoUploadStatus);
                            break;
                        }
                    }
                    if (errorMessageRes != 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(errorMessageRes);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
        }

        /**
         * Sends an upload on/off command to the phone for the given type, shows a loading dialog
         * and a request-sent toast, and arms a 5-second timeout that reports failure through
         * updateDeviceSettingsComplete.
         */
        private void updateDeviceSettings(final int type, final boolean checked) {

            UPLOAD_TYPE_UPDATING = type;
            String typeString = "";
            String messageTxt = "";
            String messageType = "";

            switch (type) {
                // The command text sent to the device is built from the type and the requested
                // state, for example "PHOTO_ON"; messageType goes only to analytics.
                case 1: typeString = getString(R.string.photo); messageTxt = checked ? "PHOTO_ON" : "PHOTO_OFF"; messageType = "photos"; break;
                case 2: typeString = getString(R.string.video); messageTxt = checked ? "VIDEO_ON" : "VIDEO_OFF"; messageType = "videos"; break;
            }
            // An unknown type leaves typeString empty, so no analytics, command or timeout is
            // issued.
            if (!TextUtils.isEmpty(typeString)) {
                Analytics.get()
                        .addData("action", checked ? "upload-setting-toggle-on-attempt" : "upload-setting-toggle-off-attempt")
                        .addData("media_type", messageType)
                        .recordKissMetricsEvent("Media-Upload-Settings");

                String message = checked ? getString(R.string.device_enable_upload_request_sent, typeString) :
                        getString(R.string.device_disable_upload_request_sent, typeString);

                showLoadingDialog();

                new UpdateDeviceSettingAsyncTask(getActivity(), messageTxt).execute();

                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                // Any earlier pending timeout is cancelled first, so only the newest request's
                // runnable can fire.
                removeTimeoutCallback();

                mSyncTimeoutRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // The timeout dismisses the loading dialog itself, because
                        // updateDeviceSettingsComplete does not.
                        dismissLoadingDialog();

                        updateDeviceSettingsComplete(type, false);
                    }
                };

                mHandler.postDelayed(mSyncTimeoutRunnable, 5 * 1000);
            }

        }

        public void removeTimeoutCallback() {
            if (mSyncTimeoutRunnable != null) {
                mHandler.removeCallbacks(mSyncTimeoutRunnable);
                mSyncTimeoutRunnable = null;
            }
        }

        /**
         * Any phone status update ends the loading dialog, then refreshes the switches from
         * MyApp's cached status.
         */
        public void onEventMainThread(PhoneStatusUpdatedEvent event) {

            dismissLoadingDialog();

            PhoneStatus phoneStatus = MyApp.getInstance().getPhoneStatus();

            if (phoneStatus != null) {

                // Completion must run before setUploadSettings, which cancels the timeout whenever
                // media settings are present and would clear mSyncTimeoutRunnable. A non-null
                // runnable is the only sign that a toggle is in flight, and a status arriving then
                // is reported as success. The switch then shows whatever value the phone reported.
                if (mSyncTimeoutRunnable != null) {
                    updateDeviceSettingsComplete(UPLOAD_TYPE_UPDATING, true);
                }

                setUploadSettings(phoneStatus);
            }

        }

        /**
         * Returns true only when the status has media settings that are not expired. For example,
         * settings present but expired disable both switches and return false, which makes
         * onCreate request a fresh status. Settings that are present also cancel any pending
         * timeout and remove the info header.
         */
        private boolean setUploadSettings(PhoneStatus phoneStatus) {
            if (phoneStatus == null) {
                return false;
            }
            boolean enabled = false;
            MediaSettings current = phoneStatus.getMediaSettings();
            if (current != null) {

                removeTimeoutCallback();

                enabled = !phoneStatus.isMediaSettingsExpired();
                // setEnabled is called only when the state actually differs.
                if (mPhotosUpload.isEnabled() != enabled) {
                    mPhotosUpload.setEnabled(enabled);
                }
                if (mVideosUpload.isEnabled() != enabled) {
                    mVideosUpload.setEnabled(enabled);
                }

                // The header is removed on every call. The removal is wrapped so that a failure
                // there does not stop the switches from being updated.
                try {
                    getPreferenceScreen().removePreference(mInfoPreference);
                } catch (Exception e) {
                    // no-op
                }

                // setChecked does not call the change listener, so redrawing from the phone's
                // values sends no command.
                mPhotosUpload.setChecked(current.isPhotoUploadEnabled());
                // The listener is attached once. Later calls keep the same listener because the
                // check finds it non-null.
                if (mPhotosUpload.getOnPreferenceChangeListener() == null) {
                    mPhotosUpload.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean checked = (Boolean) newValue;
                            // existing is the switch's displayed state. A command is sent only
                            // when the proposed value differs, and the previous state (the same as
                            // existing) is saved for the success text or for reverting.
                            boolean existing = mPhotosUpload.isChecked();
                            if (existing != checked) {
                                mCurrentPhoneUploadStatus = !checked;
                                updateDeviceSettings(UPLOAD_TYPE_PHOTO, checked);
                            }
                            // Returning false keeps the switch unchanged until the phone reports
                            // its new media settings.
                            return false;
                        }
                    });

                }

                mVideosUpload.setChecked(current.isVideoUploadEnabled());
                if (mVideosUpload.getOnPreferenceChangeListener() == null) {
                    mVideosUpload.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean checked = (Boolean) newValue;
                            boolean existing = mVideosUpload.isChecked();
                            if (existing != checked) {
                                mCurrentVideoUploadStatus = !checked;
                                updateDeviceSettings(UPLOAD_TYPE_VIDEO, checked);
                            }
                            return false;
                        }
                    });

                }

            }
            return enabled;
        }

        /**
         * Lists the photo upload counts from resources as clickable rows, with a ribbon on premium
         * counts. A passing row opens a confirmation that starts the upload; the list closes after
         * any click.
         */
        private void showPhotoUploadNowDialog() {

            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = li.inflate(R.layout.photo_upload_dialog, null);
            LinearLayout options = (LinearLayout) view.findViewById(R.id.photo_upload_items);

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

            alertDialog.setCanceledOnTouchOutside(true);  // dismisses dialog if outside is touched

            for (int i = 0; i < mPhotoUploadEntries.length; i++) {

                final String entry = mPhotoUploadEntries[i];
                final int value = mPhotoUploadValues[i];

                View proOptionView = li.inflate(R.layout.list_items_item_pro, null);
                TextView optionView = (TextView) proOptionView.findViewById(R.id.optionTextView);
                ImageView proRibbon = (ImageView) proOptionView.findViewById(R.id.optionProRibbon);
                if (isPremiumPhotoUploadValue(value)) {
                    proRibbon.setVisibility(View.VISIBLE);
                } else {
                    proRibbon.setVisibility(View.GONE);
                }

                optionView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Free counts go straight to confirmation; premium counts only when the
                        // host reports the PHOTO_UPLOAD feature enabled.
                        if (doPremiumPhotoUpload(value)) {
                            displayPhotoUploadNowConfirmDialog(value);
                        }
                        alertDialog.dismiss();

                    }
                });
                optionView.setText(entry);
                options.addView(proOptionView);
            }

            alertDialog.setView(view, 0, 0, 0, 0);

            alertDialog.show();

        }

        /**
         * The value 999999 selects a separate message resource, parsed as HTML. Any other value is
         * formatted into the standard confirmation message.
         */
        private void displayPhotoUploadNowConfirmDialog(final int value) {

            CharSequence message = null;
            if (value == 999999) {
                message = Html.fromHtml(getResources().getString(R.string.photo_upload_all_confirmation_message));
            } else {
                message = getResources().getString(R.string.photo_upload_confirmation_message, value);
            }
            showConfirmMessage(null, message, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.get()
                                    .addData("action", "user-media-upload-latest-attempt")
                                    .addData("media_type", "photos")
                                    .addData("num_items", Integer.toString(value))
                                    .recordKissMetricsEvent("Media-Upload-Settings");
                            // The task receives only the count; OK records analytics and starts it
                            // without a loading dialog.
                            new PushPhonePhotosToCloudAsyncTask(value).execute();
                            dialog.dismiss();
                        }
                    }, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

        }

        /**
         * Free values return true without consulting the feature; premium values defer to the
         * host's check.
         */
        private boolean doPremiumPhotoUpload(int value) {
            ProFeatureList proFeatureList = ProFeatureList.getInstance();
            ProFeatureList.ProFeature proFeature = proFeatureList.getProFeature(ProFeatureList.Features.PHOTO_UPLOAD);
            if (!isPremiumPhotoUploadValue(value)) {
                return true;
            }
            return isPremiumFeaturesEnabledForUser(proFeature);
        }

        /**
         * Mirrors the photo dialog, using the video arrays, the video premium set and the video
         * confirmation.
         */
        private void showVideoUploadNowDialog() {

            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = li.inflate(R.layout.video_upload_dialog, null);
            LinearLayout options = (LinearLayout) view.findViewById(R.id.video_upload_items);

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

            alertDialog.setCanceledOnTouchOutside(true);  // dismisses dialog if outside is touched

            for (int i = 0; i < mVideoUploadEntries.length; i++) {

                final String entry = mVideoUploadEntries[i];
                final int value = mVideoUploadValues[i];

                View proOptionView = li.inflate(R.layout.list_items_item_pro, null);
                TextView optionView = (TextView) proOptionView.findViewById(R.id.optionTextView);
                ImageView proRibbon = (ImageView) proOptionView.findViewById(R.id.optionProRibbon);
                if (isPremiumVideoUploadValue(value)) {
                    proRibbon.setVisibility(View.VISIBLE);
                } else {
                    proRibbon.setVisibility(View.GONE);
                }

                optionView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (doPremiumVideoUpload(value)) {
                            displayVideoUploadNowConfirmDialog(value);
                        }
                        alertDialog.dismiss();

                    }
                });
                optionView.setText(entry);
                options.addView(proOptionView);
            }

            alertDialog.setView(view, 0, 0, 0, 0);

            alertDialog.show();

        }

        /**
         * Same as the photo confirmation, with the video resources and
         * PushPhoneVideosToCloudAsyncTask.
         */
        private void displayVideoUploadNowConfirmDialog(final int value) {

            CharSequence message = null;
            if (value == 999999) {
                message = Html.fromHtml(getResources().getString(R.string.video_upload_all_confirmation_message));
            } else {
                message = getResources().getString(R.string.video_upload_confirmation_message, value);
            }
            showConfirmMessage(null, message, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.get()
                                    .addData("action", "user-media-upload-latest-attempt")
                                    .addData("media_type", "videos")
                                    .addData("num_items", Integer.toString(value))
                                    .recordKissMetricsEvent("Media-Upload-Settings");
                            new PushPhoneVideosToCloudAsyncTask(value).execute();
                            dialog.dismiss();
                        }
                    }, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

        }

        private boolean doPremiumVideoUpload(int value) {
            ProFeatureList proFeatureList = ProFeatureList.getInstance();
            ProFeatureList.ProFeature proFeature = proFeatureList.getProFeature(ProFeatureList.Features.VIDEO_UPLOAD);
            if (!isPremiumVideoUploadValue(value)) {
                return true;
            }
            return isPremiumFeaturesEnabledForUser(proFeature);
        }

        /**
         * Only these two photo counts are premium; video uses 20 and 999999 instead.
         */
        private boolean isPremiumPhotoUploadValue(int value) {
            return (value == 100 || value == 999999);
        }

        private boolean isPremiumVideoUploadValue(int value) {
            return (value == 20 || value == 999999);
        }

    }

    /**
     * Reads and changes the phone's priority ringer switch and alert text. Requests go out through
     * async tasks; replies come back as local broadcasts, and each request has a 10-second
     * timeout. Until the phone's current settings arrive, the text field stays disabled, and
     * non-premium users only get the refusing switch listener.
     */
    public static class PriorityRingerFragment extends AppSettingsFragment {

        private ServerSwitchPreference mPriorityRingerSwitch;
        private CustomEditTextPreference mPriorityRingerAlertTextEditText;
        private Handler mHandler;
        /**
         * Pending timeouts for update and retrieval requests. Each is cancelled when its matching
         * broadcast arrives, and both are cancelled in onDestroy.
         */
        private Runnable mUpdateSettingTimeoutRunnable;
        private Runnable mRetrieveSettingTimeoutRunnable;

        public PriorityRingerFragment() {
            super();
        }

        public PriorityRingerFragment(String fragmentResource) {
            super(fragmentResource);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mHandler = new Handler();

            boolean hasPremium = UserInfoHelper.isPremiumEnabled();
            mPriorityRingerSwitch = (ServerSwitchPreference) findPreference("pref_key_priority_ringer");
            if (mPriorityRingerSwitch != null) {
                // Non-premium listener, as in EmailSyncFragment: switching on runs the
                // EMERGENCY_RINGER premium check, the change is refused, and the switch is forced
                // unchecked after 500 ms.
                if (!hasPremium) {
                    mPriorityRingerSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean value = (Boolean) newValue;
                            if (value) {
                                ProFeatureList proFeatureList = ProFeatureList.getInstance();
                                ProFeatureList.ProFeature proFeature = proFeatureList.getProFeature(ProFeatureList.Features.EMERGENCY_RINGER);
                                isPremiumFeaturesEnabledForUser(proFeature);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPriorityRingerSwitch.setChecked(false);
                                    }
                                }, 500);
                            }
                            return false;
                        }
                    });
                }
            }
            mPriorityRingerAlertTextEditText = (CustomEditTextPreference) findPreference("pref_key_priority_ring_alert_text");
            if (mPriorityRingerAlertTextEditText != null) {
                // The alert text stays disabled until updatePriorityRingerUIElements receives the
                // phone's current settings.
                mPriorityRingerAlertTextEditText.setEnabled(false);
            }

            // The receivers are registered for the fragment's whole lifetime (onCreate to
            // onDestroy), not just while started as with EventBus. Replies that arrive while the
            // fragment is stopped can therefore still update the controls.
            LocalBroadcastManager broadcastManager = MyApp.getBroadcastManager();
            broadcastManager.registerReceiver(mPriorityRingAlertInfoReceivedReceiver,
                    new IntentFilter("com.pritevan.tablet.receivers.RING_ALERT_INFO_RECEIVED"));
            broadcastManager.registerReceiver(mPriorityRingAlertInfoTransactionCompletedReceiver,
                    new IntentFilter("com.pritevan.tablet.receivers.RING_ALERT_INFO_TRANSACTION_COMPLETED"));

            // Only premium users query the phone; others keep the disabled text field and the
            // refusing switch.
            if (hasPremium) {
                retrievePriorityRingerSettingsFromPhone();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            LocalBroadcastManager broadcastManager = MyApp.getBroadcastManager();
            broadcastManager.unregisterReceiver(mPriorityRingAlertInfoReceivedReceiver);
            broadcastManager.unregisterReceiver(mPriorityRingAlertInfoTransactionCompletedReceiver);
            removeRetrieveTimeoutCallback();
            removeUpdateTimeoutCallback();
        }

        @Override
        public void onStart() {
            super.onStart();
            EventBus.getDefault().register(this);
        }

        @Override
        public void onStop() {
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        public void removeUpdateTimeoutCallback() {
            if (mUpdateSettingTimeoutRunnable != null) {
                mHandler.removeCallbacks(mUpdateSettingTimeoutRunnable);
                mUpdateSettingTimeoutRunnable = null;
            }
        }

        public void removeRetrieveTimeoutCallback() {
            if (mRetrieveSettingTimeoutRunnable != null) {
                mHandler.removeCallbacks(mRetrieveSettingTimeoutRunnable);
                mRetrieveSettingTimeoutRunnable = null;
            }
        }

        /**
         * Starts the request for the phone's settings. A 10-second timeout shows a failure dialog
         * unless mPriorityRingAlertInfoReceivedReceiver cancels it first.
         */
        private void retrievePriorityRingerSettingsFromPhone() {
            showLoadingDialog();

            String message = getString(R.string.priority_ringer_settings_request_sent);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

            new GetPriorityRingerSettingsAsyncTask().execute();

            mRetrieveSettingTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.priority_ringer_settings_request_failed);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            };

            mHandler.postDelayed(mRetrieveSettingTimeoutRunnable, 10000);
        }

        /**
         * Sends the switch state and alert text together, so one request always carries both
         * values. A previous update timeout is cancelled before a new 10-second one is armed.
         */
        private void updatePriorityRingerSettingsOnPhone(boolean enabled, String alertText) {
            showLoadingDialog();

            String message = getString(R.string.priority_ringer_update_request_sent);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

            removeUpdateTimeoutCallback();

            mUpdateSettingTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.priority_ringer_update_request_failed);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            };

            mHandler.postDelayed(mUpdateSettingTimeoutRunnable, 10000);

            Analytics.get()
                    .recordKissMetricsEvent("priority-ring-alert-message-update-attempted");

            new SetPriorityRingerSettingsAsyncTask(enabled, alertText).execute();
        }

        private BroadcastReceiver mPriorityRingAlertInfoReceivedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Broadcasts are ignored for non-premium users, leaving the controls in their
                // initial state.
                if (!UserInfoHelper.isPremiumEnabled()) {
                    return;
                }

                String msgJSON = intent.getStringExtra("MSG_JSON");
                // An empty MSG_JSON is ignored, so the loading dialog and the retrieve timeout
                // stay active.
                if (!TextUtils.isEmpty(msgJSON)) {
                    dismissLoadingDialog();
                    removeRetrieveTimeoutCallback();
                    PriorityRinger priorityRinger = PriorityRingerHelper.getPriorityRinger(msgJSON);
                    updatePriorityRingerUIElements(priorityRinger);
                }
            }
        };

        private BroadcastReceiver mPriorityRingAlertInfoTransactionCompletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (!UserInfoHelper.isPremiumEnabled()) {
                    return;
                }

                String msgJSON = intent.getStringExtra("MSG_JSON");
                if (!TextUtils.isEmpty(msgJSON)) {
                    PriorityRingerTransaction priorityRingerTransaction = PriorityRingerHelper.getPriorityRingerTransaction(msgJSON);
                    // Only a parsed, successful transaction ends the wait. A failure or
                    // unparseable payload leaves the loading dialog up, and the update timeout
                    // shows its failure dialog after 10 s.
                    if (priorityRingerTransaction != null && priorityRingerTransaction.isSuccess()) {
                        dismissLoadingDialog();
                        removeUpdateTimeoutCallback();
                        PriorityRinger priorityRinger = priorityRingerTransaction.getPriorityRinger();
                        updatePriorityRingerUIElements(priorityRinger);
                        showSettingUpdatedToast();
                    }
                }
            }
        };

        /**
         * Draws the phone's settings and attaches the listeners that send changes; a null ringer
         * changes nothing. Each listener pairs its own new value with the other control's current
         * value, because updatePriorityRingerSettingsOnPhone always sends both.
         */
        private void updatePriorityRingerUIElements(PriorityRinger priorityRinger) {
            if (priorityRinger != null) {
                mPriorityRingerSwitch.setChecked(priorityRinger.isEnabled());
                mPriorityRingerSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean checked = (Boolean) newValue;
                        String alertText = mPriorityRingerAlertTextEditText.getText();
                        updatePriorityRingerSettingsOnPhone(checked, alertText);
                        return false;
                    }
                });

                String alertText = priorityRinger.getAlertText();
                mPriorityRingerAlertTextEditText.setEnabled(true);
                mPriorityRingerAlertTextEditText.setText(alertText);
                mPriorityRingerAlertTextEditText.setSummary(alertText);
                // The validator returns an error message to show, or null when the text is
                // acceptable. It trims surrounding spaces, rejects blank text, then rejects text
                // in which the resource regex finds a match.
                mPriorityRingerAlertTextEditText.setCustomEditTextPreferenceValidator(new CustomEditTextPreference.CustomEditTextPreferenceValidator() {
                    @Override
                    public String validate(String value) {
                        if (!TextUtils.isEmpty(value)) {
                            value = value.trim();
                        }
                        if (TextUtils.isEmpty(value)) {
                            Analytics.get()
                                    .recordKissMetricsEvent("priority-ring-alert-message-update-failed-blank");
                            return getString(R.string.priority_ringer_string_invalid_blank);
                        }
                        if (!isValidRingAlertStringValue(value)) {
                            Analytics.get()
                                    .recordKissMetricsEvent("priority-ring-alert-message-update-failed-invalid-char");
                            return getString(R.string.priority_ringer_string_invalid);
                        }
                        return null;
                    }
                });
                mPriorityRingerAlertTextEditText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String alertText = (String) newValue;
                        boolean checked = mPriorityRingerSwitch.isChecked();
                        updatePriorityRingerSettingsOnPhone(checked, alertText);
                        // Returning false keeps both controls as they were; a successful
                        // transaction broadcast redraws them with the phone's confirmed values.
                        return false;
                    }
                });
            }
        }

        /**
         * Surfaces errors from starting the retrieval task; other outcomes are handled by the
         * broadcasts and the timeout.
         */
        public void onEventMainThread(PriorityRingerSettingsRequestedEvent event) {
            if (!TextUtils.isEmpty(event.getErrorString())) {
                showMessage(getString(R.string.error), event.getErrorString());
            }
        }

        public void onEventMainThread(PriorityRingerSettingsUpdateSentEvent event) {
            if (!TextUtils.isEmpty(event.getErrorString())) {
                showMessage(getString(R.string.error), event.getErrorString());
            }

        }

        /**
         * The regex from resources describes forbidden content: find() succeeds on a match
         * anywhere in the value, and that makes the text invalid. So the method returns true only
         * when the pattern matches nowhere.
         */
        private boolean isValidRingAlertStringValue(String value) {
            Pattern p = Pattern.compile(getString(R.string.priority_ringer_string_regex));
            Matcher m = p.matcher(value);
            boolean b = m.find();
            return !b;
        }
    }

    /**
     * Top-level list of settings headers. It extends PreferenceFragment directly, so it has no
     * restore-default menu, no update toast and its own copy of the premium check.
     */
    public static class MainSettingsFragment extends PreferenceFragment {

        public MainSettingsFragment() {
            super();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.settings_headers_legacy);

            String accountName = AppPreferences.getInstance(getActivity())
                    .getAccountName();

            // The debug and test headers are removed unless the stored account name is non-empty
            // and TestAccountsCache lists it as a test account.
            if (TextUtils.isEmpty(accountName) || !TestAccountsCache.getInstance().isTestAccount(accountName)) {

                Preference debugPreference = findPreference("pref_header_key_debug");
                Preference testPreference = findPreference("pref_header_key_test");

                if (debugPreference != null) {
                    getPreferenceScreen().removePreference(debugPreference);
                }

                if (testPreference != null) {
                    getPreferenceScreen().removePreference(testPreference);
                }
            }

            Preference emailSyncPreference = findPreference("pref_header_key_email_sync");
            if (emailSyncPreference != null) {
                emailSyncPreference.setTitle(getEmailSyncSettingTitle(getActivity()));
            }

            Preference templatesPreference = findPreference("pref_header_key_templates");
            // Returning true consumes the click, so the header's normal navigation runs only when
            // the premium check passes. For example, a user without the TEMPLATE feature gets true
            // back and stays on this list.
            templatesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ProFeatureList proFeatureList = ProFeatureList.getInstance();
                    ProFeatureList.ProFeature proFeature = proFeatureList.getProFeature(ProFeatureList.Features.TEMPLATE);

                    return !isPremiumFeaturesEnabledForUser(proFeature);
                }
            });

            Preference draftsPreference = findPreference("pref_header_key_drafts");
            draftsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ProFeatureList proFeatureList = ProFeatureList.getInstance();
                    ProFeatureList.ProFeature proFeature = proFeatureList.getProFeature(ProFeatureList.Features.DRAFTS);

                    return !isPremiumFeaturesEnabledForUser(proFeature);
                }
            });

            Preference contactListsPreference = findPreference("pref_header_key_contact_lists");
            if (contactListsPreference != null) {
                contactListsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ProFeatureList proFeatureList = ProFeatureList.getInstance();
                        ProFeatureList.ProFeature proFeature = proFeatureList.getProFeature(ProFeatureList.Features.CONTACT_LIST);

                        return !isPremiumFeaturesEnabledForUser(proFeature);
                    }
                });
            }

            Preference blockedPreference = findPreference("pref_header_key_blocked_numbers");
            blockedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ProFeatureList proFeatureList = ProFeatureList.getInstance();
                    ProFeatureList.ProFeature proFeature = proFeatureList.getProFeature(ProFeatureList.Features.BLOCKED_NUMBERS);

                    return !isPremiumFeaturesEnabledForUser(proFeature);
                }
            });

        }

        @Override
        public void onResume() {
            super.onResume();
        }

        /**
         * Returns false when the host is not an AppFragmentActivity, which makes each gated header
         * consume its click.
         */
        boolean isPremiumFeaturesEnabledForUser(ProFeatureList.ProFeature feature) {
            if (getActivity() instanceof AppFragmentActivity) {
                return ((AppFragmentActivity) getActivity()).isPremiumFeaturesEnabledForUser(feature);
            }
            return false;
        }

    }

    /**
     * Base for the resource-backed screens. It loads preferences from an XML resource given by
     * name, saves that name for recreation, replaces the options menu with a single
     * restore-default item, and forwards dialogs and premium checks to the host activity.
     */
    public static class AppSettingsFragment extends PreferenceFragment {

        /**
         * Resource name. It is empty until the constructor or saved state sets it, and it is
         * reused by restoreDefaultPreferences.
         */
        String mFragmentResource = "";

        /**
         * The no-argument constructor is the one the framework uses when re-creating the fragment;
         * the resource name then comes from saved state in onCreate.
         */
        public AppSettingsFragment() {
        }

        public AppSettingsFragment(String fragmentResource) {
            mFragmentResource = fragmentResource;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The saved name is used only when no name was given through the constructor.
            if (TextUtils.isEmpty(mFragmentResource) && savedInstanceState != null) {
                mFragmentResource = savedInstanceState.getString("pref-resource");
            }

            addPreferencesFromResource(mFragmentResource);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putString("pref-resource", mFragmentResource);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            // Clearing first removes items already in the menu, leaving only restore-default with
            // id 1, which onOptionsItemSelected matches.
            menu.clear();
            menu.add(0, 1, 0, R.string.restore_default);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case 1: {
                    restoreDefaultPreferences();
                    return true;
                }
            }

            return false;
        }

        private void restoreDefaultPreferences() {
            // Clears every key in the default SharedPreferences file, not just this screen's. The
            // screen is then dropped and rebuilt from XML, so the widgets show the XML defaults
            // again.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().clear().commit();
            setPreferenceScreen(null);
            addPreferencesFromResource(mFragmentResource);
        }

        /**
         * getIdentifier resolves the name to an xml resource id in the app's own package, using
         * the application context's resources; it returns 0 when no such resource exists.
         */
        private void addPreferencesFromResource(String resource) {
            Context context = getActivity().getApplicationContext();
            Resources res = context.getResources();
            int id = res.getIdentifier(resource, "xml", context.getPackageName());
            addPreferencesFromResource(id);
        }

        /**
         * Each helper below forwards to the host only when it is an AppFragmentActivity; otherwise
         * the call does nothing.
         */
        void showLoadingDialog() {
            if (this.getActivity() instanceof AppFragmentActivity) {
                ((AppFragmentActivity)this.getActivity()).showLoadingDialog();
            }
        }

        void dismissLoadingDialog() {
            if (this.getActivity() instanceof AppFragmentActivity) {
                ((AppFragmentActivity)this.getActivity()).dismissLoadingDialog();
            }
        }

        void showMessage(String title, String message) {
            if (this.getActivity() instanceof AppFragmentActivity) {
                ((AppFragmentActivity)this.getActivity()).showMessage(title, message);
            }
        }

        void showConfirmMessage(CharSequence title, CharSequence message, String positiveName, DialogInterface.OnClickListener positiveListener,
                                String negativeName, DialogInterface.OnClickListener negativeListener) {
            if (this.getActivity() instanceof AppFragmentActivity) {
                ((AppFragmentActivity)this.getActivity()).showConfirmMessage(title, message, positiveName, positiveListener, negativeName, negativeListener);
            }
        }

        /**
         * Returns false when the host is not an AppFragmentActivity, so gated options are refused.
         */
        boolean isPremiumFeaturesEnabledForUser(ProFeatureList.ProFeature feature) {
            if (getActivity() instanceof AppFragmentActivity) {
                return ((AppFragmentActivity) getActivity()).isPremiumFeaturesEnabledForUser(feature);
            }
            return false;
        }

        /**
         * After the framework's own handling, shows the "setting updated" toast for any click on a
         * preference that has a key, except the listed keys; those report through their own
         * toasts, dialogs or events. Preferences without a key never show the toast, and the
         * framework's return value is passed through unchanged.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

            boolean rv = super.onPreferenceTreeClick(preferenceScreen, preference);

            boolean displayToast = true;

            if (preference.getKey() != null) {

                // No need to display a toast when the email sync options are enabled/disabled
                if (preference.getKey().equalsIgnoreCase("pref_key_email_sync") ||
                        preference.getKey().equalsIgnoreCase("pref_key_email_sync_phone_sync")) {
                    displayToast = false;
                }

                if (preference.getKey().equalsIgnoreCase("pref_key_send_log")) {
                    displayToast = false;
                }

                if (preference.getKey().equalsIgnoreCase("pref_key_clear_log")) {
                    displayToast = false;
                }

                if (preference.getKey().equalsIgnoreCase("pref_key_delete_message_sync")) {
                    displayToast = false;
                }
            } else {
                displayToast = false;
            }

            if (displayToast) {
                showSettingUpdatedToast();
            }

            return rv;
        }

        void showSettingUpdatedToast() {
            Toast.makeText(this.getActivity(), R.string.setting_updated, Toast.LENGTH_SHORT).show();
        }

        void showUpdatingSettingToast() {
            Toast.makeText(this.getActivity(), R.string.setting_updating, Toast.LENGTH_SHORT).show();
        }

    }
}
