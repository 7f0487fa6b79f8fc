package mpi.annex.data;

import java.io.File;
import java.io.InputStreamReader;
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
		Reader reader = is.getCharacterStream();
		if (reader == null) {
			reader = new InputStreamReader(is.getByteStream(), encoding == null ? "ISO-8859-1" : encoding);
		}
		StringWriter text = new StringWriter();
		char[] buf = new char[8192];
		int n;
		while ((n = reader.read(buf)) > 0) {
			text.write(buf, 0, n);
		}
		reader.close();
		return text.toString().split("\r?\n");
	}

}
