/*
 * Parses a date string with the given pattern into a PersianDate. Any exception from parsing gives
 * null instead, so callers must check for null.
 */
package ir.brabetix.madyar.utils;

import saman.zamani.persiandate.PersianDate;
import saman.zamani.persiandate.PersianDateFormat;

public class DateUtils {

    public static PersianDate getPersianDateFromString(String sDate, String format) {
        PersianDateFormat df = new PersianDateFormat();
        try {
            return df.parse(sDate, format);
        } catch (Exception e) {

        }
        return null;
    }
}
