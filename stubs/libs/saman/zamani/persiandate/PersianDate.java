// Stand-in for PersianDate (saman.zamani.persiandate): a Jalali (Solar Hijri) date-time with its
// conversion to java.util.Date, written from the app's callers.
package saman.zamani.persiandate;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PersianDate {

    // 1 Farvardin 1403 fell on 20 March 2024; every other date is counted from it.
    private static final int ANCHOR_YEAR = 1403;
    private static final int ANCHOR_G_YEAR = 2024, ANCHOR_G_MONTH = Calendar.MARCH, ANCHOR_G_DAY = 20;

    private final int year, month, day, hour, minute, second;

    PersianDate(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /** The Gregorian instant of this Jalali wall-clock time in the default time zone. */
    public Date toDate() {
        Calendar cal = new GregorianCalendar();
        cal.clear();
        cal.set(ANCHOR_G_YEAR, ANCHOR_G_MONTH, ANCHOR_G_DAY, hour, minute, second);
        cal.add(Calendar.DAY_OF_MONTH, daysBeforeYear(year) + dayOfYear(month, day) - 1);
        return cal.getTime();
    }

    /** The 33-year arithmetic rule: 8 leap years in every 33. */
    static boolean isLeap(int year) {
        return Math.floorMod(25 * year + 11, 33) < 8;
    }

    /** Days from 1 Farvardin of the anchor year to 1 Farvardin of the given year (negative before it). */
    private static int daysBeforeYear(int year) {
        int days = 0;
        for (int y = ANCHOR_YEAR; y < year; y++) days += isLeap(y) ? 366 : 365;
        for (int y = year; y < ANCHOR_YEAR; y++) days -= isLeap(y) ? 366 : 365;
        return days;
    }

    /** 1-based day of the year: the first six months have 31 days, the next five 30, Esfand 29 or 30. */
    private static int dayOfYear(int month, int day) {
        return (month <= 6 ? (month - 1) * 31 : 186 + (month - 7) * 30) + day;
    }
}
