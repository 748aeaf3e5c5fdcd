/*
 * Turns a past UTC timestamp into a short label relative to the current clock. The public method
 * checks three cases in order. A different local calendar year gives a day, month and year date.
 * The same year with more than a week elapsed gives a day and month date. Anything else gives a
 * single elapsed unit. Both date cases use static formatters that are built once for the class.
 */
package ru.yandex.golem.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class TimeSinceUtils {

  private static final SimpleDateFormat NOT_THE_SAME_YEAR_FORMAT = new SimpleDateFormat("dd MMM yy");

  private static final SimpleDateFormat THE_SAME_YEAR_BUT_MORE_THAN_ONE_WEEK_FORMAT = new SimpleDateFormat("dd MMM");

  /**
   * Build the 'time since' string from the event point till now. If the event happened in another year, or in the same year
   * but more than 1 week ago, it returns the date in short format. Otherwise it returns the elapsed time. Example: 21 Feb, 4d, 25m.
   */
  public static String buildTimeSinceForStartTimeInMillisTillNow(final long timeSinceUTCInMillis) {
    // The clock is read once, so the year check and the elapsed difference use the same instant.
    final long currentTimeUTCInMillis = System.currentTimeMillis();

    String timeSinceAsString;
    // The year is checked before the elapsed time, so an event three days ago that falls in the
    // previous year gets the year format, not "3d".
    if (!theSameYear(currentTimeUTCInMillis, timeSinceUTCInMillis)) {
      timeSinceAsString = buildTimeSinceForNotTheSameYear(timeSinceUTCInMillis);
    } else if (moreThanOneWeek(currentTimeUTCInMillis - timeSinceUTCInMillis)) {
        timeSinceAsString = buildTimeSinceForMoreThanOneWeekPeriod(timeSinceUTCInMillis);
      } else {
        timeSinceAsString = buildTimeSinceForTheSameDay(currentTimeUTCInMillis - timeSinceUTCInMillis);
      }
    return timeSinceAsString;
  }

  private static final boolean theSameYear(final long firstTimeUTC, final long secondTimeUTC) {
    Calendar firstDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    firstDate.setTimeInMillis(firstTimeUTC);
    // The zone is switched after the millis are set, so get(YEAR) reports the year in the device's
    // zone rather than in UTC.
    firstDate.setTimeZone(TimeZone.getDefault());
    int firstDateYear = firstDate.get(Calendar.YEAR);

    Calendar secondDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    secondDate.setTimeInMillis(secondTimeUTC);
    secondDate.setTimeZone(TimeZone.getDefault());
    int secondDateYear = secondDate.get(Calendar.YEAR);

    return firstDateYear == secondDateYear;
  }

  private static boolean moreThanOneWeek(final long timeInMillis) {
    // This is 7 × 86,400,000 ms; a difference of exactly seven days does not count as more than a
    // week.
    return timeInMillis > 604800000;
  }

  /**
   * Truncates to the largest whole unit, e.g. 3,700,000 ms → 3700 s → 61 m → 1 h → "1h"; from 24 h
   * up to a week it yields days.
   */
  private static String buildTimeSinceForTheSameDay(final long timeInMillis) {
    final long timeInSeconds = timeInMillis / 1000;
    String timeSinceString;
    if (timeInSeconds < 60) {
      timeSinceString = timeInSeconds + "s";
    } else {
      long timeInMinutes = timeInSeconds / 60;
      if (timeInMinutes < 60) {
        timeSinceString = timeInMinutes + "m";
      } else {
        long timeInHours = timeInMinutes / 60;
        if (timeInHours < 24) {
          timeSinceString = timeInHours + "h";
        } else {
          long timeInDays = timeInHours / 24;
          timeSinceString = timeInDays + "d";
        }
      }
    }
    return timeSinceString;
  }
  private static String buildTimeSinceForMoreThanOneWeekPeriod(final long timeInMillis) {
    return THE_SAME_YEAR_BUT_MORE_THAN_ONE_WEEK_FORMAT.format(new Date(timeInMillis));
  }
  private static String buildTimeSinceForNotTheSameYear(final long timeInMillis) {
    return NOT_THE_SAME_YEAR_FORMAT.format(new Date(timeInMillis));
  }
}
