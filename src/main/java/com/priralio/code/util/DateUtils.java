/*
 * Date and time helpers: shared formatters, current and relative dates, weekday lookup,
 * string-to-timestamp parsing, start of day, day-slice indexing, a daily alarm at 00:01, a
 * meal-period code and seconds-to-clock strings. SimpleDateFormat keeps mutable state, so the
 * shared static instances should be used from one thread at a time. Formatting and Calendar math
 * use the device's default zone, except addDayBreakAlarm, which works in GMT+8.
 */
package com.priralio.code.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Each format takes the default locale and time zone when the class loads; this one separates
     * milliseconds with a colon.
     */
    public static final SimpleDateFormat YMD_HMsSSS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    public static final SimpleDateFormat YMD_HMS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat YMD_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat YMD_HM_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat MD_HM_FORMAT = new SimpleDateFormat("MM-dd HH:mm");
    public static final SimpleDateFormat HM_FORMAT = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat HMS_FORMAT = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat MD_FORMAT = new SimpleDateFormat("MM-dd");
    /**
     * Index 0 is Sunday through 6 for Saturday, matching Calendar.DAY_OF_WEEK - 1.
     */
    public static final String WEEKS[] = {"星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * 获得当前时间,格式自定义
     *
     * @return
     */
    public static String formateCurrentTime(String formater) {
        // A null or empty pattern returns an error message as if it were a result; an invalid
        // pattern makes the SimpleDateFormat constructor throw IllegalArgumentException.
        if (TextUtils.isEmpty(formater))
            return "formater can't be Null!";
        SimpleDateFormat format = new SimpleDateFormat(formater);
        // DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds.
        return format.format(Calendar.getInstance().getTimeInMillis());
    }

    public static String formateTimeStamp(long millis, SimpleDateFormat format) {
        if (format == null)
            return "formater can't be Null!";
        return format.format(millis);
    }

    /**
     * 获得当前时间, 格式化如"1999-10-25 23:10:10"
     *
     * @return
     */
    public static String getNowTimeText() {
        return YMD_HMS_FORMAT.format(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * 获得当前日期, 格式化如"1999-10-25"
     *
     * @return
     */
    public static String getNowDateText() {
        return YMD_FORMAT.format(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * 获得当前时间, 格式化如"1999-10-25 11:11"
     *
     * @return
     */
    public static String getNowMinutesText() {
        return YMD_HM_FORMAT.format(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * 获得几天前的日期, like "1999-10-25"
     *
     * @return
     */
    public static String getNowBeforeTimeText(int day) {
        Calendar calendar = Calendar.getInstance();
        // The Calendar is lenient, so an out-of-range day of year rolls into the adjacent year.
        // Example: January 3 minus 5 gives day -2, which resolves to December 29 of the previous
        // (non-leap) year.
        calendar.set(Calendar.DAY_OF_YEAR, (calendar.get(Calendar.DAY_OF_YEAR) - day));
        // MONTH is zero-based, hence +1; fields are not zero-padded, so the result reads
        // "1999-3-5" rather than YMD_FORMAT's "1999-03-05".
        return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获得几天后的日期, like "1999-10-25"
     *
     * @return
     */
    public static String getNowAfterTimeText(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_YEAR, (calendar.get(Calendar.DAY_OF_YEAR) + day));
        return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获得某个日期几天后的日期, like "1999-10-25"
     *
     * @return
     */
    public static String getAfterTimeText(String aTime, int day) {
        // If parsing fails, the calendar stays at the current time, so the offset is applied to
        // today.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(YMD_FORMAT.parse(aTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.set(Calendar.DAY_OF_YEAR, (calendar.get(Calendar.DAY_OF_YEAR) + day));
        return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获得日期的星期
     *
     * @param time
     * @return
     */
    public static int getWeekZone(String time) {
        ParsePosition position = new ParsePosition(0);
        // The ParsePosition overload returns null instead of throwing, so unparsable text yields
        // 0, the same value as Sunday. Results run from 0 (Sunday) to 6 (Saturday).
        Date newTime = YMD_HMS_FORMAT.parse(time, position);
        if (newTime == null)
            return 0;
        Calendar calndar = Calendar.getInstance();
        calndar.setTime(newTime);
        int weekYear = calndar.get(Calendar.DAY_OF_WEEK) - 1;
        if (weekYear < 0)
            weekYear = 0;
        return weekYear;
    }

    /**
     * 获得今天是星期几 1-7
     *
     * @return
     */
    public static int getTodayWeek() {
        Calendar calndar = Calendar.getInstance();
        calndar.setTime(new Date(Calendar.getInstance().getTimeInMillis()));
        int weekYear = calndar.get(Calendar.DAY_OF_WEEK) - 1;
        weekYear = weekYear < 0 ? 0 : weekYear;
        // Moves Sunday from 0 to 7, giving Monday = 1 through Sunday = 7.
        if (weekYear == 0)
            weekYear = 7;
        return weekYear;
    }

    public static int getDayOfTime(long timeStamp) {
        Calendar calndar = Calendar.getInstance();
        calndar.setTime(new Date(timeStamp));
        return calndar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获得日期的星期
     *
     * @param timeStamp
     * @return
     */
    public static String getWeekOfTime(long timeStamp) {
        Calendar calndar = Calendar.getInstance();
        calndar.setTime(new Date(timeStamp));
        int weekYear = calndar.get(Calendar.DAY_OF_WEEK) - 1;
        weekYear = weekYear < 0 ? 0 : weekYear;
        // Example: a Monday has DAY_OF_WEEK 2, which gives index 1 and the second entry of WEEKS.
        return WEEKS[weekYear];
    }

    /**
     * 将时间转化为时间戳
     *
     * @param time
     * @return
     */
    public static long getTime(String time) {
        ParsePosition position = new ParsePosition(0);
        // Parses in the default time zone; unparsable text returns 0.
        Date newTime = YMD_HMS_FORMAT.parse(time, position);
        if (newTime == null)
            return 0;
        Calendar calndar = Calendar.getInstance();
        calndar.setTime(newTime);
        return calndar.getTimeInMillis();
    }

    public static void main(String[] args) {
        long time = getTime("2018-03-27 10:49:31");
        System.out.println("" + time);
    }

    /**
     * 获得今天的时间戳
     *
     * @return
     */
    public static long getDayBreakTime() {
        // Midnight at the start of today in the default time zone, as epoch milliseconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取某天的时间戳
     *
     * @param date
     * @return
     */
    public static long getSpecifiedTimeStamp(int date) {
        // Code 1 is today's midnight; 2 goes back 6 days, so the range covers 7 days including
        // today; 3 goes back 29 days, covering 30. Any other code returns 0. Days are fixed
        // 86,400,000 ms steps.
        long timeStamp = 0L;
        if (date == 1) {
            timeStamp = getDayBreakTime();
        } else if (date == 2) {
            timeStamp = getDayBreakTime() - 6L * 24 * 60 * 60 * 1000;
        } else if (date == 3) {
            timeStamp = getDayBreakTime() - 29L * 24 * 60 * 60 * 1000;
        }
        return timeStamp;
    }

    /**
     * @param timeStamp
     * @param radix     时间片段的约束因子
     * @return
     */
    public static int getDayTimeIndex(long timeStamp, int radix) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeStamp));
        // Seconds since midnight, from 0 to 86,399.
        int typeIndex = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);
        // Splits the day into radix slices of 86400 / radix seconds. Example: radix 24 gives 3600
        // s slices, so 13:30:00 (48,600 s) gives 13. The result stays in 0..radix-1 only when
        // radix divides 86,400; radix must be from 1 to 86,400, or the divisor is zero.
        typeIndex = typeIndex / (24 * 60 * 60 / radix);
        return typeIndex;
    }

    public static long getCurrentMillis(){
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis();
    }

    /**
     * @param millis 时间毫秒数
     * @return 日期格式化
     */
    public static String getYYMMDDFormate(long millis) {
        return YMD_FORMAT.format(millis);
    }

    /**
     * 添加凌晨广播
     *
     * @param pendingIntent
     */
    public static void addDayBreakAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar currentCalendar = Calendar.getInstance();
        // The trigger is next day at 00:01 in GMT+8 whatever the device zone; the log below
        // formats it in the device zone, so it shows 00:01:00 only when the device runs in GMT+8.
        currentCalendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        currentCalendar.add(Calendar.DATE, 1);
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0);//设置在次日0点1分，天/小时/分/秒/毫秒
        currentCalendar.set(Calendar.MINUTE, 1);
        currentCalendar.set(Calendar.SECOND, 0);
        currentCalendar.set(Calendar.MILLISECOND, 0);
        long triggerAtTime = currentCalendar.getTimeInMillis();
        Log.e("DayBreakAlarmReciver", "凌晨广播 " + formateTimeStamp(triggerAtTime, YMD_HMS_FORMAT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //升级到了4.4以上版本，当前版本的间隔执行方法已经不被支持了
            // The exact alarm fires once (add it again for the next day): a repeating one on the same
            // intent would replace it with an inexact one.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
        } else {
            // setRepeating with the same PendingIntent replaces the one-shot alarm just set,
            // leaving a daily repeat starting at the same trigger time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
            //重复的alarm，每天刷新一次
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    /**
     * 获取当前餐段Type
     * 1：10:00-14:59
     * 2：15:00-19:59
     * 0：其他时段
     *
     * @return
     */
    public static int getMealType() {
        Date date = new Date();
        // Hour of day in the device's default zone, read through the deprecated Date.getHours.
        int hour = date.getHours();
        int type = 0;
        // Only hours 10 to 19 produce a non-zero type. Example: 14 gives 1, 15 gives 2, and 8 or
        // 20 give 0.
        if (hour < 6 || hour >= 10) {
            if (hour >= 10 && hour < 15) {
                type = 1;
            } else if (hour >= 15 && hour < 20) {
                type = 2;
            }
        }
        return type;
    }

    /**
     * 秒转化为时分秒
     *
     * @param second
     * @return
     */
    public static String secToHMS(int second) {
        // Zero or negative gives "00:00"; under an hour gives "mm:ss"; otherwise "HH:mm:ss",
        // capped at "99:59:59" once hours exceed 99. Example: 3725 gives 62 minutes, so hours 1,
        // minute 2 and seconds 3725 - 3600 - 120 = 5, which formats as "01:02:05".
        String second_string = "00:00";
        if (second > 0) {
            int hours, minute, sec, mindiv;
            mindiv = second / 60;
            if (mindiv < 60) {  //mindif 分钟 都小于60的情况
                minute = mindiv;  //整数部分为分钟 分钟直接赋值
                sec = (second % 60);  //秒
                second_string = unitFormat(minute) + ":" + unitFormat(sec);
            } else {   //分钟大于60的情况
                hours = mindiv / 60;
                if (hours > 99)
                    return "99:59:59";
                minute = mindiv % 60;
                sec = second - hours * 3600 - minute * 60;
                second_string = unitFormat(hours) + ":" + unitFormat(minute) + ":" + unitFormat(sec);
            }
        }
        return second_string;
    }

    /**
     * 秒转化为分秒
     *
     * @param second
     * @return
     */
    public static String secToMS(int second) {
        String second_string = "00:00";
        if (second > 0) {
            int minute, sec, mindiv;
            mindiv = second / 60;
            if (mindiv < 60) {  //mindif 分钟 都小于60的情况
                minute = mindiv;  //整数部分为分钟 分钟直接赋值
                sec = (second % 60);  //秒
                second_string = unitFormat(minute) + ":" + unitFormat(sec);
            } else {   //分钟大于60的情况
                // An hour or more does not fit "mm:ss", so a placeholder is returned; for example,
                // 125 seconds gives "02:05" but 3600 gives "--:--".
                second_string = "--:--";
            }
        }
        return second_string;
    }

    private static String unitFormat(int second) {
        String s = "";
        // Pads 0–9 to two digits; negative values and values of 10 or more are printed unchanged.
        if (second >= 0 && second < 10)
            s = "0" + Integer.toString(second);
        else
            s = "" + second;
        return s;
    }
}
