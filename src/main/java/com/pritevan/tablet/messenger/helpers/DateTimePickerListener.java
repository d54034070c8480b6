/*
 * Callback contract through which the picker hands back a validated date and time.
 */
package com.pritevan.tablet.messenger.helpers;

import com.pritevan.tablet.messenger.data.SelectedDateTime;

public interface DateTimePickerListener {

	void setSelectedDateTime(SelectedDateTime selectedDateTime);
}
