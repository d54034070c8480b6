/*
 * Applies the NEWS screen theme from ThemeUtils before the inherited news screen builds its views,
 * which is why setTheme comes before super.onCreate.
 */
package com.pritevan.tablet.common.ui;

import android.os.Bundle;

import com.pritevan.library.ui.ApplicationNewsActivity;
import com.pritevan.tablet.common.util.ThemeUtils;

public class NewsActivity extends ApplicationNewsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme( ThemeUtils.getTheme( ThemeUtils.Screen.NEWS));
        super.onCreate(savedInstanceState);
    }
}
