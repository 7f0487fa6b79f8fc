package mpi.annex.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

import mpi.annex.oldsearch.SearchUtil;

import org.xml.sax.InputSource;

/**
 * Reads the lines of a transcription, from a file or from an input source.
 */
public class DataUtil {

	/**
	 * Reads the lines of a file; a null encoding reads ISO-8859-1.
	 */
	public static String[] readLines(File f, String encoding) throws Exception {
		return SearchUtil.readLines(f, encoding);
	}

	/**
	 * Reads the lines of an input source, from its character stream if it has one, else from its
	 * byte stream in the given encoding (ISO-8859-1 when null).
	 */
	public static String[] readLines(InputSource is, String encoding) throws Exception {
		String text;
		Reader reader = is.getCharacterStream();
		if (reader != null) {
			StringWriter w = new StringWriter();
			char[] buf = new char[8192];
			int n;
			while ((n = reader.read(buf)) > 0) {
				w.write(buf, 0, n);
			}
			reader.close();
			text = w.toString();
		} else {
			InputStream in = is.getByteStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			text = bytes.toString(encoding == null ? "ISO-8859-1" : encoding);
		}
		return text.split("\r?\n");
	}
}
