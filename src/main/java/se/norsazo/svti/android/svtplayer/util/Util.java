package se.norsazo.svti.android.svtplayer.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util
{
    /**
     * Hours are always shown, so 50000 ms gives "00:00:50".
     */
    public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";

    /**
     * Formats a duration in milliseconds with the given pattern, in UTC so that no time zone
     * shifts it; 90000 ms with "mm:ss" gives "01:30".
     */
    public static String msToTime( String format, long ms )
    {
        // Locale.US keeps the digits ASCII whatever the device's locale.
        SimpleDateFormat formatter = new SimpleDateFormat( format, Locale.US );
        formatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return formatter.format( new Date( ms ) );
    }

    public static String msToTime( long ms )
    {
        return msToTime( DEFAULT_TIME_FORMAT, ms );
    }
}
