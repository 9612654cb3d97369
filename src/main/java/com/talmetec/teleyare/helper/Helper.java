/*
 * Formats dates, copies and deletes files, checks the locale and opens the new-contact form.
 * m_getDateFields reads the date fields from the ICU Persian calendar on API 24 and above with a
 * Persian default locale. Otherwise it reads them from java.util.Calendar in the default time
 * zone. The getStringDate overloads then format those fields, and the long overloads only wrap the
 * millis in a Date. File work is delegated to Apache Commons IO.
 */
package com.talmetec.teleyare.helper;

import android.app.Activity;
import android.content.Intent;
import android.icu.util.ULocale;
import android.os.Build;
import android.provider.ContactsContract;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Helper {

    /** "date - time", e.g. "1402/01/05 - 08:30"; ViewManager splits it at " - ". */
    public static String getStringDate(long millis) {
        return getStringDate(new Date(millis));
    }

    public static String getStringDate(Date date) {
        int[] fields = m_getDateFields(date);
        // Year padded to four digits, the rest to two: 5 January 2024, 8:30 in a non-Persian
        // locale gives "2024/01/05 - 08:30".
        return String.format("%04d/%02d/%02d - %02d:%02d", fields[0], fields[1], fields[2], fields[3], fields[4]);
    }

    /** The date alone; format receives the year, the month and the day. */
    public static String getStringDate(long millis, String format) {
        return getStringDate(new Date(millis), format);
    }

    public static String getStringDate(Date date, String format) {
        int[] fields = m_getDateFields(date);
        // Extra arguments are ignored, so a format may use fewer than three specifiers; more than
        // three makes String.format throw. "%d/%02d/%02d" gives "2024/01/05".
        return String.format(format, fields[0], fields[1], fields[2]);
    }

    /** year, month (from 1), day, hour, minute; in the Iranian calendar for a Persian locale. */
    private static int[] m_getDateFields(Date date) {
        // android.icu exists only from API 24, so an older device with a Persian locale falls back
        // to the Gregorian fields below.
        if (isLocalePersian() && Build.VERSION.SDK_INT >= 24) {
            android.icu.util.Calendar persian = android.icu.util.Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
            persian.setTime(date);
            // android.icu numbers its fields as java.util.Calendar does
            return new int[]{persian.get(Calendar.YEAR), persian.get(Calendar.MONTH) + 1,
                    persian.get(Calendar.DAY_OF_MONTH), persian.get(Calendar.HOUR_OF_DAY), persian.get(Calendar.MINUTE)};
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar counts months from 0, so January reads 0 and is returned as 1.
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)};
    }

    /** Copies the stream (closed afterwards) to dirPath/fileName. */
    public static boolean copyAssetToSDCARD(InputStream in, String dirPath, String fileName) {
        try {
            // Commons IO creates missing parent directories and overwrites an existing file; any
            // IOException is logged and reported as false.
            FileUtils.copyInputStreamToFile(in, new File(dirPath, fileName));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteDirectory(File directory) {
        // Deletes the directory with all its contents and never throws; false when the directory
        // is null or could not be removed.
        return FileUtils.deleteQuietly(directory);
    }

    public static boolean isLocalePersian() {
        // Only the language code is compared, so Persian in any region counts.
        return "fa".equals(Locale.getDefault().getLanguage());
    }

    /** Opens the contacts app's new-contact form filled in; the user has confirmed the addition. */
    public static void addAsContactConfirmed(Activity activity, String name, String phone, String email) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        // With the raw-contacts content type, the insert action opens the contacts editor with the
        // name, phone and email extras already filled in.
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        activity.startActivity(intent);
    }
}
