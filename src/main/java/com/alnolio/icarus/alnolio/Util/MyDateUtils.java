package com.alnolio.icarus.alnolio.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates on the device clock, and their text in a given SimpleDateFormat pattern.
 */
public class MyDateUtils {

    public static Date getNowDate() {
        return new Date();
    }

    public static Date getDateAfterDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * A negative count gives a time in the past.
     */
    public static Date getDateAfterSeconds(int seconds) {
        return new Date(System.currentTimeMillis() + seconds * 1000L);
    }

    public static String getDateStr(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * Returns null when the text does not fit the pattern.
     */
    public static Date getDateFromStr(String dateStr, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(dateStr);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /**
     * True when the first yyyy-MM-dd day is later than the second; false when either is unreadable.
     */
    public static boolean isDateOneBigger(String dateStr1, String dateStr2) {
        Date date1 = getDateFromStr(dateStr1, "yyyy-MM-dd");
        Date date2 = getDateFromStr(dateStr2, "yyyy-MM-dd");
        return date1 != null && date2 != null && date1.after(date2);
    }
}
