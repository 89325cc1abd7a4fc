// Stand-in for jsystem.utils.TimeUtils of the JSystem test framework (not served by any registry):
// only the members the program calls.
package jsystem.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
	/** The time as "yyyy-MM-dd HH:mm:ss" in the local time zone. */
	public static String convertLongToDateString(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}
}
