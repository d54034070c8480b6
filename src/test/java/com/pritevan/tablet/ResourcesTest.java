package com.pritevan.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void inflatesAGivenLayoutThroughTheApplication() {
        // the given R.java's number for activity_startup is kept by res/values/public.xml
        assertEquals(2131623982, R.layout.activity_startup);
        View view = LayoutInflater.from(MyApp.getInstance()).inflate(R.layout.activity_startup, null);
        assertNotNull(view.findViewById(R.id.splashProgressBar));
        assertEquals(MyApp.getInstance().getString(R.string.app_name),
                ((TextView) ((android.view.ViewGroup) view).getChildAt(1)).getText().toString());
    }
}
