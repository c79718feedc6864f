/*
 * Static date and time helpers on the device's default time zone. They truncate timestamps to
 * local midnight, measure time since midnight, and format calendars, microsecond timestamps,
 * millisecond timestamps and second counts into fixed strings. Padding goes through StringUtils,
 * and the micros-based methods divide by 1000 before filling a GregorianCalendar.
 */
package dssl.client.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class CalendarUtils {

  /**
   * Clears the hour, minute, second and millisecond fields, so a call at 14:35:20.123 returns
   * local midnight at the start of that day.
   */
  public static long getCurrentDateInMillis() {
    Calendar cal = new GregorianCalendar();
    cal.setTimeInMillis(System.currentTimeMillis());
    cal.set(Calendar.MILLISECOND, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.HOUR_OF_DAY, 0);

    return cal.getTimeInMillis();
  }

  /**
   * Same truncation as above, applied to a given millisecond timestamp instead of the current
   * clock.
   */
  public static long getDateInMillisFromTimeInMillis(long timeInMillis) {
    Calendar cal = new GregorianCalendar();
    cal.setTimeInMillis(timeInMillis);
    cal.set(Calendar.MILLISECOND, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.HOUR_OF_DAY, 0);

    return cal.getTimeInMillis();
  }

  /**
   * Milliseconds elapsed since local midnight, e.g. 3,600,000 at 01:00:00.000, from the current
   * time minus getCurrentDateInMillis.
   */
  public static long getCurrentDayTimeInMillis() {
    Calendar cal = new GregorianCalendar();
    cal.setTimeInMillis(System.currentTimeMillis());
    return cal.getTimeInMillis() - getCurrentDateInMillis();
  }

  /**
   * Builds day-month-year joined by "-". MONTH is zero-based, so January (0) is passed on as 1,
   * and the year is not padded.
   */
  public static String getDateFromCalendar(Calendar cal) {
    return StringUtils.twoDigitString(cal.get(Calendar.DAY_OF_MONTH)) +
      "-" + StringUtils.twoDigitString(cal.get(Calendar.MONTH) + 1) +
      "-" + cal.get(Calendar.YEAR);

  }

  /**
   * Integer division drops the sub-millisecond part of the microsecond input before formatting as
   * in getDateFromCalendar.
   */
  public static String getDateFromMicros(long micros) {
    Calendar cal = new GregorianCalendar();
    cal.setTimeInMillis(micros / 1000);
    return getDateFromCalendar(cal);
  }


  public static String getTimeFromCalendar(Calendar cal) {
    return StringUtils.twoDigitString(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
      StringUtils.twoDigitString(cal.get(Calendar.MINUTE)) + ":" +
      StringUtils.twoDigitString(cal.get(Calendar.SECOND));
  }

  /**
   * Takes a count of seconds, e.g. 3725 splits into hh 1, mm 2, ss 5. Each part goes through
   * twoDigitString, and the parts are joined with " : ".
   */
  public static String getDurationString(long duration) {
    long hh = duration/3600;
    duration = duration % 3600;
    long mm = duration/60;
    duration = duration % 60;
    long ss = duration;

    return StringUtils.twoDigitString(hh) + " : " + StringUtils.twoDigitString(mm) +
            " : " + StringUtils.twoDigitString(ss);
  }

  public static String convertDateTime(long alertTime) {
    Calendar cal = new GregorianCalendar();
    // Input is microseconds, as in getDateFromMicros.
    cal.setTimeInMillis(alertTime / 1000);
    String result = cal.get(Calendar.YEAR) + "-" + StringUtils.twoDigitString(cal.get(Calendar.MONTH) + 1)
            + "-" + StringUtils.twoDigitString(cal.get(Calendar.DAY_OF_MONTH));
    return result + " " + getTimeFromCalendar(cal);
  }

  /**
   * Treats the input as microseconds. Anything that falls before year 2000 in local time,
   * including 0, counts as invalid.
   */
  public static boolean isValidDate(long alertTime) {
    Calendar cal = new GregorianCalendar();
    cal.setTimeInMillis(alertTime / 1000);
    return cal.get(Calendar.YEAR) > 1999;
  }

  /**
   * Same year-month-day part as convertDateTime, without the time of day.
   */
  public static String convertToDate(long alertTime) {
    Calendar cal = new GregorianCalendar();
    cal.setTimeInMillis(alertTime / 1000);
    String result = cal.get(Calendar.YEAR) + "-" + StringUtils.twoDigitString(cal.get(Calendar.MONTH) + 1)
            + "-" + StringUtils.twoDigitString(cal.get(Calendar.DAY_OF_MONTH));
    return result;
  }

  /**
   * Current wall-clock time as hour, minute and second plus a millisecond part from
   * threeDigitString, with no date.
   */
  public static String getTimestampForLog() {
    Calendar cal = new GregorianCalendar();
    cal.setTimeInMillis(System.currentTimeMillis());
    String result = StringUtils.twoDigitString(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
      StringUtils.twoDigitString(cal.get(Calendar.MINUTE)) + ":" +
      StringUtils.twoDigitString(cal.get(Calendar.SECOND)) + "." +
      StringUtils.threeDigitString(cal.get(Calendar.MILLISECOND));
    return result;

  }

  /**
   * Takes milliseconds, unlike the micros-based methods above, and joins year, month, day, hour,
   * minute and second with no separators.
   */
  public static String getTimestampFor(long timestamp) {
    Calendar cal = new GregorianCalendar();
    cal.setTimeInMillis(timestamp);
    String date = cal.get(Calendar.YEAR) +
            StringUtils.twoDigitString(cal.get(Calendar.MONTH) + 1) + StringUtils.twoDigitString(cal.get(Calendar.DAY_OF_MONTH));
    String time = StringUtils.twoDigitString(cal.get(Calendar.HOUR_OF_DAY)) +
            StringUtils.twoDigitString(cal.get(Calendar.MINUTE)) +
            StringUtils.twoDigitString(cal.get(Calendar.SECOND));
    return date + time;
  }
}
