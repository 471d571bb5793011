/*
 * Static helpers that turn times and durations into text and back. Fractional hours, with the hour
 * in the integer part and minutes as 60 times the fraction, feed the time-of-day, hours-minutes,
 * GMT-offset and range helpers and come out of parseTime. formatElapsed works on seconds. Unit
 * words come from Localization. NaN means no value: formatTimeOfDay and formatHoursMinutes return
 * null for it, parseTime returns it, and formatElapsed throws on it. The millisecond helpers at
 * the end pass to Clock, except localTimeMs and toDayIndex, which do their own arithmetic.
 */
package rs.lib.mp.time;

import kotlin.math.MathKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import rs.lib.mp.locale.Localization;
import rs.lib.mp.text.TextMath;

public final class TimeUtil {
    public static final TimeUtil INSTANCE = new TimeUtil();
    /**
     * Matches an optional "-", optional spaces, hours and minutes of one or two digits, and an
     * optional ":ss". Group 1 is the sign, group 2 the hours and group 3 the minutes.
     */
    private static final Regex TIME_PATTERN = new Regex("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", RegexOption.IGNORE_CASE);

    private TimeUtil() {
    }

    /**
     * Example with showSeconds: 3725 seconds gives minutes 62 and hours 1. The text is "1", the
     * hour word, "02", the minute word, then " 05" and the second word, passed with "{0} ago" to
     * Localization.format.
     */
    public static final String formatElapsed(float seconds, boolean showSeconds) {
        if (!Float.isNaN(seconds)) {
            boolean isZero = true;
            String sign = "+";
            // A negative duration is made positive and gets a "+" sign; a positive one gets none,
            // and zero never does.
            if (seconds < (float)0) {
                seconds = -seconds;
            } else {
                sign = "";
            }

            if (seconds != (float)0) {
                isZero = false;
            }

            String text;
            if (isZero) {
                text = "";
            } else {
                text = sign;
            }

            int minutes = (int)Math.floor((double)seconds / (double)60);
            int hours = (int)Math.floor((double)minutes / (double)60);
            int days = (int)Math.floor((double)hours / (double)24);
            // A day or more returns at once with only the day count, dropping sign, hours and
            // minutes. For example, 90000 seconds is 25 hours, which gives "1 " plus the "day ago"
            // word.
            if (days > 0) {
                if (days == 1) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("1 ").append(Localization.get("day ago"));
                    return builder.toString();
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append(days).append(" ").append(Localization.get("days ago"));
                    return builder.toString();
                }
            } else {
                if (hours != 0) {
                    StringBuilder hourBuilder = new StringBuilder();
                    hourBuilder.append(text).append(hours).append(" ").append(Localization.get("id_short_hour")).append(" ");
                    text = hourBuilder.toString();
                }

                // The minute within the hour is zero-padded only when an hour part comes before
                // it.
                int minuteOfHour = minutes % 60;
                String plainMinutes = "" + minuteOfHour;
                String minuteText = plainMinutes;
                if (hours != 0) {
                    minuteText = padTwoDigits(minuteOfHour);
                }

                StringBuilder minuteBuilder = new StringBuilder();
                minuteBuilder.append(text).append(minuteText).append(" ").append(Localization.get("id_short_minute"));
                text = minuteBuilder.toString();
                if (showSeconds) {
                    StringBuilder secondBuilder = new StringBuilder();
                    // seconds % 60 keeps the fraction, which the int cast then drops. The second
                    // word follows the digits without a space.
                    secondBuilder.append(text).append(" ").append(padTwoDigits((int)(seconds % (float)60))).append(Localization.get("id_short_second"));
                    text = secondBuilder.toString();
                }

                return Localization.format("{0} ago", text);
            }
        } else {
            throw new IllegalStateException("Check failed.");
        }
    }

    public static String formatElapsedDefault(float seconds, boolean showSeconds, int mask, Object marker) {
        if ((mask & 2) != 0) {
            showSeconds = false;
        }

        return formatElapsed(seconds, showSeconds);
    }

    public static final String formatDate(String dayText, String monthText, String dateText, String lang) {
        // For "ja" the parts run monthText, dateText, 日, a space and dayText. Otherwise dayText,
        // monthText and dateText are joined with spaces.
        if ("ja".equals(lang)) {
            String japaneseDate = monthText + dateText + "日 " + dayText;
            return japaneseDate;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(dayText).append(" ").append(monthText).append(" ").append(dateText);
            return builder.toString();
        }
    }

    public static final String formatTimeOfDay(float value) {
        if (Float.isNaN(value)) {
            return null;
        } else {
            int floorHours = (int)Math.floor((double)value);
            int hours = floorHours;
            // Negative values are truncated towards zero
            if (value < (float)0) {
                hours = (int)(-Math.floor((double)(-value)));
            }

            // Minutes are 60 times TextMath.getFraction, rounded, made non-negative and padded to
            // two digits, so 7.5 with a fraction of 0.5 gives "7:30".
            String minutesText = padTwoDigits(Math.abs(MathKt.roundToInt((float)60 * TextMath.getFraction(value))));
            StringBuilder builder = new StringBuilder();
            builder.append(hours).append(":").append(minutesText);
            return builder.toString();
        }
    }

    /**
     * Takes hours and minutes the same way as formatTimeOfDay, but with unit words. It leaves out
     * the hour part when that is 0 and does not pad minutes, so hours 0 with a fraction of 0.25
     * gives "15" and the minute word.
     */
    public static final String formatHoursMinutes(float value) {
        if (Float.isNaN(value)) {
            return null;
        } else {
            int floorHours = (int)Math.floor((double)value);
            int hours = floorHours;
            if (value < (float)0) {
                hours = (int)(-Math.floor((double)(-value)));
            }

            String text = new String();
            if (hours != 0) {
                StringBuilder hourBuilder = new StringBuilder();
                hourBuilder.append(text).append(hours).append(" ").append(Localization.get("id_short_hour")).append(" ");
                text = hourBuilder.toString();
            }

            int minutes = Math.abs(MathKt.roundToInt((float)60 * TextMath.getFraction(value)));
            StringBuilder builder = new StringBuilder();
            builder.append(text).append(minutes).append(" ").append(Localization.get("id_short_minute"));
            return builder.toString();
        }
    }

    public static final String formatGmtOffset(float offsetHours) {
        // Java's % keeps the sign of the input, so 25 becomes 1 and -25 becomes -1.
        float offset = offsetHours % (float)24;
        // Hours and minutes come from the size of the offset, the sign is written apart, so -3.5
        // gives "GMT-0330".
        float size = Math.abs(offset);
        int hours = (int)Math.floor((double)size);
        StringBuilder builder = new StringBuilder();
        builder.append("GMT");
        if (offset >= 0) {
            builder.append("+");
        } else {
            builder.append("-");
        }

        // hours / 10 == 0 means fewer than ten hours, which get a leading zero, so 5.75 gives
        // "GMT+0545"; flooring below drops any part of a minute.
        if (hours / 10 == 0) {
            builder.append("0");
        }

        builder.append(Math.abs(hours));
        int minutes = (int)Math.floor((double)(size - (float)hours) * 60.0);
        if (minutes / 10 == 0) {
            builder.append("0");
        }

        builder.append(minutes);
        return builder.toString();
    }

    // Approximates the number of days before the given month from 30 days per month plus per-month corrections
    public static final long getDaysBeforeMonth(int month, int year) {
        long one = 1L;
        long days = 0L;
        // Trace: month 1 gives 0, and month 2 gives 1 + 30 = 31. Month 3 starts from 1 - 1 = 0
        // when year % 4 == 0, or from 1 - 2 = -1 otherwise, giving 60 or 59.
        if (month > 1) {
            days = 1L;
            if (month > 2) {
                long correction;
                if (year % 4 == 0) {
                    correction = one;
                } else {
                    correction = 2L;
                }

                correction = 1L - correction;
                days = correction;
                // Each further step adds one for a 31-day month already passed (March, May, July,
                // August, October), so month 12 of a year not divisible by 4 gives 4 + 330 = 334.
                if (month > 3) {
                    ++correction;
                    days = correction;
                    if (month > 5) {
                        ++correction;
                        days = correction;
                        if (month > 7) {
                            ++correction;
                            days = correction;
                            if (month > 8) {
                                ++correction;
                                days = correction;
                                if (month > 10) {
                                    days = correction + one;
                                }
                            }
                        }
                    }
                }
            }
        }

        return days + (long)(30 * (month - 1));
    }

    public static final float parseTime(String text) {
        if (text == null) {
            return Float.NaN;
        } else {
            // Text the whole pattern does not match gives NaN. Seconds are matched but not used,
            // and a leading "-" negates hours and minutes together, so "-1:30" gives -1.5.
            MatchResult match = TIME_PATTERN.matchEntire(text);
            return match == null ? Float.NaN : (float)(match.getGroupValues().get(1).length() > 0 ? -1 : 1) * ((float)Integer.parseInt(match.getGroupValues().get(2)) + (float)Integer.parseInt(match.getGroupValues().get(3)) / (float)60);
        }
    }

    public static final String padTwoDigits(int value) {
        // Only one-character strings are padded: 5 gives "05" and 123 stays "123". -5 is already
        // two characters, so it stays "-5".
        String digits = String.valueOf(value);
        String result;
        if (digits.length() == 1) {
            result = '0' + digits;
        } else {
            result = digits;
        }

        return result;
    }

    // The range may wrap past midnight
    public static final boolean isHourInRange(float hour, float start, float end) {
        // When end < start, end moves to the next day, and so does any hour before start. With
        // start 22 and end 2, hour 1 becomes 25 < 26 and is in range, while hour 12 becomes 36 and
        // is not. Both ends are exclusive, so equal start and end match nothing.
        float value = hour;
        float rangeEnd = end;
        if (end < start) {
            rangeEnd = end + (float)24;
            if (hour < start) {
                value = hour + (float)24;
            }
        }

        if (value > start && value < rangeEnd) {
            return true;
        } else {
            return false;
        }
    }

    /** Server-corrected GMT now, in milliseconds. */
    public static long gmtTimeMs() {
        return Clock.INSTANCE.currentGmt();
    }

    /** Now as local wall-clock milliseconds (GMT now plus the zone offset). */
    public static long localTimeMs() {
        long gmt = gmtTimeMs();
        // TimeZone.getOffset(long) gives the zone's offset at that instant, daylight saving
        // included.
        return gmt + java.util.TimeZone.getDefault().getOffset(gmt);
    }

    /** True for the "no time" value ({@link Clock#UNSET}). */
    public static boolean isNaN(long time) {
        return Clock.INSTANCE.isNaN(time);
    }

    public static String format(long time) {
        return Clock.INSTANCE.formatTime(time);
    }

    /** Text form that {@link #deserialize} reads back, the unset time included. */
    public static String serialize(long time) {
        return Clock.INSTANCE.formatTime(time);
    }

    public static long deserialize(String s) {
        return Clock.INSTANCE.parseTime(s);
    }

    /** Day number of a time (days since the epoch). */
    public static long toDayIndex(long time) {
        // floorDiv rounds toward negative infinity, so -1 ms is day -1 and 86399999 ms is day 0.
        return Math.floorDiv(time, 86_400_000L);
    }
}
