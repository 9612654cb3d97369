/*
 * Pins the text Helper.getStringDate makes from a local time in two locales: an English one
 * showing Gregorian dates and a Persian one. Each test sets the default locale, and the After
 * method puts back the locale captured when the instance was built, so later tests are not
 * affected.
 */
package com.talmetec.teleyare.helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    /**
     * JUnit builds a fresh instance for every test, so this always holds the locale from before
     * the current test.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months count from zero, so month - 1 turns 3 into March. Seconds are zeroed,
        // but milliseconds keep whatever getInstance gave, which the minute-level text does not
        // show.
        calendar.set(year, month - 1, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    /** ViewManager.getDistanceDateOfText takes the time after " - ". */
    @Test
    public void getStringDateJoinsTheDateAndTheTimeWithADash() {
        Locale.setDefault(Locale.ENGLISH);

        assertEquals("2024/03/05 - 08:07", Helper.getStringDate(time(2024, 3, 5, 8, 7)));
        // The expected text shows that the given pattern is filled with year, month and day only,
        // with no time part.
        assertEquals("2024/03/05", Helper.getStringDate(time(2024, 3, 5, 8, 7), "%02d/%02d/%02d"));
    }

    /** The Persian screens show the Iranian calendar (in Persian digits), as the server's "jDate" texts do. */
    @Test
    public void aPersianLocaleGetsTheIranianCalendar() {
        Locale.setDefault(new Locale("fa"));

        // 15 June 2024 is day 26 of the third month of the Iranian year 1403, written in Persian
        // digits, with the time after the same " - ".
        assertEquals("۱۴۰۳/۰۳/۲۶ - ۱۲:۰۰",
                Helper.getStringDate(time(2024, 6, 15, 12, 0)));
    }
}
