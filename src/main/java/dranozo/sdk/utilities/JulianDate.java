package dranozo.sdk.utilities;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Maintains a date/time value. At the heart of this class is the Julian date, which is a
 * double precision floating point value representing the date and time. The Julian date
 * is implemented as the number of days elapsed since the beginning of the 'Julian epoch',
 * which is January 1, 4713 BCE (Before Common Era), 12:00 GMT. The Julian date is floating
 * point to allow for fractional days.
 */
public class JulianDate {
    public static final int YEAR = 0;
    public static final int MONTH = 1;
    public static final int DAY_OF_MONTH = 2;
    public static final int HOUR_OF_DAY = 3;
    public static final int MINUTE = 4;
    public static final int SECOND = 5;
    public static final int NUMFIELDS = SECOND + 1;
    public static final double MIN_DATE = 0;
    public static final double MAX_DATE = 5373484.5;
    double m_fJD;

    /**
     * Construct a new JulianDate representing the current system time
     */
    public JulianDate() {
        set(now());
    }

    /**
     * Construct a new Julian date
     *
     * @param fJD - Julian day
     */
    public JulianDate(double fJD) {
        set(fJD);
    }

    /**
     * Construct a new Julian date
     *
     * @param year  - Year
     * @param month - Month (1-12)
     * @param day   - Day of month (1-31)
     * @param hour  - Hour (0-23)
     * @param min   - Minute (0-59)
     * @param sec   - Second (0-61)
     */
    public JulianDate(int year, int month, int day,
                      int hour, int min, int sec) {
        set(year, month, day, hour, min, sec);
    }

    /**
     * Construct a new Julian date
     *
     * @param fields - Array containing fields (indexed by YEAR ... SECOND)
     */
    public JulianDate(int[] fields) {
        set(fields);
    }

