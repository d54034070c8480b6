/*
 * Time picker dialog that relabels its done button with the app's set-time string and takes its
 * theme from ThemeUtils. It ignores dismiss() until setDismiss(true) has been called.
 */
package com.pritevan.tablet.common.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fourmob.datetimepicker.R;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

public class CustomTimePickerDialog extends TimePickerDialog {

	public static CustomTimePickerDialog newInstance(
			TimePickerDialog.OnTimeSetListener callBack, int hourOfDay,
			int minute, boolean is24HourMode) {
		// Vibration defaults to on.
		return newInstance(callBack, hourOfDay, minute, is24HourMode, true);
	}

	public static CustomTimePickerDialog newInstance(
			TimePickerDialog.OnTimeSetListener callBack, int hourOfDay,
			int minute, boolean is24hour, boolean vibrate) {
		CustomTimePickerDialog ret = new CustomTimePickerDialog();
		ret.initialize(callBack, hourOfDay, minute, is24hour, vibrate);
		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The button id comes from the picker library's resources, while the label comes from the
		// app's own resources.
		Button doneButton = (Button) view.findViewById(R.id.done_button);
		doneButton.setText(com.pritevan.tablet.R.string.datetimepicker_settime);
		return view;
	}

	private boolean mDismissable;

	public void setDismiss(boolean dismiss) {
		mDismissable = dismiss;
	}

	private boolean isDismissable() {
		return mDismissable;
	}

	@Override
	public void dismiss() {
		// mDismissable starts false, so a new dialog stays open when dismiss() is called until
		// setDismiss(true) is used.
		if (isDismissable()) {
			super.dismiss();
		}
	}

	@Override
	public int getTheme() {
		return ThemeUtils.getTheme(ThemeUtils.Screen.DATETIMEPICKER);
	}
}
