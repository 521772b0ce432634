/*
 * Converts devplugin Dates to and from the "yyyy-MM-dd" day text and reads XMLTV timestamps into
 * calendars.
 */
package obtabex;

import devplugin.Date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date conversions for the EPG-plus files.
 */
public class EPGplusTools {

    /**
     * Gives "yyyy-MM-dd", the day text of datalist.xml and of the day file names.
     */
    public static String dateToString(Date date) {
        // Pads with zeros: 5 December 2026 gives "2026-12-05".
        return String.format("%04d-%02d-%02d", date.getYear(), date.getMonth(), date.getDayOfMonth());
    }

    /**
     * Reads a "yyyy-MM-dd" text back. Other text throws a RuntimeException.
     */
    public static Date stringToDate(String date) {
        String[] parts = date.split("-");
        // Parts after the third are ignored, so "2026-12-15-x" reads as 15 December 2026.
        return new Date(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    /**
     * Reads an XMLTV time such as "20261215060000 +0000" into a calendar in ObtaBex.TIMEZONE.
     */
    public static Calendar parseDateTime(String dateTime) throws ParseException {
        if (dateTime == null) {
            throw new ParseException("No time given", 0);
        }
        // A new format per call, since SimpleDateFormat is not safe to share between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        // Strict, so a day 32 fails instead of rolling into the next month.
        format.setLenient(false);
        Calendar cal = Calendar.getInstance(ObtaBex.TIMEZONE);
        cal.setTime(format.parse(dateTime));
        return cal;
    }
}
