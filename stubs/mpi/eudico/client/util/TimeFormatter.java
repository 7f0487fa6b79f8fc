/*
 * Stand-in for the annotator's time formatter, which is not available.
 */
package mpi.eudico.client.util;

public class TimeFormatter {

	/**
	 * @return the time as hh:mm:ss.mmm, for instance 3723456 as 01:02:03.456
	 */
	public static String toString(long ms) {
		return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}
}
