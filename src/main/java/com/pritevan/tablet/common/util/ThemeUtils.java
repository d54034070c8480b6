/*
 * Holds the app's colour-theme state in static fields and resolves theme styles and colours per
 * Screen. init loads the theme names and values from resources, records the device language and
 * reads the saved theme from AppPreferences; getters that find those arrays null run the same
 * loading against the application instance. getStyledTheme keeps one ColoredTheme and replaces it
 * only when the selected Theme differs from the one it serves. getTheme maps a Screen to a style
 * id through it, which getThemeResourceId and getThemeColor then query for one attribute.
 */
package com.pritevan.tablet.common.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.themes.ColoredTheme;
import com.pritevan.tablet.common.themes.DarkColoredTheme;
import com.pritevan.tablet.common.themes.DefaultColoredTheme;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.util.Locale;

public class ThemeUtils {

    public enum Theme {
        DEFAULT, DARK
    }

    public enum Screen {
        /* App defaults */
        DEFAULT,
        MESSAGING_PREFERENCE,
        MESSAGES,
        PHOTOS_VIDEOS,
        PHOTOS_VIDEOS_DIALOG,
        NEW_MESSAGE,
        QUICK_COMPOSE,
        SNOOZE_OPTIONS,
        PARTICIPANT_LIST,
        QUICK_REPLY,
        CONFIRM_RATE_LIMIT,
        INDETERMINATE_PROGRESS,
        POPUP,
        DATETIMEPICKER,
        SHAREWITH,
        GALLERY_ZOOM,
        SCHEDULER,
        DRAFTS,
        TEMPLATE,
        NEW_TEMPLATE,
        TEMPLATE_SELECTOR_DIALOG,
        BLOCKED_NUMBERS,
        CONTACT_LIST,
        DRAFTS_POPUP,
        BILLING,
        CARDENTRY,
        GOPROMODAL,
        CONTACTLIST_SELECTOR,
        USAGE,
        NEWS,
    }


    /**
     * Selected theme, set from preferences by init or directly by setColorTheme; getStyledTheme
     * compares it with coloredTheme to decide on a replacement.
     */
    private static Theme colorTheme = Theme.DEFAULT;

    private static ColoredTheme coloredTheme = new DefaultColoredTheme();

    private static String currentLocaleString;

    /**
     * Parallel arrays from resources: the entry at index i is the display text for the value at
     * the same index.
     */
    private static String[] colorThemeEntries;
    private static String[] colorThemeValues;

    public static void init(Context context) {

        buildThemeUtils(context);
    }

    /**
     * Resolves one attribute from the Screen's style, such as a drawable reference, returning 0
     * when the style does not define it; the TypedArray is recycled after the read.
     */
    public static int getThemeResourceId(Context context, Screen screen, int resourceId) {

        int value;
        int themeId = getTheme(screen);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                themeId, new int[]{resourceId});
        value = typedArray.getResourceId(0, 0);
        typedArray.recycle();

        return value;
    }

    public static int getThemeColor(Context context, Screen screen, int resourceId) {

        int value;
        int themeId = getTheme(screen);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                themeId, new int[]{resourceId});
        // Falls back to dark grey when the style does not define the attribute.
        value = typedArray.getColor(0, Color.DKGRAY);
        typedArray.recycle();

        return value;
    }

    public static int getDefaultTextColor(Context context, Screen screen) {

        return getThemeColor(context, screen, android.R.attr.textColor);
    }

    private static void buildThemeUtils(Context context) {

        initializeThemeSelectionValues(context);
        initializeTheme(context);
    }

    /**
     * Compares the current device language with the one recorded when the theme arrays were last
     * loaded; false means those arrays were read under another language.
     */
    public static boolean isCurrentLanguageSameAsSystemLanguage() {

        return Locale.getDefault().getLanguage().equalsIgnoreCase(currentLocaleString);
    }

    public static void initializeThemeSelectionValues(Context context) {

        currentLocaleString = Locale.getDefault().getLanguage();

        colorThemeEntries = context.getResources().getStringArray(R.array.color_theme_entries);
        colorThemeValues = context.getResources().getStringArray(R.array.color_theme_values);
    }

    private static void initializeTheme(Context context) {

        // The stored name is upper-cased to match the enum, e.g. "dark" becomes DARK; a name
        // matching no constant makes valueOf throw IllegalArgumentException.
        colorTheme = Theme.valueOf(AppPreferences.getColorTheme(context).toUpperCase());
    }

    /**
     * Case-insensitive linear search of the values array; returns the entry at the matching index,
     * or "" when nothing matches.
     */
    public static String getColorThemeDescription(final String value) {

        final String[] values = getColorThemeValues();

        String description = "";
        for (int i = 0; i < values.length; i++) {
            if (value.equalsIgnoreCase(values[i])) {
                description = getColorThemeEntries()[i];
                break;
            }
        }

        return description;
    }

    public static String[] getColorThemeEntries() {

        if (colorThemeEntries == null) {

            buildThemeUtils(MyApp.getInstance());
        }

        return colorThemeEntries;
    }

    public static String[] getColorThemeValues() {

        if (colorThemeValues == null) {

            buildThemeUtils(MyApp.getInstance());
        }

        return colorThemeValues;
    }

    public static void setColorTheme(final String value) {

        // Only the enum changes here; the matching ColoredTheme is built lazily on the next
        // getStyledTheme call.
        colorTheme = Theme.valueOf(value.toUpperCase());
    }

    public static Theme getColorTheme() {

        return colorTheme;
    }

    /**
     * Any theme other than DARK maps to DefaultColoredTheme.
     */
    private static ColoredTheme getStyledTheme() {

        if (colorTheme != coloredTheme.getTheme()) {

            switch (colorTheme) {

                case DARK:
                    coloredTheme = new DarkColoredTheme();
                    break;

                default:
                    coloredTheme = new DefaultColoredTheme();
            }
        }

        return coloredTheme;
    }

    public static int getChipTextColor() {

        return getStyledTheme().getChipTextColor();
    }

    public static int getChipAvatarId() {

        return getStyledTheme().getChipAvatarId();
    }

    public static int getSwipeRefreshProgressBackgroundColor() {

        return getStyledTheme().getSwipeRefreshProgressBackgroundColor();
    }

    public static int[] getSwipeRefreshColorSchemeResources() {

        // Always white, whatever theme is selected.
        return new int[]{android.R.color.white, android.R.color.white, android.R.color.white};
    }

    public static int getConversationListItemAvatarNormalId(final boolean isDark) {

        return getStyledTheme().getConversationListItemAvatarNormalId(isDark);
    }

    public static int getMessageListItemAvatarId() {

        return getStyledTheme().getMessageListItemAvatarId();
    }

    public static int getTheme(final Screen screen) {

        // One null check triggers loading of both arrays and the saved theme together, so the
        // styled theme below reflects preferences.
        if (colorThemeValues == null) {

            buildThemeUtils(MyApp.getInstance());
        }

        int screenTheme = getStyledTheme().getScreenTheme(screen);

        return screenTheme;
    }
}
