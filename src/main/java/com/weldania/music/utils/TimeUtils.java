/*
 * Converts durations, counts and timestamp text into display strings and back. parseIsoDuration
 * rewrites an ISO 8601 duration such as PT1H2M3S into colon-separated text and leaves the
 * arithmetic to parseDurationToSeconds. The two formatDuration methods go from a number to
 * "h:mm:ss" or "mm:ss". formatDate and timeAgo read the leading part of a timestamp and return a
 * reordered date or a relative phrase.
 */
package com.weldania.music.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.ocpsoft.pretty.time.PrettyTime;

public class TimeUtils {


    public static String formatDurationMillis(int millis) {

        String duration;

        // Hours appear only when non-zero and are not padded, while minutes and seconds always
        // take two digits: 3,723,000 ms gives "1:02:03", and 65,000 ms gives "01:05".
        int hours = millis / (1000 * 60 * 60);
        int minutes = (millis % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = ((millis % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        duration = hours > 0 ? hours + ":" : "";
        duration += minutes < 10 ? "0" + minutes : "" + minutes;
        duration += ":";
        duration += seconds < 10 ? "0" + seconds : "" + seconds;

        return duration;

    }


    public static String formatDurationSeconds(int seconds) {

        String duration;

        // Uses the same layout as formatDurationMillis from whole seconds: 3723 gives "1:02:03",
        // and 59 gives "00:59".
        int hours = seconds / (60 * 60);
        int minutes = (seconds % (60 * 60)) / 60;
        int sec = ((seconds % (60 * 60)) % 60);

        duration = hours > 0 ? hours + ":" : "";
        duration += minutes < 10 ? "0" + minutes : "" + minutes;
        duration += ":";
        duration += sec < 10 ? "0" + sec : "" + sec;

        return duration;

    }


    public static String formatNumber(long number) {

        // Digits are grouped in threes with the default locale's symbols, e.g. 1234567 as
        // "1,234,567" in English.
        DecimalFormat formatter = new DecimalFormat("#,###,##0");

        return formatter.format(number);

    }


    public static int parseDurationToSeconds(String duration) {

        int hours = 0, minutes = 0, seconds = 0;

        String[] parts = duration.split(":");

        // One or two fields are read as minutes[:seconds], so "3:07" gives 187. Three or more are
        // read as hours:minutes:seconds from the first three, so "1:2:3" gives 3723. A non-numeric
        // field throws NumberFormatException to the caller, except a bad seconds field in the
        // short form, which counts as 0.
        if (parts.length < 3) {

            minutes = Integer.parseInt(parts[0]);
            try {

                // With a single field, parts[1] does not exist, so the exception leaves seconds at
                // 0 and "5" gives 300.
                seconds = Integer.parseInt(parts[1]);

            } catch (Exception e) {

                seconds = 0;

            }


        } else {

            hours = Integer.parseInt(parts[0]);
            minutes = Integer.parseInt(parts[1]);
            seconds = Integer.parseInt(parts[2]);

        }

        return hours * 60 * 60 + minutes * 60 + seconds;

    }

    @SuppressLint("SimpleDateFormat")
    public static final String formatDate(String date) {

        String formattedDate = "";

        // Null, empty or shorter-than-10 text gives "Unkown"; text that fails to parse gives "".
        if (!TextUtils.isEmpty(date) && (date.length() >= 10)) {

            String inDate = date.substring(0, 10);

            // In SimpleDateFormat "mm" means minutes, so the middle two digits are parsed into the
            // minute field and printed back from it, while "dd" and "yyyy" round-trip. The output
            // is the input's middle, last and first fields in that order.
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-mm-dd");
            SimpleDateFormat targetFormat = new SimpleDateFormat("mm-dd-yyyy");

            Date convertedDate;

            try {
                convertedDate = originalFormat.parse(inDate);
                formattedDate = targetFormat.format(convertedDate);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {

            formattedDate = "Unkown";

        }

        return formattedDate;
    }

    public static int parseIsoDuration(String isoDuration) {

        String duration = "";

        // Each unit is cut from between its letter and the preceding letter (or T), then padded to
        // two digits: "PT4M13S" becomes "04:13", which is 253 s, and "PT1H2M3S" becomes
        // "01:02:03", which is 3723 s.
        boolean hasH = isoDuration.contains("H");
        boolean hasM = isoDuration.contains("M");
        boolean hasS = isoDuration.contains("S");

        if (hasH) {

            String hours = isoDuration.substring(isoDuration.indexOf("T") + 1, isoDuration.indexOf("H"));
            hours = hours.length() == 1 ? "0" + hours : hours;
            duration = hours + ":";

        }

        if (hasM) {

            String minute;

            if (hasH) {

                minute = isoDuration.substring(isoDuration.indexOf("H") + 1, isoDuration.indexOf("M"));

            } else {

                minute = isoDuration.substring(isoDuration.indexOf("T") + 1, isoDuration.indexOf("M"));

            }

            minute = minute.length() == 1 ? "0" + minute : minute;
            duration += minute + ":";


        } else {

            // A missing minutes part still adds "00:", so the text always has at least two fields:
            // "PT45S" becomes "00:45" (45 s), and "PT1H" becomes "01:00:00" (3600 s).
            duration += "00:";

        }

        if (hasS) {

            String second;

            if (hasH) {

                if (hasM) {

                    second = isoDuration.substring(isoDuration.indexOf("M") + 1, isoDuration.indexOf("S"));

                } else {

                    second = isoDuration.substring(isoDuration.indexOf("H") + 1, isoDuration.indexOf("S"));

                }
            } else if (hasM) {

                second = isoDuration.substring(isoDuration.indexOf("M") + 1, isoDuration.indexOf("S"));

            } else {

                second = isoDuration.substring(isoDuration.indexOf("T") + 1, isoDuration.indexOf("S"));

            }

            second = second.length() == 1 ? "0" + second : second;
            duration += second;

        } else {

            duration += "00";

        }

        return parseDurationToSeconds(duration);

    }


    /**
     * The text is read as UTC from its start, so trailing text such as fractional seconds or a
     * zone letter is ignored. Under 60 s the result is given in seconds, under 10 minutes in
     * minutes, and otherwise PrettyTime wording is used. A text that does not match gives an empty
     * string.
     */
    @SuppressLint("SimpleDateFormat")
    public static String timeAgo(String publish) {

        String ago;

        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date publishDate = null;

        try {
            publishDate = utcFormat.parse(publish);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        // Both differences use this one instant; a future timestamp gives a negative diff, which
        // lands in the seconds branch.
        Date today = new Date();

        // in seconds
        long diff = TimeUnit.MILLISECONDS.toSeconds(today.getTime() - publishDate.getTime());
        // in minutes
        long diffInMinute = TimeUnit.MILLISECONDS.toMinutes(today.getTime() - publishDate.getTime());

        if (diff < 60) {

            ago = diff + " seconds ago";

        } else if (diffInMinute < 10) {

            // Reached for 60 to 599 seconds, counted in whole minutes: 125 s gives "2 minutes
            // ago".
            ago = diffInMinute + " minutes ago";

        } else {

            PrettyTime pretty = new PrettyTime();

            ago = pretty.format(publishDate);

        }

        // Every hyphen is removed, so a timestamp 30 s in the future reads "30 seconds ago"
        // instead of "-30 seconds ago".
        ago = ago.replace("-", "");

        return ago;

    }

}
