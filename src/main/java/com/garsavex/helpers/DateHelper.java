/*
 * Formats a date in the device's locale date format after adding the default time zone's offset at
 * that instant, for example one hour in a UTC+1 zone.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.TimeZone;

public class DateHelper {
    public static String getFormattedDate(Context context, final Date updated) {
        final Date adjusted = new Date(updated.getTime() + TimeZone.getDefault().getOffset(updated.getTime()));
        return DateFormat.getDateFormat(context).format(adjusted);
    }
}
