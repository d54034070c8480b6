/*
 * Hosts the scheduled-events screen. It applies the scheduler theme, inflates the list layout and
 * puts a refresh icon in the title bar. Tapping the icon posts a request on the default EventBus
 * to reload the scheduled events.
 */
package com.pritevan.tablet.scheduler.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.scheduler.events.RetrieveScheduledEventsEvent;

import de.greenrobot.event.EventBus;

public class SchedulerListActivity extends AppFragmentActivityImpl {

    private int currentThemeId = R.style.DefaultSchedulerTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        currentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.SCHEDULER);
        setTheme(currentThemeId);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.scheduler_list_wrapper);

        setTitle(R.string.overflowScheduler);
        setTitleAction(IconHelper.getIcon(this, MaterialIcons.md_cached, Color.WHITE, 24), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new RetrieveScheduledEventsEvent());
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected int getActiveDrawerItem() {
        // Returns 3 as the navigation drawer entry marked active for this screen.
        return 3;
    }


}
