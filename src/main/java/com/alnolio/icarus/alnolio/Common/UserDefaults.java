/*
 * Stores small values in SharedPreferences, and each key gets its own preferences file named after
 * that key. Ints, booleans and dates are written with apply, which saves in the background. Dates
 * are kept as "yyyy-MM-dd HH:mm:ss" strings. It also counts SMS sends for each day, and it builds
 * key names that start with the current user's username, so each user's data stays apart.
 */
package com.alnolio.icarus.alnolio.Common;

import android.content.Context;
import android.content.SharedPreferences;

import com.avos.avoscloud.AVUser;
import com.alnolio.icarus.alnolio.SurveyorApplication;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.util.Date;

public class UserDefaults {

    public static void saveInt(String key, int v) {
        getSharedPreferences(key).edit().putInt(key, v).apply();
    }

    public static int readInt(String key, int defaultV) {
        return getSharedPreferences(key).getInt(key, defaultV);
    }

    public static void saveBool(String key, boolean v) {
        getSharedPreferences(key).edit().putBoolean(key, v).apply();
    }

    public static boolean readBool(String key, boolean defaultV) {
        return getSharedPreferences(key).getBoolean(key, defaultV);
    }

    /**
     * When nothing is saved under the key, the current time is formatted and then parsed back, so
     * the result is now, cut down to whole seconds.
     */
    public static Date readDateStr(String key) {
        Date date = MyDateUtils.getNowDate();
        String dateStr = MyDateUtils.getDateStr(date, "yyyy-MM-dd HH:mm:ss");
        return MyDateUtils.getDateFromStr(getSharedPreferences(key).getString(key, dateStr), "yyyy-MM-dd HH:mm:ss");
    }

    public static void saveDateStr(String key, Date date) {
        String dateStr = MyDateUtils.getDateStr(date, "yyyy-MM-dd HH:mm:ss");
        getSharedPreferences(key).edit().putString(key, dateStr).apply();
    }

    /**
     * The count lives in a file named key + "phonecout", with entries "dateStr" and "count". When
     * the date is missing it defaults to today, so the first call raises 0 to 1. If the count was
     * 3 yesterday, the first send today saves today's date and resets the count to 1.
     */
    public static void savePhoneSmsCount(String key) {//按天累计发送次数
        String key2 = String.format("%sphonecout", key);
        Date date = MyDateUtils.getNowDate();
        String dateStr = MyDateUtils.getDateStr(date, "yyyy-MM-dd");
        String dateStrOld = getSharedPreferences(key2).getString("dateStr", dateStr);
        if (!dateStrOld.equals(dateStr)) {
            getSharedPreferences(key2).edit().putString("dateStr", dateStr).apply();
            getSharedPreferences(key2).edit().putInt("count", 1).apply();
        } else {
            int count = getSharedPreferences(key2).getInt("count", 0);
            getSharedPreferences(key2).edit().putString("dateStr", dateStr).apply();
            getSharedPreferences(key2).edit().putInt("count", count + 1).apply();
        }
    }

    /**
     * Returns 0 once the saved date is not today, so the count shows only today's sends even
     * before the next save resets it.
     */
    public static int readPhoneSmsCount(String key) {
        String key2 = String.format("%sphonecout", key);
        Date date = MyDateUtils.getNowDate();
        String dateStr = MyDateUtils.getDateStr(date, "yyyy-MM-dd");
        String dateStrOld = getSharedPreferences(key2).getString("dateStr", dateStr);
        if (!dateStrOld.equals(dateStr)) {
            return 0;
        } else {
            return getSharedPreferences(key2).getInt("count", 0);
        }

    }

    /**
     * The key names the preferences file and is also the entry inside it, so every key is stored
     * in a file of its own.
     */
    private static SharedPreferences getSharedPreferences(String key) {
        return SurveyorApplication.getInstance().getSharedPreferences(key, Context.MODE_PRIVATE);

    }


    //测验完成题目集合
    public static String getExerciseDoneRightKey() {
        return String.format("%sexercisedoneright", AVUser.getCurrentUser().getUsername());

    }

    //考试完成题目集合
    public static String getExamDoneKey() {
        return String.format("%sexamdone", AVUser.getCurrentUser().getUsername());

    }

    //收藏考试题
    public static String getCollectChapterKey() {
        return String.format("%scollectchapter", AVUser.getCurrentUser().getUsername());

    }

    //错误考试题
    public static String getWrongChapterKey() {
        return String.format("%swrongchapter", AVUser.getCurrentUser().getUsername());

    }

    public static String getWrongShowKey() {
        return String.format("%swrongshow", AVUser.getCurrentUser().getUsername());

    }

}
