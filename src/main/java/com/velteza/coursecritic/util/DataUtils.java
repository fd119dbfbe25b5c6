package com.velteza.coursecritic.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Helper class for stream reading, date building and safe number parsing.
 * ============================================================================
 */
public class DataUtils {

	/**
	 * Method to return a string from the input stream.
	 */
	public static String toString(InputStream io) throws IOException {
    	// Reads in 4096-byte chunks until read() returns 0 or -1.
    	byte[] data = new byte[4096];
    	ByteArrayBuffer uncompBuffer = new ByteArrayBuffer(4096);
    	int len;
    	while ((len = io.read(data, 0, data.length)) > 0) {
    		uncompBuffer.append(data, 0, len);
    	}
    	io.close();
    	
    	// Bytes are decoded with the platform default charset.
    	return new String(uncompBuffer.toByteArray());
	}
	
	/**
	 * Helper method to produce Date object from given year, month, date, hour, and minute.
	 */
	public static Date getDate(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
		return getDate(year, monthOfYear, dayOfMonth, hourOfDay, minute, null);
	}

	/**
	 * Helper method to produce a {@link Date} from provided inputs, optionally overriding the default time zone.
	 */
	public static Date getDate(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, String id) {
		// since we use months of the year, realign the zero-index
		monthOfYear--;
		// Calendar.getInstance starts at the current time, and set() leaves seconds and
		// milliseconds unchanged, so the result keeps the current ones.
		Calendar c = Calendar.getInstance();
		c.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
		if (id != null) {
			c.setTimeZone(TimeZone.getTimeZone(id));
		}
		return c.getTime();
	}

	/**
	 * Helper method to return a safe-parsed float.
	 */
    public static float safeFloat(String s) {
    	float f = 0;
    	// Float.parseFloat(null) throws NullPointerException rather than NumberFormatException, so
    	// null is handled here.
    	if (s == null) {
    		return f;
    	}
        try {
        	f = Float.parseFloat(s);
        } catch(NumberFormatException nfe) {
        }
        return f;
    }
    
    /**
     * Helper method to return a safe-parsed integer.
     */
    public static int safeInt(String s) {
    	// Null, empty, non-numeric or out-of-range input all give 0. For example, "9999999999"
    	// returns 0.
    	int i = 0;
    	try {
        	i = Integer.parseInt(s);
        } catch(NumberFormatException nfe) {
        }
        return i;
    }

    /**
     * Helper method to return a safe-parsed long.
     */
    public static long safeLong(String s) {
        // Same rule as safeInt: any unparsable input, including null, gives 0L.
        long l = 0L;
        try {
            l = Long.parseLong(s);
        } catch(NumberFormatException nfe) {
        }
        return l;
    }
    
}
