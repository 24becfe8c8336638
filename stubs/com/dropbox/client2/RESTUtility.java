package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Stand-in for the retired Dropbox SDK 1.x: the date format of Entry.modified. */
public class RESTUtility {
    static final String DATE_FORMAT = "EEE, dd MMM yyyy kk:mm:ss ZZZZZ";

    public static Date parseDate(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
