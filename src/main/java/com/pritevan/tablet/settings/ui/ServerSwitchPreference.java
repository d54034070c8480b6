/*
 * A settings switch whose toggle only asks the preference's change listener and then flips the
 * switch back. After the superclass binds the row, onBindView finds the first Switch in the widget
 * frame and attaches a shared inner listener.
 */
package com.pritevan.tablet.settings.ui;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.pritevan.tablet.common.util.Log;

public class ServerSwitchPreference extends SwitchPreference {
    /**
     * One instance is reused on every rebind.
     */
    private final Listener mListener = new Listener();

    public ServerSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Set up the custom widget listener
        LinearLayout widgetFrame = (LinearLayout) view.findViewById(android.R.id.widget_frame);

        View checkableView = null;
        Log.v("ServerSwitchPreference", "onBindView - widgetFrame child count: " + widgetFrame.getChildCount());
        // Takes the first Switch child; if there is none, no listener is attached.
        for (int i = 0; i < widgetFrame.getChildCount(); i++) {
            if (widgetFrame.getChildAt(i) instanceof Switch) {
                checkableView = widgetFrame.getChildAt(i);
                break;
            }
        }
        Log.v("ServerSwitchPreference", "onBindView - checkableView is null: " + (checkableView == null));

        if (checkableView != null && checkableView instanceof Checkable) {
            if (checkableView instanceof Switch) {
                ((Switch) checkableView).setOnCheckedChangeListener(mListener);
            }
        }
    }

    private class Listener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.v("ServerSwitchPreference", "onCheckChanged - called");
            callChangeListener(isChecked);
            // Undoes the visible toggle, whatever callChangeListener returned.
            buttonView.setChecked(!isChecked);
        }
    }
}