    /**
     * Construct a new Julian date
     *
     * @param date - The timestamp to convert
     */
    public JulianDate(Timestamp date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Treat the timestamp as if it was in the local timezone
        set(encodeJD(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
    }

    /**
     * Gets the last day of a month.
     *
     * @param year  - Year
     * @param month - Month (1-12)
     * @return int
     */
    public static int getLastDayOfMonth(int year, int month) {
        int day;

        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                day = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                day = 30;
                break;
            case 2:
                int[] aFields = new int[NUMFIELDS];
                aFields[YEAR] = year;
                aFields[MONTH] = month;
                aFields[DAY_OF_MONTH] = 32;

                do {
                    aFields[DAY_OF_MONTH]--;
                }
                while (!IsValid(aFields[YEAR], aFields[MONTH],
                        aFields[DAY_OF_MONTH], aFields[HOUR_OF_DAY],
                        aFields[MINUTE], aFields[SECOND]));

                day = aFields[DAY_OF_MONTH];
                break;
            default:
                return -1;
        }
        return day;
    }

    /**
     * Verifies whether the given date is valid
     *
     * @param year  - Year
     * @param month - Month (1-12)
     * @param day   - Day of month (1-31)
     * @param hour  - Hour (0-23)
     * @param min   - Minute (0-59)
     * @param sec   - Second (0-61)
     * @return boolean
     */
    public static boolean IsValid(int year, int month, int day,
                                  int hour, int min, int sec) {
        try {
            int[] newFields = new JulianDate(year, month, day, hour, min, sec).get(null);
            if (year != newFields[YEAR])
                return false;
            if (month != newFields[MONTH])
                return false;
            if (day != newFields[DAY_OF_MONTH])
                return false;
            if (hour != newFields[HOUR_OF_DAY])
                return false;
            if (min != newFields[MINUTE])
                return false;
            if (sec != newFields[SECOND])
                return false;
        } catch (Exception ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Decodes a julian date to fields
     *
     * @param julianDate - A Julian Date (double)
     * @param fields     - Receives the fields (allocated if null or too small)
     * @return Receives integer array with these values: YEAR, MONTH, DAY, HOUR_OF_DAY, MINUTE and SECOND
     */
    public static int[] decodeJD(double julianDate, int[] fields) {
        double dFraction;
        double dSeconds;
        long c, y, a, j;

        if ((fields == null) || (fields.length < NUMFIELDS)) {
            fields = new int[NUMFIELDS];
        }

        a = (long) julianDate;
        dFraction = Math.abs(julianDate - a);
        a = a + 68569L;
        if (dFraction >= .5) {
            a += 1;
            dFraction -= 1;
        }
        c = (4 * a) / 146097L;
        a = a - (((146097L * c) + 3) / 4);
        y = (4000L * (a + 1)) / 1461001L;
        a = a - ((1461L * y) / 4L) + 31L;
        j = (80L * a) / 2447L;
        fields[DAY_OF_MONTH] = (int) (a - ((2447L * j) / 80L));
        a = j / 11L;
        fields[MONTH] = (int) (j + 2 - (12L * a));
        fields[YEAR] = (int) ((100L * (c - 49L)) + y + a);

        // convert time
        dSeconds = (dFraction * 86400.0);
        fields[HOUR_OF_DAY] = (int) Math.floor(dSeconds / 3600.0);
        dSeconds -= fields[HOUR_OF_DAY] * 3600;
        fields[MINUTE] = (int) Math.floor(dSeconds / 60.0);
        fields[SECOND] = (int) Math.round(dSeconds - fields[MINUTE] * 60);
        fields[HOUR_OF_DAY] += 12; // 0 == 12:00, not 0:00

        // handles (Julian) fractions which results in
        // seconds=60 minutes=60 or hours=24
        if (fields[SECOND] == 60) {
            fields[SECOND] = 0;
            fields[MINUTE]++;

            if (fields[MINUTE] == 60) {
                fields[MINUTE] = 0;
                fields[HOUR_OF_DAY]++;

                if (fields[HOUR_OF_DAY] == 24) {
                    fields[HOUR_OF_DAY] = 0;
                    fields[DAY_OF_MONTH]++;

                    if (fields[DAY_OF_MONTH] > getLastDayOfMonth(fields[YEAR], fields[MONTH])) {
                        fields[DAY_OF_MONTH] = 1;
                        fields[MONTH]++;

                        if (fields[MONTH] > 12) {
                            fields[MONTH] = 1;
                            fields[YEAR]++;
                        }
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Encodes the given time parts into a Julian date
     *
     * @param fields - Array of time parts
     * @return double - double value
     */
    public static double encodeJD(int[] fields) {
        return (encodeJD(fields[YEAR], fields[MONTH], fields[DAY_OF_MONTH],
                fields[HOUR_OF_DAY], fields[MINUTE], fields[SECOND]));
    }

    /**
     * Encodes the given time parts into a Julian date
     *
     * @param year  - Year
     * @param mon   - Month (1-12)
     * @param day   - Day of month (1-31)
     * @param hour  - Hour (0-23)
     * @param min   - Minute (0-59)
     * @param sec   - Second (0-61)
     * @return double - double value
     */
    public static double encodeJD(int year, int mon, int day,
                                  int hour, int min, int sec) {
        double fJD;

        if (mon < 3) {
            mon += 12;
            year -= 1;
        }
        fJD = (((153 * mon) - 457) / 5);
        fJD += (day + ((365 * year) + (long) Math.floor(year / 4.0)));
        fJD -= (long) Math.floor(year / 100.0);
        fJD += (long) Math.floor(year / 400.0);
        fJD += 1721119;

        // time
        fJD += Math.round(((sec + (min * 60) + ((hour - 12) * 3600)) / 86400.0) * 1000000) / 1000000.;
        return (fJD);
    }

    /**
     * @return the current utc time in Julian format
     */
    public static double now() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        return encode(cal);
    }

    /**
     * @return the given calendar time, in Julian format
     */
    public static double encode(Calendar cal) {
        return (encodeJD(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
    }

    /**
     * Returns the Julian day number without the time of day
     *
     * @param fJD The current Julian date
     * @return The whole day number
     */
    public static double daysOnly(double fJD) {
        return Math.floor(fJD + 0.5);
    }

    /**
     * @see #daysOnly
     */
    public static double zeroHour(double fJD) {
        // .5 = 12:00 midnight (GMT)
        double iDays = Math.round(fJD);
        return (iDays - .5);
    }

    /**
     * Gets the julian date
     *
     * @return double
     */
    public double get() {
        return (m_fJD);
    }

    /**
     * Gets the date
     *
     * @param fields - Optional fields array to use. See decodeJD.
     * @return Array of fields
     */
    public int[] get(int[] fields) {
        return (decodeJD(m_fJD, fields));
    }

    /**
     * Checks if this date is AFTER the given date
     *
     * @param fJD - A Julian date
     * @return boolean
     */
    public boolean isAfter(double fJD) {
        return (m_fJD > fJD);
    }

    /**
     * Checks if this date is BEFORE the given date
     *
     * @param fJD - A Julian date
     * @return boolean
     */
    public boolean isBefore(double fJD) {
        return (m_fJD < fJD);
    }

    /**
     * set
     *
     * @param fJD - A Julian date
     */
    public void set(double fJD) {
        m_fJD = fJD;
    }

    /**
     * set
     *
     * @param year  - Year
     * @param month - Month (1-12)
     * @param day   - Day of month
     * @param hour  - Hour (0-23)
     * @param min   - Minute (0-59)
     * @param sec   - Second (0-61)
     */
    public void set(int year, int month, int day,
                    int hour, int min, int sec) {
        set(encodeJD(year, month, day, hour, min, sec));
    }

    public void set(int[] fields) {
        set(fields[YEAR], fields[MONTH], fields[DAY_OF_MONTH],
                fields[HOUR_OF_DAY], fields[MINUTE], fields[SECOND]);
    }

    /**
     * Adds the given amounts to each field of this date
     */
    public void add(int year, int month, int day,
                    int hour, int min, int sec) {
        int[] fields = get(null);
        fields[YEAR] += year;
        fields[MONTH] += month;
        // encodeJD reads months 1 to 14 only: carry whole years into the year
        fields[YEAR] += Math.floorDiv(fields[MONTH] - 1, 12);
        fields[MONTH] = Math.floorMod(fields[MONTH] - 1, 12) + 1;
        fields[DAY_OF_MONTH] += day;
        fields[HOUR_OF_DAY] += hour;
        fields[MINUTE] += min;
        fields[SECOND] += sec;
        set(fields);
    }

    /**
     * Gets a date in SQL format (YYYY-MM-DD HH:MM:SS)
     *
     * @return A string with the parsed date
     */
    public String toSQL() {
        int[] fields = get(null);
        StringBuffer buff = new StringBuffer(20);

        if (fields[YEAR] < 0) {
            buff.append("-");
            fields[YEAR] = -fields[YEAR];
        } else {
            buff.append(" ");
        }
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);
        format.setMaximumIntegerDigits(4);
        format.setMinimumIntegerDigits(4);
        buff.append(format.format(fields[YEAR]));
        format.setMaximumIntegerDigits(2);
        format.setMinimumIntegerDigits(2);
        buff.append("-");
        buff.append(format.format(fields[MONTH]));
        buff.append("-");
        buff.append(format.format(fields[DAY_OF_MONTH]));
        buff.append(" ");
        buff.append(format.format(fields[HOUR_OF_DAY]));
        buff.append(":");
        buff.append(format.format(fields[MINUTE]));
        buff.append(":");
        buff.append(format.format(fields[SECOND]));
        return (buff.toString());
    }

    /**
     * Get date as a human readable string
     *
     * @return {String} - Date as a string
     */
    @Override
    public String toString() {
        return toSQL();
    }

    /**
     * Gets the time as a string for a given timezone
     *
     * @param timeZone - The timezone to show the time in
     */
    public String toString(TimeZone timeZone) {
        // GetOffset returns the timezone offset in milliseconds from UTC at this date
        // (2440587.5 is the Unix epoch); we will convert to days, and translate out jdate
        double jdate = get();
        double daysOffset = timeZone.getOffset((long) ((jdate - 2440587.5) * 86400000.0)) / 86400000.0;
        JulianDate converted = new JulianDate(jdate + daysOffset);
        return converted.toSQL();
    }
}
