package mpi.annex.data;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Reads lines whose encoding may change from line to line. With a table of Shoebox
 * markers and encodings, the marker of a line picks its encoding (a continuation line
 * keeps the one of the marker before it); without one, a line that is valid UTF-8 is
 * read as UTF-8, any other as ISO-8859-1.
 */
public class FlexEncReader {

	private InputStream in;
	private Hashtable encodings;
	private String lastEncoding;

	public FlexEncReader(File f) throws IOException {
		this(new FileInputStream(f), null);
	}

	public FlexEncReader(InputStream in, Hashtable encodings) throws IOException {
		this.in = new BufferedInputStream(in);
		this.encodings = encodings;
	}

	/**
	 * @return the next line without its line end, or null at the end of the stream
	 */
	public String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b = in.read();
		if (b < 0) {
			return null;
		}
		while (b >= 0 && b != '\n') {
			line.write(b);
			b = in.read();
		}
		byte[] bytes = line.toByteArray();
		int length = bytes.length;
		if (length > 0 && bytes[length - 1] == '\r') {
			length--;
		}
		String encoding = null;
		if (encodings != null) {
			String tag = ShoeboxRecord.getTierTag(new String(bytes, 0, length, "ISO-8859-1"));
			encoding = (tag == null) ? lastEncoding : (String) encodings.get(tag);
			lastEncoding = encoding;
		}
		if (encoding == null) {
			// with the line end after it, a sequence left unfinished by the last byte is an error
			byte[] ended = Arrays.copyOf(bytes, length + 1);
			ended[length] = '\n';
			encoding = UTF8Validator.validateUTF8(ended, length + 1, false) < 0 ? "ISO-8859-1" : "UTF-8";
		}
		return new String(bytes, 0, length, encoding);
	}

	public void close() throws IOException {
		in.close();
	}
}
