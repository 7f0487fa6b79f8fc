package mpi.annex.search;

import java.text.DecimalFormat;

public class SearchUtil {
  /**
   * Returned by parseTimeString for any input it cannot parse, so callers must compare against it.
   */
  public static final long ILLEGAL_TIME_FLAG = 98373696L;

  private static final DecimalFormat twoDigits = new DecimalFormat("00");
  private static final DecimalFormat threeFracs = new DecimalFormat("00.000");

  public static String HHMMSSmmmFormat(long time) {
    float timeSec;
    int hour, minute;

    // For example, 3723500 ms becomes 3723.5 s, hour 1, minute 2, giving "01:02:03.500".
    timeSec = time / 1000f;
    hour = (int) Math.floor(timeSec / 3600f);
    minute = (int) Math.floor((timeSec - 3600 * hour)/ 60f);
    return twoDigits.format(hour)+":"+twoDigits.format(minute)+":"+threeFracs.format((timeSec-3600*hour-60*minute));
  }

  // format "hh:mm:ss.mmm" or "1234" for milliseconds
    public static long parseTimeString(String timeStr) {
        String[] parts, fracs;
        int i;

        try {
            if (timeStr.indexOf(":") >= 0 || timeStr.indexOf(".") >= 0) {
                // ":" or "." found, suppose string format hh:mm:ss.mmm
                // note, format hh can be longer, also hh can be negative
                parts = timeStr.trim().split(":");
                if (parts.length != 3) {
                    return ILLEGAL_TIME_FLAG;
                }
                // Seconds need a fraction part, so "01:02:03" without "." returns the flag.
                fracs = parts[2].split("\\.");
                if (fracs.length != 2) {
                    return ILLEGAL_TIME_FLAG;
                }
                // pad or cut the fraction to three digits
                while (fracs[1].length() < 3) {
                    fracs[1] = fracs[1] + "0";
                }
                fracs[1] = fracs[1].substring(0, 3);
                return (long) (Integer.parseInt(parts[0].trim()) * 3600*1000) + Integer.parseInt(parts[1].trim()) * 60*1000 + Integer.parseInt(fracs[0].trim()) * 1000 + Integer.parseInt(fracs[1].trim()); 
            } else {
                // assume that the time is a number of milliseconds
                return Long.parseLong(timeStr.trim());
            }
        } catch (Exception e) {
            return ILLEGAL_TIME_FLAG;
        }
    }
}
