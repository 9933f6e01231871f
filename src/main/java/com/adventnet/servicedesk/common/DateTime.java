package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Dates of the service desk as text. */
public class DateTime {

    private DateTime() {
    }

    /** The time (epoch milliseconds) in the SimpleDateFormat pattern, in the server's time zone. */
    public static String longdateToString(long time, String format) {
        return new SimpleDateFormat(format).format(new Date(time));
    }
}
