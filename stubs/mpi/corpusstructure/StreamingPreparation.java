/*
 * Stand-in for the streaming server's link preparation, which is not available here:
 * hands out link ids for media nodes and forgets the deleted ones. No media is streamed.
 */
package mpi.corpusstructure;

import java.io.Serializable;
import java.util.HashSet;

public class StreamingPreparation implements Serializable {

	private static HashSet links = new HashSet();
	private static int count;

	public StreamingPreparation(String dbURL, String user, String password, String host, int port) {
	}

	/**
	 * @return a new link id for the media node, or null for no node
	 */
	public String getStreamingLinkString(String mediaNodeId) {
		if (mediaNodeId == null) {
			return null;
		}
		synchronized (links) {
			String id = "link" + (++count) + "_" + mediaNodeId;
			links.add(id);
			return id;
		}
	}

	public void close() {
	}

	/**
	 * @return true if the link was known
	 */
	public static boolean deleteStreamingLink(String linkId) {
		synchronized (links) {
			return links.remove(linkId);
		}
	}
}
