/*
 * Turns date and time values into text in the Calendar's time zone, and parses stored text or
 * epoch digits back into java.sql values. encodeAsText and encode share the same branch order and
 * formats; only the text form wraps the result in single quotes and writes null as "null". decode
 * picks a layout from the string: digits only, longer than ten characters, exactly ten, or exactly
 * eight. Each decode step locks the caller's Calendar because it clears and refills its fields.
 */
package kd.bos.logorm.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logorm.exception.LogORMExceptionFactory;

public class DateCodec implements Codec<Object> {

    /**
     * The trailing 'Z' is literal text, not a zone marker, so the clock time written is that of
     * the Calendar's zone even when that zone is not UTC.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm:ss";

    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern(TIMESTAMP_FORMAT);
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT);
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern(TIME_FORMAT);
    /**
     * The pattern is unanchored and decode uses find(), so a longer string that contains this
     * layout still matches and the extra characters are ignored.
     */
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3})Z");
    /**
     * Digits only, so a value with a sign or a decimal point falls through to the length checks.
     */
    private static final Pattern NUMBER_CHECK_PATTERN = Pattern.compile("^\\d+$");

    @Override
    public String encodeAsText(Object value, Calendar cal) {
        if (value == null) {
            return "null";
        }

        // Timestamp, java.sql.Date and Time all extend java.util.Date, so they must be tested
        // before the java.util.Date branch or all of them would get the timestamp layout. A
        // SimpleDateFormat is created per call because it is not thread-safe, whereas the
        // DateTimeFormatter constants are immutable and shared.
        if (value instanceof Timestamp) {
            // timestamp
            SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
            format.setTimeZone(cal.getTimeZone());
            // Only milliseconds are written, so any Timestamp nanoseconds below one millisecond
            // are dropped.
            return '\'' + format.format((Timestamp) value) + '\'';
        } else if (value instanceof Date) { // date
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
            format.setTimeZone(cal.getTimeZone());
            return '\'' + format.format((Date) value) + '\'';
        } else if (value instanceof Time) {
            // time
            SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
            format.setTimeZone(cal.getTimeZone());
            return '\'' + format.format((Time) value) + '\'';
        } else if (value instanceof java.util.Date) {
            //util.date
            SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
            format.setTimeZone(cal.getTimeZone());
            return '\'' + format.format((java.util.Date) value) + '\'';

        } else if (value instanceof LocalDateTime) {
            // timestamp
            DateTimeFormatter formatter = TIMESTAMP_FORMATTER
                    .withZone(ZoneId.of(cal.getTimeZone().getID()));
            // LocalDateTime carries no instant, so the override zone does not shift its fields;
            // the value is written as it stands.
            return '\'' + ((LocalDateTime) value).format(formatter) + '\'';
        } else if (value instanceof LocalTime) {
            // time
            DateTimeFormatter formatter = TIME_FORMATTER
                    .withZone(ZoneId.of(cal.getTimeZone().getID()));
            return '\'' + ((LocalTime) value).format(formatter) + '\'';

        } else if (value instanceof LocalDate) {
            // date
            DateTimeFormatter formatter = DATE_FORMATTER
                    .withZone(ZoneId.of(cal.getTimeZone().getID()));
            return '\'' + ((LocalDate) value).format(formatter) + '\'';

        } else if (value instanceof Integer) {
            // int类型认为时间戳，单位是秒
            Timestamp timestamp = new Timestamp(((Integer) value).intValue() * 1000L);
            // An Integer is read as epoch seconds, so 1 becomes 1000 ms. Multiplying by 1000L
            // widens to long first, so 2,000,000,000 seconds gives 2,000,000,000,000 ms instead of
            // overflowing int.
            return encodeAsText(timestamp, cal);
        } else if (value instanceof Long) {
            // long类型认为时间戳，单位是毫秒
            Timestamp timestamp = new Timestamp(((Long) value).longValue());
            // A Long is read as epoch milliseconds and handed back to the Timestamp branch by
            // recursion.
            return encodeAsText(timestamp, cal);
        } else {
            throw LogORMExceptionFactory.create("Encode date value as text fail,unsupported value type:"
                    + value.getClass().getName());
        }
    }

    @Override
    public Object encode(Object value, Calendar cal) {

        // Unlike encodeAsText, null returns Java null, and no branch adds quotes.
        if (value == null) {
            return null;
        }

        if (value instanceof Timestamp) {
            // timestamp
            SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
            format.setTimeZone(cal.getTimeZone());
            return format.format((Timestamp) value);
        } else if (value instanceof Date) { // date
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
            format.setTimeZone(cal.getTimeZone());
            return format.format((Date) value);
        } else if (value instanceof Time) {
            // time
            SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
            format.setTimeZone(cal.getTimeZone());
            return format.format((Time) value);
        } else if (value instanceof java.util.Date) {
            //util.date
            SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
            format.setTimeZone(cal.getTimeZone());
            return format.format((java.util.Date) value);

        } else if (value instanceof LocalDateTime) {
            // timestamp
            DateTimeFormatter formatter = TIMESTAMP_FORMATTER
                    .withZone(ZoneId.of(cal.getTimeZone().getID()));
            return ((LocalDateTime) value).format(formatter);
        } else if (value instanceof LocalTime) {
            // time
            DateTimeFormatter formatter = TIME_FORMATTER
                    .withZone(ZoneId.of(cal.getTimeZone().getID()));
            return ((LocalTime) value).format(formatter);

        } else if (value instanceof LocalDate) {
            // date
            DateTimeFormatter formatter = DATE_FORMATTER
                    .withZone(ZoneId.of(cal.getTimeZone().getID()));
            return ((LocalDate) value).format(formatter);

        } else if (value instanceof Integer) {
            // int类型认为时间戳，单位是秒
            Timestamp timestamp = new Timestamp(((Integer) value).intValue() * 1000L);
            return encode(timestamp, cal);
        } else if (value instanceof Long) {
            // long类型认为时间戳，单位是毫秒
            Timestamp timestamp = new Timestamp(((Long) value).longValue());
            return encode(timestamp, cal);
        } else {
            throw LogORMExceptionFactory.create("Encode date value fail,unsupported value type:"
                    + value.getClass().getName());
        }
    }

    @Override
    public Object decode(JsonNode src, Calendar cal) {

        if (src == null) {
            return null;
        } else if (src instanceof NullNode) {
            return null;
        }

        String value = src.asText();
        Matcher numberMatcher = NUMBER_CHECK_PATTERN.matcher(value);
        // Digits-only text is treated as epoch milliseconds, and this check runs before the length
        // rules. For example, "12345678" (eight characters) becomes 12,345,678 ms after the epoch
        // rather than a time of day. Long.parseLong throws when the digits exceed Long.MAX_VALUE.
        if (numberMatcher.find()) {
            long millis = Long.parseLong(value);
            // The Calendar comes from the caller and may be shared, so clear, set and read run
            // under its lock, and clear() drops fields left over from an earlier call.
            synchronized (cal) {
                cal.clear();
                cal.setTimeInMillis(millis);
                return new Timestamp(cal.getTimeInMillis());
            }
        }

        if (value.length() > 10) {
            Matcher matcher = TIMESTAMP_PATTERN.matcher(value);
            // A string longer than ten characters that lacks the timestamp layout is rejected
            // here; it never reaches the later checks.
            if (!matcher.find()) {
                throw LogORMExceptionFactory.create(String.format("Data %s cannot be decoded as java.sql.Timestamp", value));
            }
            // 获取匹配的组
            synchronized (cal) {
                cal.clear();
                cal.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
                // Calendar months start at zero, so "03" becomes 2. The fields are read in the
                // Calendar's zone, the same zone encode formats with, despite the literal 'Z'.
                cal.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(3)));
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
                cal.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
                cal.set(Calendar.SECOND, Integer.parseInt(matcher.group(6)));
                cal.set(Calendar.MILLISECOND, Integer.parseInt(matcher.group(7)));
                return new Timestamp(cal.getTimeInMillis());
            }
        }

        if (value.length() == 10) {
            // Ten characters are assumed to be yyyy-MM-dd. A part that is not a number throws
            // NumberFormatException, and fewer than three parts throws
            // ArrayIndexOutOfBoundsException.
            String[] part = value.split("-");
            synchronized (cal) {
                cal.clear();
                cal.set(Calendar.YEAR, Integer.parseInt(part[0]));
                cal.set(Calendar.MONTH, Integer.parseInt(part[1]) - 1);
                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(part[2]));
                // Returns a java.sql.Date at midnight of that day in the Calendar's zone, because
                // clear() zeroed the time fields.
                return new Date(cal.getTimeInMillis());
            }
        }

        if (value.length() == 8) {
            // Eight characters are read as HH:mm:ss on the epoch day, because clear() left the
            // date fields unset; the result is a java.sql.Date, not a Time.
            String[] part = value.split(":");
            synchronized (cal) {
                cal.clear();
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(part[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt(part[1]));
                cal.set(Calendar.SECOND, Integer.parseInt(part[2]));
                return new Date(cal.getTimeInMillis());
            }
        }

        // Any other length, such as nine characters, ends up here.
        throw LogORMExceptionFactory.create(String.format("Data %s cannot be decoded as java.sql.Timestamp", value));
    }
}
