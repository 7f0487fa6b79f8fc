/*
 * Static helpers used by the other view classes to write strings as UTF-8 bytes and to build an
 * HTML param element.
 */
package mpi.annex.view;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Simple class that centralizes HTML specific methods.
 *
 *
 */
public class HTML {
	static public String makeParamString(String name, String value) {
		return ("<param name=\"" + name + "\" value=\"" + value + "\">");
	}

	static public void prt(OutputStream out, String msg) throws IOException {
		byte[] b = msg.getBytes("UTF-8");
		out.write(b);
	}

	/**
	 * Ends the line with a bare line feed.
	 */
	static public void prtln(OutputStream out, String msg) throws IOException {
		byte[] b = (msg + "\n").getBytes("UTF-8");
		out.write(b);
	}
}
