/*
 * Turns a timestamp into short display text. getRelativeTimeSpanString chooses seconds, minutes or
 * hours phrasing from plural resources, based on the gap between two times and the minimum
 * resolution. It switches to a clock time or a month and day once the gap passes three hours or a
 * day. formatTimeStampString uses no relative phrasing and picks a layout by comparing calendar
 * year and day of year with the device clock.
 */
package com.pritevan.library.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Time;

import com.pritevan.library.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Relative time span and timestamp formatting helpers.
 */
public class DateUtils {

   public static CharSequence getRelativeTimeSpanString(Context context, long startTime, long currentTime, long minResolution, int flags) {
     // Supplies a 12-hour clock pattern, used for same-day times more than three hours away.
     return getRelativeTimeSpanString(context, startTime, currentTime, minResolution, flags, "h:mm a");
   }

   public static CharSequence getRelativeTimeSpanString(Context context, long startTime, long currentTime,
                                                        long minResolution, int flags, String defaultDateTimeFormat) {

      int count;
      Resources res = context.getResources();

      // Either abbreviation flag selects the abbrev_ plural resources.
      boolean abbrevRelative = (flags & (android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE
              | android.text.format.DateUtils.FORMAT_ABBREV_ALL)) != 0;
      // Equal times count as past, so a zero gap is formatted with the seconds-ago resource and
      // count 0.
      boolean past = (currentTime >= startTime);

      long second = 1000;
      long minute = 60 * second;
      long hour = 60 * minute;
      long day = 24 * hour;

      long difference = Math.abs(currentTime - startTime);
      // minResolution raises the smallest unit used: with a minResolution of one minute, a
      // 30-second gap skips this branch and reaches the minutes branch with count 0.
      if (difference < minute && minResolution < minute) {
         count = (int)(difference / second);
         if (past) {
            if (abbrevRelative) {
               return String.format(res.getQuantityString(R.plurals.abbrev_num_seconds_ago, count), count);
            }
            else {
               return String.format(res.getQuantityString(R.plurals.num_seconds_ago, count), count);
            }
         }
         else {
            if (abbrevRelative) {
               return String.format(res.getQuantityString(R.plurals.abbrev_in_num_seconds, count), count);
            }
            else {
               return String.format(res.getQuantityString(R.plurals.in_num_seconds, count), count);
            }
         }
      }
      else if (difference < hour && minResolution < hour) {
         // Integer division truncates, so a 119-second gap gives count 1.
         count = (int)(difference / minute);
         if (past) {
            if (abbrevRelative) {
               return String.format(res.getQuantityString(R.plurals.abbrev_num_minutes_ago, count), count);
            }
            else {
               return String.format(res.getQuantityString(R.plurals.num_minutes_ago, count), count);
            }
         }
         else {
            if (abbrevRelative) {
               return String.format(res.getQuantityString(R.plurals.abbrev_in_num_minutes, count), count);
            }
            else {
               return String.format(res.getQuantityString(R.plurals.in_num_minutes, count), count);
            }
         }
      }
      else if (difference < day && minResolution < day) {
         // Example: a 5-hour gap gives count 5, which exceeds 3, so the result is a clock time if
         // startTime falls today and a month and day otherwise. A 2-hour gap uses the hours plural
         // resources with count 2.
         count = (int)(difference / hour);
         if (count > 3) {
            Date date = new Date(startTime);
            // isToday checks against the device clock, not against currentTime.
            boolean isToday = android.text.format.DateUtils.isToday(startTime);
            if (isToday) {
               SimpleDateFormat sdf = new SimpleDateFormat(defaultDateTimeFormat, Locale.getDefault());
               return sdf.format(date);
            }
            else {
               SimpleDateFormat sdf = new SimpleDateFormat("MMM d", Locale.getDefault());
               return sdf.format(date);
            }
         }
         if (past) {
            if (abbrevRelative) {
               return String.format(res.getQuantityString(R.plurals.abbrev_num_hours_ago, count), count);
            }
            else {
               return String.format(res.getQuantityString(R.plurals.num_hours_ago, count), count);
            }
         }
         else {
            if (abbrevRelative) {
               return String.format(res.getQuantityString(R.plurals.abbrev_in_num_hours, count), count);
            }
            else {
               return String.format(res.getQuantityString(R.plurals.in_num_hours, count), count);
            }
         }
      }

      // Reached only for gaps of a day or more, or when minResolution is a day or larger. The year
      // is compared with the device clock, and a differing year is added on a second line.
      Time startT = new Time();
      startT.set(startTime);
      Time nowT = new Time();
      nowT.setToNow();

      if (startT.year != nowT.year) {
         SimpleDateFormat sdf = new SimpleDateFormat("MMM d\nyyyy", Locale.getDefault());
         Date date = new Date(startTime);
         return sdf.format(date);
      }
      else {
         SimpleDateFormat sdf = new SimpleDateFormat("MMM d", Locale.getDefault());
         Date date = new Date(startTime);
         return sdf.format(date);
      }
   }

   public static String formatTimeStampString(Context context, long millis) {
      return formatTimeStampString(context, millis, false);
   }

   /**
    * Different year gives month, day and year, plus the time when fullFormat is set. Same year but
    * a different day within three days gives month, day and time on two lines. Otherwise the
    * platform formatter prints the date, plus the time when fullFormat is set. On the same day it
    * prints just the time, or date and time when fullFormat is set.
    */
   public static String formatTimeStampString(Context context, long millis, boolean fullFormat) {

      Time startT = new Time();
      startT.set(millis);
      Time nowT = new Time();
      nowT.setToNow();

      int formatFlags = android.text.format.DateUtils.FORMAT_NO_NOON_MIDNIGHT
              | android.text.format.DateUtils.FORMAT_ABBREV_ALL
              | android.text.format.DateUtils.FORMAT_CAP_AMPM;

      if (startT.year != nowT.year) {
         if (fullFormat) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy h:mm a", Locale.getDefault());
            Date date = new Date(millis);
            return sdf.format(date);
         }
         else {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d\nyyyy", Locale.getDefault());
            Date date = new Date(millis);
            return sdf.format(date);
         }
      } else if (startT.yearDay != nowT.yearDay) {
         // Days are only compared within one year, so Dec 31 viewed on Jan 1 takes the year
         // branch; a future day gives a negative difference and also lands in the three-day
         // layout.
         int dayDiff = nowT.yearDay - startT.yearDay;
         if (dayDiff <= 3) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d\nh:mm a", Locale.getDefault());
            Date date = new Date(millis);
            return sdf.format(date);
         }
         // Commas from the locale's date output are stripped.
         return android.text.format.DateUtils.formatDateTime(context, millis,
                 fullFormat ? formatFlags | android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME :
                         formatFlags | android.text.format.DateUtils.FORMAT_SHOW_DATE).replaceAll(",", "");
      } else {
         return android.text.format.DateUtils.formatDateTime(context, millis,
                 fullFormat ? formatFlags | android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME :
                         formatFlags | android.text.format.DateUtils.FORMAT_SHOW_TIME).replaceAll(",", "");
      }
   }

}
