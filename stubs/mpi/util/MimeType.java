/*
 * Stand-in for the archive's MimeType utility, which is not available: maps a file
 * name extension to its mime type.
 */
package mpi.util;

import java.util.HashMap;

public class MimeType {

	private static HashMap types = new HashMap();

	static {
		String[] pairs = {
			"wav", "audio/x-wav", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aif", "audio/x-aiff",
			"aiff", "audio/x-aiff", "mpg", "video/mpeg", "mpeg", "video/mpeg", "mp4", "video/mp4",
			"mov", "video/quicktime", "avi", "video/x-msvideo", "eaf", "text/x-eaf+xml",
			"cha", "text/x-chat", "tig", "text/x-cgn-tig+xml", "txt", "text/plain",
			"html", "text/html", "htm", "text/html", "xml", "text/xml",
			"jpg", "image/jpeg", "png", "image/png", "gif", "image/gif"};
		for (int i = 0; i < pairs.length; i += 2) {
			types.put(pairs[i], pairs[i + 1]);
		}
	}

	/**
	 * @return the mime type of the file name's extension, "unknown" when it is not known
	 */
	public static String getMimeTypeStringFromExtension(String fileName) {
		String type = null;
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		if (dot >= 0) {
			type = (String) types.get(fileName.substring(dot + 1).toLowerCase());
		}
		return type == null ? "unknown" : type;
	}
}
