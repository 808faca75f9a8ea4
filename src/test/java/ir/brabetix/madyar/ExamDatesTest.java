package ir.brabetix.madyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ir.brabetix.madyar.Entities.Exam;
import ir.brabetix.madyar.utils.DateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jalali exam dates as DateUtils and Exam read them; the Gregorian days were checked by hand. */
@RunWith(RobolectricTestRunner.class)
public class ExamDatesTest {

    private static final String FORMAT = "yyyy/MM/dd-HH:mm";

    private static long millis(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
    }

    private static long parse(String date) {
        return DateUtils.getPersianDateFromString(date, FORMAT).toDate().getTime();
    }

    @Test
    public void jalaliDatesTurnIntoTheirGregorianDayAndTime() {
        assertEquals(millis(2024, Calendar.MARCH, 20, 8, 30), parse("1403/01/01-08:30"));
        // the last day of a common year and of a leap year
        assertEquals(millis(2024, Calendar.MARCH, 19, 23, 59), parse("1402/12/29-23:59"));
        assertEquals(millis(2021, Calendar.MARCH, 20, 0, 0), parse("1399/12/30-00:00"));
        // the second half of the year has 30-day months
        assertEquals(millis(2021, Calendar.SEPTEMBER, 30, 14, 5), parse("1400/07/08-14:05"));
    }

    @Test
    public void unreadableDateGivesNull() {
        assertNull(DateUtils.getPersianDateFromString("1400/ab/08-14:05", FORMAT));
    }

    @Test
    public void examStartIsMinusOneWhenBlankOrUnreadable() {
        Exam exam = new Exam();
        exam.StartDate = "  ";
        assertEquals(-1, exam.getStartDateMillis());
        exam.StartDate = "not a date";
        assertEquals(-1, exam.getStartDateMillis());
    }
}
