/*
 * Most public methods go through two private helpers: parse turns text into a Date, either with
 * one given pattern or by trying PARSE_FORMATS in turn, and print formats a Date with a pattern
 * and passes null through. Each format call builds a new non-lenient SimpleDateFormat in the
 * Russian locale, in UTC only for patterns ending in a quoted Z and otherwise in the device's
 * zone. No formatter is kept between calls, so the methods share no mutable state. The strict
 * variants throw ParseException where the others return null, and a few methods compute day
 * counts, day ranges, layovers and parts of the day from parsed times.
 */
package com.privilix.privilix.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date conversions between the servers' texts and what the screens show. Server times are ISO
 * 8601 in UTC ("2021-03-04T10:15:00.000Z"); picker texts are "yyyy-MM-dd" and "HH:mm"; the hotel
 * and calendar screens pass "dd.MM.yyyy" and "dd MMM yyyy". Shown texts are in Russian.
 * Text that cannot be parsed gives null.
 */
public class DateHelper {

    /**
     * Month and weekday names are printed in Russian, and "MMM" or "MMMM" text must be Russian to
     * parse.
     */
    private static final Locale RU = new Locale("ru");
    public static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String DAY_FORMAT = "yyyy-MM-dd";
    // Tried in order by parse(); the ISO forms with Z are read as UTC.
    private static final String[] PARSE_FORMATS = {
            SERVER_FORMAT, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm", DAY_FORMAT, "dd.MM.yyyy HH:mm", "dd.MM.yyyy"};

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe and keeps state
     * between calls.
     */
    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, RU);
        // The XXX patterns take their offset from the text itself, and every other pattern reads
        // and prints in the device's default zone.
        if (pattern.endsWith("'Z'")) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient, so out-of-range fields such as month 13 or day 32 fail instead of rolling
        // over into the next month or year.
        sdf.setLenient(false);
        return sdf;
    }

    private static Date parse(String text, String pattern) {
        if (text == null) return null;
        try {
            // parse(String) stops where the pattern ends and ignores any text after it, so a short
            // pattern would also accept a longer text; that is why PARSE_FORMATS lists the longer
            // forms first.
            return format(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Reads any of the servers' and pickers' date texts; digits alone are taken as a number. */
    private static Date parse(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String value = text.trim();
        // Text made only of digits is taken as epoch milliseconds: "1614852900000" becomes that
        // instant without any pattern being tried.
        if (value.matches("\\d+")) return new Date(Long.parseLong(value));
        // The first pattern that parses wins, so "2021-03-04T10:15:00.000+03:00" fails the two
        // quoted-Z forms and is read by the ".SSSXXX" form.
        for (String pattern : PARSE_FORMATS) {
            Date date = parse(value, pattern);
            if (date != null) return date;
        }
        // Tried last, so the texts that convertDateToString_ddMMMyyyy prints can be read back
        // here.
        return parse(value, "dd MMM yyyy");
    }

    private static String print(Date date, String pattern) {
        return date != null ? format(pattern).format(date) : null;
    }

    private static String print(String text, String pattern) {
        // Any text parse accepts can be reformatted; unreadable text gives null rather than an
        // exception.
        return print(parse(text), pattern);
    }

    /** Server format */

    public static Date getDateFromString(String date) {
        return parse(date);
    }

    /**
     * Written in UTC with a literal Z, so 13:15 local time on a UTC+3 device becomes
     * "…T10:15:00.000Z".
     */
    public static String convertDateToServerFormat(Date date) {
        return print(date, SERVER_FORMAT);
    }

    public static String convertDateToCongressServerFormat(Date date) {
        return print(date, SERVER_FORMAT);
    }

    /**
     * The day only, in the device's zone, with no time and no Z.
     */
    public static String convertDateToKassaServerFormat(Date date) {
        return print(date, DAY_FORMAT);
    }

    public static String convertDateToRestaurantFormat(Date date) {
        return print(date, DAY_FORMAT);
    }

    /** Shown dates */

    /** "4 марта 2021". */
    public static String getDateInNormalFormat(Date date) {
        return print(date, "d MMMM yyyy");
    }

    public static String getDateInNormalFormat(Date date, String pattern) {
        return print(date, pattern);
    }

    public static String fromServerToNormalDate(String date) {
        // A UTC server time is shown in the device's zone: "2021-03-03T22:30:00.000Z" on a UTC+3
        // device falls on 4 March.
        return print(date, "d MMMM yyyy");
    }

    public static String fromServerToNormalDate(Date date) {
        return print(date, "d MMMM yyyy");
    }

    public static String convertDiscussionDate(String date) {
        return print(date, "dd.MM.yyyy");
    }

    public static String convertDiscussionDate(Date date) {
        return print(date, "dd.MM.yyyy");
    }

    public static String convertDiscussionTime(String date) {
        // Hours and minutes on the device's clock, whatever zone the text carried.
        return print(date, "HH:mm");
    }

    public static String convertDiscussionTime(Date date) {
        return print(date, "HH:mm");
    }

    public static String convertDateToString_ddMMMyyyy(Date date) {
        return print(date, "dd MMM yyyy");
    }

    public static String convertDateToString_ddMMMyyyy(String date) {
        return print(date, "dd MMM yyyy");
    }

    public static String convertDateToString_HHmm(Date date) {
        return print(date, "HH:mm");
    }

    public static String convertDateToString_HHmm(String date) {
        return print(date, "HH:mm");
    }

    /** "04.03", a day cell of the meeting-room calendar. */
    public static String convertDateToString_ddMM(Date date) {
        return print(date, "dd.MM");
    }

    public static String convertStringTo_ddMMMyyyy(String date) {
        return print(date, "dd MMM yyyy");
    }

    public static String convertStringTo_HHmm(String date) {
        return print(date, "HH:mm");
    }

    /** Picker texts */

    /** Reads a date picker's "yyyy-MM-dd". */
    public static Date convertFlightDate(String date) {
        // Gives local midnight of that day; trailing text after the day is ignored, as with any
        // single-pattern parse.
        return parse(date, DAY_FORMAT);
    }

    /** Reads a time picker's "HH:mm". */
    public static Date convertTransferTime(String time) {
        // With no date in the pattern, the result is that time on 1 January 1970 in the device's
        // zone.
        return parse(time, "HH:mm");
    }

    public static String convertDateTo_dd_MMM_yyyy(String date) {
        return print(date, "dd MMM yyyy");
    }

    public static String convertDateToRestBooking(String date) {
        return print(date, "d MMMM yyyy");
    }

    public static String convertDateToRestBooking(Date date) {
        return print(date, "d MMMM yyyy");
    }

    public static String convertDateToChatHotel(String date) {
        return print(date, "dd MMM yyyy");
    }

    public static String convertDateToChatHotel(Date date) {
        return print(date, "dd MMM yyyy");
    }

    public static String convertDateToChatRestaurants(String date) {
        return print(date, "d MMMM yyyy, HH:mm");
    }

    public static String convertDateToWeatherDate(String date) {
        return print(date, "EEEE, d MMMM");
    }

    /**
     * Unlike the other converters, unreadable or empty text throws ParseException here instead of
     * giving null.
     */
    public static String convertDateToTransferTimeFormatFromServer(String date) throws ParseException {
        return format("HH:mm").format(strict(date));
    }

    public static String convertDateToTransferDateFormatFromServer(String date) throws ParseException {
        return format("d MMMM yyyy").format(strict(date));
    }

    private static Date strict(String date) throws ParseException {
        Date parsed = parse(date);
        // Error offset 0, because parse reports no position for the failure.
        if (parsed == null) throw new ParseException("Unparseable date: " + date, 0);
        return parsed;
    }

    /** Hotel and calendar texts ("dd.MM.yyyy" and "dd MMM yyyy") */

    public static Date convertDateFrom_ddMMyyyy(String date) {
        // Only this one pattern is tried; any other form gives null.
        return parse(date, "dd.MM.yyyy");
    }

    public static String convertDateTo_ddMMyyyy(Date date) {
        return print(date, "dd.MM.yyyy");
    }

    public static String convertString_From_ddMMyyyy_To_ddMMMyyyy(String date) {
        // "04.03.2021" comes out as the same day in the "dd MMM yyyy" form; other forms give null.
        return print(parse(date, "dd.MM.yyyy"), "dd MMM yyyy");
    }

    public static String convertStringFrom_ddMMyyyy_To_yyyyMMdd(String date) {
        // "04.03.2021" gives "2021-03-04".
        return print(parse(date, "dd.MM.yyyy"), DAY_FORMAT);
    }

    public static Date convertStringToDate_ddMMMyyyy(String date) {
        return parse(date, "dd MMM yyyy");
    }

    /** The day of month of a "dd MMM yyyy" text: "04 мар. 2021" gives "04". */
    public static String convertString_ddMMMyyyy_To_Day(String date) {
        return print(parse(date, "dd MMM yyyy"), "dd");
    }

    /** The month number of a "dd MMM yyyy" text: "04 мар. 2021" gives "03" (the ticket search's MONTHTO). */
    public static String convertString_ddMMMyyyy_To_Month(String date) {
        return print(parse(date, "dd MMM yyyy"), "MM");
    }

    /** Nights between two dates: "2021-03-04" to "2021-03-07" gives 3; 0 when unreadable. */
    public static int getCountOfDays(String from, String to) {
        Date start = parse(from);
        Date end = parse(to);
        if (start == null || end == null) return 0;
        // Rounding rather than truncating keeps a 23- or 25-hour day at a daylight-saving change
        // counted as one day: 71 h / 24 = 2.96, which rounds to 3. An end before the start gives a
        // negative count.
        return (int) Math.round((end.getTime() - start.getTime()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /** Every calendar day from the start date to the end date, both included. */
    public static ArrayList<Date> getMeetingRoomDates(String from, String to, String pattern) {
        ArrayList<Date> dates = new ArrayList<>();
        // The caller's pattern is tried first, and each end that fails it falls back to the
        // general parse.
        Date start = parse(from, pattern);
        Date end = parse(to, pattern);
        if (start == null) start = parse(from);
        if (end == null) end = parse(to);
        if (start == null || end == null) return dates;
        Calendar day = Calendar.getInstance();
        day.setTime(start);
        // Only the start is moved to local midnight, so an end at 15:00 still includes its own day
        // in the list.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // From 04.03 to 07.03 this adds 04, 05, 06 and 07; an end before the start leaves the list
        // empty.
        while (!day.getTime().after(end)) {
            dates.add(day.getTime());
            // Calendar carries across month and year ends, so 31.03 is followed by 01.04.
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dates;
    }

    /** Air tickets */

    public static String convertDateToFlightInfo(String date) {
        return print(date, "d MMMM, EEEE");
    }

    public static String convertDateToFlightInfoDate(String date) {
        return print(date, "d MMM yyyy, EE");
    }

    /** The layover between an arrival and the next departure: "2 ч 35 мин". */
    public static String convertDateToFlightInfoDateDifference(String arrival, String departure) {
        Date from = parse(arrival);
        Date to = parse(departure);
        // An empty string rather than null when either time is unreadable.
        if (from == null || to == null) return "";
        // Taking the absolute value makes the result the same whichever of the two times is later.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(Math.abs(to.getTime() - from.getTime()));
        // 65 minutes gives "1 ч 5 мин"; under an hour only minutes are shown, so 40 gives "40
        // мин".
        return (minutes / 60 > 0 ? minutes / 60 + " ч " : "") + minutes % 60 + " мин";
    }

    public static String convertDateToFlightResultFormat(Date date) {
        return print(date, "dd.MM.yyyy");
    }

    public static String convertDateToFlightResultDateFormat(String date) {
        return print(date, "d MMM, EE");
    }

    public static String convertDateToFlightResultDayFormat(String date) {
        return print(date, "d MMMM");
    }

    public static String convertDateToFlightResultTimeFormat(String date) {
        return print(date, "HH:mm");
    }

    /** Kassa (tickets) */

    public static String convertDateFromKassaServerToInfo(String date) {
        return print(date, "d MMMM yyyy");
    }

    public static String convertDateFromKassaServerToNearDateInfo(String date) {
        return print(date, "d MMMM, HH:mm");
    }

    /** The session's day as "dd.MM.yyyy", the same text convertDateToFlightResultFormat gives. */
    public static String convertDateFromKassaServerToSessionDateInfo(String date) {
        return print(date, "dd.MM.yyyy");
    }

    public static String convertDateFromKassaServerToSessionDateInfo2(String date) {
        return print(date, "d MMMM, EEEE");
    }

    public static String convertDateFromKassaServerToSessionTimeInfo(String date) {
        return print(date, "HH:mm");
    }

    /** The session start in epoch ms; 0 when unreadable. */
    public static long convertDateFromKassaToCurrentTime(String date) {
        Date parsed = parse(date);
        return parsed != null ? parsed.getTime() : 0L;
    }

    /** Greeting */

    /**
     * 0 when both times fall in the same part of the same day (morning 5-11, day 12-16, evening
     * 17-22, night 23-4); otherwise the part of the day of current, 1 to 4.
     */
    public static int detectTimesOfDay(long last, long current) {
        Calendar lastDay = Calendar.getInstance();
        lastDay.setTimeInMillis(last);
        Calendar currentDay = Calendar.getInstance();
        currentDay.setTimeInMillis(current);
        int currentPart = partOfDay(currentDay.get(Calendar.HOUR_OF_DAY));
        // Same year and day of year on the device's clock: 23:30 and 00:30 the next night are both
        // part 4 but fall on different days, so the result is 4, not 0.
        boolean sameDay = lastDay.get(Calendar.YEAR) == currentDay.get(Calendar.YEAR)
                && lastDay.get(Calendar.DAY_OF_YEAR) == currentDay.get(Calendar.DAY_OF_YEAR);
        if (sameDay && partOfDay(lastDay.get(Calendar.HOUR_OF_DAY)) == currentPart) return 0;
        return currentPart;
    }

    /**
     * Each hour from 0 to 23 falls in exactly one part; the final return takes both 23 and 0-4,
     * the part that wraps past midnight.
     */
    private static int partOfDay(int hour) {
        if (hour >= 5 && hour < 12) return 1;
        if (hour >= 12 && hour < 17) return 2;
        if (hour >= 17 && hour < 23) return 3;
        return 4;
    }
}
