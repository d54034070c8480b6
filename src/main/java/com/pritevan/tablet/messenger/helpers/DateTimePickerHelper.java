/*
 * Runs a two-step scheduling picker: a date dialog opens first, and a valid date then opens a time
 * dialog. Both dialog callbacks write into one shared SelectedDateTime, so the time check can only
 * run after the date callback has filled in year, month and day. Past dates are rejected, as are
 * times less than five minutes from now. Only a valid time reaches the listener.
 */
package com.pritevan.tablet.messenger.helpers;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.CustomDatePickerDialog;
import com.pritevan.tablet.common.ui.CustomTimePickerDialog;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.messenger.data.SelectedDateTime;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimePickerHelper {
	
	/**
	 * initialDatetime, when non-null, seeds both dialogs; when null, the time dialog is later
	 * moved to a rounded start a few minutes ahead.
	 */
	public static void displayDateTimePicker(final FragmentActivity activity, final DateTimePickerListener dateTimePickerListener, Date initialDatetime) {
		
		final FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        
		final Calendar now = Calendar.getInstance();
		
		if (initialDatetime != null) {
			now.setTime(initialDatetime);
		}

		// Shared by both callbacks below; the date callback fills the day fields and the time
		// callback fills hour and minute.
		final SelectedDateTime selectedDateTime = new SelectedDateTime();
        
        // Built before the date dialog so that onDateSet can set its start time and header and
        // then show it.
        final CustomTimePickerDialog customTimePickerDialog = CustomTimePickerDialog.newInstance(
				null,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                false,
                false);
        
        
        customTimePickerDialog.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                
            	selectedDateTime.mSelectedHourOfDay = hourOfDay;
            	selectedDateTime.mSelectedMinute = minute;
            	
            	// Earliest allowed moment: now plus five minutes. For example, at 14:00 choosing
            	// 14:04 today is rejected and 14:05 is accepted.
            	Calendar minTime = Calendar.getInstance(Locale.getDefault());
				minTime.add(Calendar.MINUTE, 5);

				// Seconds and milliseconds stay at the current clock values, so only year through
				// minute come from the picks.
				Calendar selectedTime = Calendar.getInstance();
				selectedTime.set(Calendar.YEAR, selectedDateTime.mSelectedYear);
				selectedTime.set(Calendar.MONTH, selectedDateTime.mSelectedMonth);
				selectedTime.set(Calendar.DAY_OF_MONTH, selectedDateTime.mSelectedDay);
				selectedTime.set(Calendar.HOUR_OF_DAY, selectedDateTime.mSelectedHourOfDay);
				selectedTime.set(Calendar.MINUTE, selectedDateTime.mSelectedMinute);

            	if (selectedTime.getTime().getTime() >= minTime.getTime().getTime()) {
				
					// The dismiss flag is set, and the listener told, only on a valid time; an
					// invalid one shows the error and leaves the dialog's flag unset.
					customTimePickerDialog.setDismiss(true);
					
					if (dateTimePickerListener != null) {
						dateTimePickerListener.setSelectedDateTime(selectedDateTime);
					}
	            	
            	} else {
            		Util.showMessage(activity, activity.getString(R.string.error), activity.getString(R.string.scheduledMessageError));
            	}
            }
        });

		CustomDatePickerDialog datePickerDialog = CustomDatePickerDialog.newInstance(null, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH), true);


		datePickerDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePickerDialog datePickerDialog, int selectedYear, int selectedMonth, int selectedDay) {
				
				CustomDatePickerDialog customDatePickerDialog = (CustomDatePickerDialog)datePickerDialog;
				
				// selectedDate keeps the current time of day, so choosing today compares as equal
				// or later and passes; any earlier day fails.
				Calendar currentDate = Calendar.getInstance(Locale.getDefault());
				Calendar selectedDate = Calendar.getInstance(Locale.getDefault());
				selectedDate.set(Calendar.YEAR, selectedYear);
				selectedDate.set(Calendar.MONTH, selectedMonth);
				selectedDate.set(Calendar.DAY_OF_MONTH, selectedDay);

				if (currentDate.getTimeInMillis() > selectedDate.getTimeInMillis()) {
					// we have an error here (selected date is earlier than today)
					Util.showMessage(activity, activity.getString(R.string.error), activity.getString(R.string.datetimepicker_invalid_date));
					return;
				}
				
				// Date fields are stored only after the past-date check, so a rejected pick leaves
				// the shared object untouched.
				customDatePickerDialog.setDismiss(true);
					
				selectedDateTime.mSelectedYear = selectedYear;
				selectedDateTime.mSelectedMonth = selectedMonth;
				selectedDateTime.mSelectedDay = selectedDay;

				// for a brand new event, the time picker starts at least five minutes from now, on a five-minute step
				if (initialDatetime == null) {
					// Worked example: at 10:02, +5 gives 10:07, remainder 2, +3 gives 10:10; at
					// 10:05, +5 gives 10:10, remainder 0, +5 more gives 10:15.
					Calendar selectedCalendar = Calendar.getInstance(Locale.getDefault());
					selectedCalendar.add(Calendar.MINUTE, 5);
					int remainderMinutes = selectedCalendar.get(Calendar.MINUTE) % 5;
					if (remainderMinutes != 0) {
						 selectedCalendar.add(Calendar.MINUTE, 5-remainderMinutes);
					} else if (remainderMinutes == 0) {
						selectedCalendar.add(Calendar.MINUTE, 5);
					}
					int minute = selectedCalendar.get(Calendar.MINUTE);
					int hourOfDay = selectedCalendar.get(Calendar.HOUR_OF_DAY);
					customTimePickerDialog.setStartTime(hourOfDay, minute);
				}

				// A fresh calendar, so the header shows the chosen day and not the rounded start
				// time.
				Calendar selectedCalendar = Calendar.getInstance(Locale.getDefault());
				selectedCalendar.set(Calendar.YEAR, selectedDateTime.mSelectedYear);
				selectedCalendar.set(Calendar.MONTH, selectedDateTime.mSelectedMonth);
				selectedCalendar.set(Calendar.DAY_OF_MONTH, selectedDateTime.mSelectedDay);

				// Header shows the full month name, a two-digit day and a four-digit year in the
				// default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
				customTimePickerDialog.setHeaderTitle(sdf.format(selectedCalendar.getTime()));
				customTimePickerDialog.setVibrate(true);
				customTimePickerDialog.show(supportFragmentManager, "timepicker");

				// The time dialog is shown before the date dialog is dismissed.
				customDatePickerDialog.dismiss();
			}
		});
		datePickerDialog.setVibrate(true);
		// Years offered run from the current (or initial) year through four years later.
		datePickerDialog.setYearRange(now.get(Calendar.YEAR), now.get(Calendar.YEAR) + 4);
		// Tapping a day does not close the dialog; onDateSet decides when it closes.
		datePickerDialog.setCloseOnSingleTapDay(false);
		datePickerDialog.show(supportFragmentManager, "datepicker");
    	
	}

}
