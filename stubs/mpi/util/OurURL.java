/*
 * Stand-in for the archive's URL class, which is not available: a thin wrapper of
 * java.net.URL.
 */
package mpi.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class OurURL implements Serializable {

	private URL url;

	public OurURL(String spec) throws MalformedURLException {
		url = new URL(spec);
	}

	public InputStream openStream() throws IOException {
		return url.openStream();
	}

	/**
	 * @return the path part of the URL; for a file URL the file's path
	 */
	public String getPath() {
		return url.getPath();
	}

	public String toString() {
		return url.toString();
	}
}
