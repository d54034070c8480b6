package com.pritevan.tablet.common.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fourmob.datetimepicker.R;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.pritevan.tablet.common.util.ThemeUtils;

/**
 * Date picker that relabels the done button, uses the app theme, and ignores dismiss() until
 * setDismiss(true) has been called.
 */
public class CustomDatePickerDialog extends DatePickerDialog {

	/**
	 * @param callBack
	 *            How the parent is notified that the date is set.
	 * @param year
	 *            The initial year of the dialog.
	 * @param monthOfYear
	 *            The initial month of the dialog.
	 * @param dayOfMonth
	 *            The initial day of the dialog.
	 */
	public static CustomDatePickerDialog newInstance(
			DatePickerDialog.OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth) {
		// Vibration defaults to on.
		return newInstance(callBack, year, monthOfYear, dayOfMonth, true);
	}

	public static CustomDatePickerDialog newInstance(
			DatePickerDialog.OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth, boolean vibrate) {
		CustomDatePickerDialog ret = new CustomDatePickerDialog();
		ret.initialize(callBack, year, monthOfYear, dayOfMonth, vibrate);
		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		Button doneButton = (Button) view.findViewById(R.id.done);
		// R here is the picker library's resources, so the label string needs the app's fully
		// qualified R.
		doneButton.setText(com.pritevan.tablet.R.string.datetimepicker_setdate);

		return view;
	}

	/**
	 * Starts false, so by default calls to dismiss() do nothing.
	 */
	private boolean mDismissable;

	public void setDismiss(boolean dismiss) {
		mDismissable = dismiss;
	}

	private boolean isDismissable() {
		return mDismissable;
	}

	@Override
	public void dismiss() {
		if (isDismissable()) {
			super.dismiss();
		}
	}

	@Override
	public int getTheme() {
		return ThemeUtils.getTheme(ThemeUtils.Screen.DATETIMEPICKER);
	}

}
