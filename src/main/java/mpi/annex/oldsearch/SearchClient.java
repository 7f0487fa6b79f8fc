/*
 * Client side of the search protocol. Each public method wraps its arguments in a
 * SearchEngineCommand and hands it to process, which opens a fresh socket for every call, sends
 * the serialized command and reads back one ArrayList. A failed exchange gives null, so every
 * result may be null. The position and type of each element in a reply are fixed per command and
 * are read by index here.
 */
package mpi.annex.oldsearch;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;

import mpi.annex.util.AnnexUtil;

/**
 * The SearchClient takes care of communication with the SearchServer
 *
 */
public class SearchClient {
	
	/**
	 * No setters exist, so the host and port stay fixed for the client's lifetime.
	 */
	private String serverName;
	private int serverPort;

	/**
	 * A null name falls back to a built-in default host, and the port is SearchServer.SERVER_PORT.
	 */
	public SearchClient(String serverName) {
		if (serverName != null) {
			this.serverName = serverName;
		} else {
			this.serverName = "search-server.example";
		}
		serverPort = SearchServer.SERVER_PORT;
	}

	public SearchClient(String serverName, int serverPort) {
		if (serverName != null) {
			this.serverName = serverName;
		} else {
			this.serverName = "search-server.example";
		}
		this.serverPort = serverPort;
	}

	public boolean serverIsUp() {
		boolean isUp = false;

		// The server counts as up when any reply object arrives. A connection or stream failure
		// makes process return null.
		if (process(new SearchEngineCommand(SearchEngineCommand.PING)) != null) {
			isUp = true;
		}

		return isUp;
	}

	public void resetDB() {
		process(new SearchEngineCommand(SearchEngineCommand.RESET));
	}

	/**
	 * Sends the whole path list in a single INIT command and connection, and times the round trip.
	 * The duration is divided by 1000 in whole numbers, so 1999 ms is logged as 1 second.
	 */
	public void initialize(ArrayList filePaths) {
		long begin = System.currentTimeMillis();

		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.INIT);
		command.addParameter(filePaths);
		process(command);

		long end = System.currentTimeMillis();
		AnnexUtil.log("SearchClient", 0, "init took "
				+ ((end - begin) / 1000) + "seconds");

