/*
 * Holds a picked date and time as plain public fields, where -1 marks a part not yet chosen.
 */
package com.pritevan.tablet.messenger.data;

public class SelectedDateTime {

	public int mSelectedHourOfDay = -1;
	public int mSelectedMinute = -1;
	public int mSelectedYear = -1;
	public int mSelectedDay = -1;
	public int mSelectedMonth = -1;
	
	@Override
	public String toString() {
		// Output order is hour, minute, year, month, day; an untouched instance prints
		// "hourOfDay=-1, minute=-1, year=-1, month=-1, day=-1".
		StringBuilder sb = new StringBuilder();
		sb.append("hourOfDay=");
		sb.append(mSelectedHourOfDay);
		sb.append(", ");
		
		sb.append("minute=");
		sb.append(mSelectedMinute);
		sb.append(", ");
		
		sb.append("year=");
		sb.append(mSelectedYear);
		sb.append(", ");
		
		sb.append("month=");
		sb.append(mSelectedMonth);
		sb.append(", ");
		
		sb.append("day=");
		sb.append(mSelectedDay);
		
		return sb.toString();
	}
}