		printSearchEngineStatistics();
	}

	/**
	 * Resets the search engine on the server side and sends the file paths
	 * one by one to the search engine of the server
	 */
	public void initializeClientSide(ArrayList filePaths) {
		// The server's data is cleared first, and then each path is sent as its own ADD command on
		// its own connection. One failing add is only logged and the loop goes on.
		resetDB();

		long begin = System.currentTimeMillis();

		for (int i = 0; i < filePaths.size(); i++) {
			AnnexUtil.log("SearchClient", 0, i + " "
					+ filePaths.size());
			add((String) filePaths.get(i));
		}

		long end = System.currentTimeMillis();
		AnnexUtil.log("SearchClient", 0, "init took "
				+ ((end - begin) / 1000) + "seconds");

		printSearchEngineStatistics();
	}

	public void printSearchEngineStatistics() {
		ArrayList result = process(new SearchEngineCommand(
				SearchEngineCommand.STATISTICS));

		// A null reply means the exchange failed. The method returns without logging, and no reply
		// elements are read.
		if (result == null) {
			return;
		}
		AnnexUtil.log("SearchClient", 0, "\nSearch engine statistics");
		// The reply must hold four Integers at positions 0 to 3: transcriptions, tiers,
		// annotations and unique annotations. Any other type raises ClassCastException here.
		AnnexUtil.log("SearchClient", 0,
				"Number of added transcriptions      : "
						+ ((Integer) result.get(0)).intValue());
		AnnexUtil.log("SearchClient", 0,
				"Number of added tiers      : "
						+ ((Integer) result.get(1)).intValue());
		AnnexUtil.log("SearchClient", 0,
				"Number of added annotions  : "
						+ ((Integer) result.get(2)).intValue());
		AnnexUtil.log("SearchClient", 0,
				"Number of unique annotions : "
						+ ((Integer) result.get(3)).intValue());
	}

	public ArrayList checkNodes(ArrayList nodeIds) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.CHECK_NODES);
		command.addParameter(nodeIds);
		return process(command);

	}

	public void add(String filePath) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.ADD);
		command.addParameter(filePath);
		process(command);
	}

	public void remove(String filePath) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.REMOVE);
		command.addParameter(filePath);
		process(command);
	}

	public void update(String filePath) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.UPDATE);
		command.addParameter(filePath);
		process(command);
	}

	public void purge(String nodeId) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.PURGE);
		command.addParameter(nodeId);
		process(command);
	}

	public ArrayList getTierNamesIn(ArrayList nodeIds) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.TIER_NAMES);
		command.addParameter(nodeIds);
		return process(command);
	}

	public ArrayList getAllTierNames() {
		return process(new SearchEngineCommand(SearchEngineCommand.ALLTIER_NAMES));
	}

	public ArrayList getParticipantsIn(ArrayList nodeIds) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.PARTICIPANTS);
		command.addParameter(nodeIds);
		return process(command);
	}

	/**
	 * options, queries and ranges are parallel lists: position 0 holds the main query, the
	 * positions after it the constraints on the annotations around its hits.
	 *
	 * @return [SearchStatistics, Long key of the result for getHitInfo]
	 */
	public ArrayList find(String sessionId, ArrayList options, ArrayList queries,
			ArrayList ranges, ArrayList tierNames, ArrayList participants, ArrayList nodeIds) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.FIND);
		command.addParameter(sessionId);
		command.addParameter(options);
		command.addParameter(queries);
		command.addParameter(ranges);
		command.addParameter(tierNames);
		command.addParameter(participants);
		command.addParameter(nodeIds);

		return process(command);
	}

	public ArrayList getHitNodeIds(Long queryId) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.GET_RESULT);
		command.addParameter(queryId);

		return process(command);
	}

	public ArrayList getHitInfo(Long queryId, String nodeId) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.GET_RESULT);
		command.addParameter(queryId);
		command.addParameter(nodeId);

		return process(command);
	}

	/**
	 * All three getHitInfo and getHitNodeIds variants send GET_RESULT. They differ only in their
	 * parameters: a key alone; a key and a node id; or a key, a start position and a maximum
	 * count.
	 */
	public ArrayList getHitInfo(Long queryId, int first, int maxNumberOfResults) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.GET_RESULT);
		command.addParameter(queryId);
		command.addParameter(new Integer(first));
		command.addParameter(new Integer(maxNumberOfResults));

		return process(command);
	}

	public ArrayList saveDB() {
		ArrayList results = process(new SearchEngineCommand(
				SearchEngineCommand.SAVE));

		// The reply is expected to hold a Boolean status at 0 and a Long duration in milliseconds
		// at 1. For example, 2500 is logged as 2 seconds.
		if (results == null) {
			return null;
		}
		AnnexUtil.log("SearchClient", 0, "Save status: " + ((Boolean) results.get(0)).booleanValue());
		AnnexUtil.log("SearchClient", 0, "save took "
				+ (((Long) results.get(1)).longValue() / 1000) + "seconds");

		return results;
	}

	public ArrayList loadDB() {
		ArrayList results = process(new SearchEngineCommand(
				SearchEngineCommand.LOAD));

		if (results == null) {
			return null;
		}
		AnnexUtil.log("SearchClient", 0, "Save status: " + ((Boolean) results.get(0)).booleanValue());
		AnnexUtil.log("SearchClient", 0, "load took "
				+ (((Long) results.get(1)).longValue() / 1000) + "seconds");

		return results;
	}

	private ArrayList process(SearchEngineCommand command) {
		ArrayList queryResults = null;

		// Try-with-resources closes the socket even when the write or read throws, so each command
		// uses exactly one short-lived connection.
		try (Socket socket = new Socket(serverName, serverPort)) {

			// The command is written and flushed before the ObjectInputStream is built. That
			// constructor blocks until it reads the stream header, and the server sends its header
			// only after it has read and processed the command, so the reverse order would hang
			// both sides.
			ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
			output.writeObject(command);
			output.flush();

			ObjectInputStream input = new ObjectInputStream(socket.getInputStream());

			queryResults = (ArrayList) input.readObject();

			input.close();
			output.close();
		} catch (Exception e) {
			// Every exception, including an unreachable host or a reply that is not an ArrayList,
			// is only logged. queryResults then stays null.
			AnnexUtil.log("SearchClient", 0, e);
		}

		return queryResults;
	}

	public ArrayList getTierNames(String nodeId) {
		ArrayList nodeIds = new ArrayList();
		nodeIds.add(nodeId);

		return getTierNamesIn(nodeIds);
	}

	// get the tier content
	public ArrayList getTierContent(String nodeId, String tierName) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.TIER_CONTENT);
		command.addParameter(nodeId);
		command.addParameter(tierName);
		return process(command);
	}

	// this function translates a subtree path into its node id
	public String getNodeIdForTreePath(String treePath) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.PATH_TO_NODE);
		command.addParameter(treePath);
		ArrayList results = this.process(command);
		// Only the first reply element is used. A failed exchange gives null, but an empty reply
		// list throws IndexOutOfBoundsException.
		return results == null ? null : (String) results.get(0);
	}

	// this function translates a node id into its subtree path
	public String getTreePathForNodeId(String nodeId) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.NODE_TO_PATH);
		command.addParameter(nodeId);
		ArrayList results = this.process(command);
		return results == null ? null : (String) results.get(0);
	}

	// list of annotation sub nodes for the subtree under subtreeDir
	public ArrayList getAnnotationSubNodes(String subtreeDir) {
		SearchEngineCommand command = new SearchEngineCommand(
				SearchEngineCommand.SUBNODES);
		command.addParameter(subtreeDir);
		return process(command);
	}
}
