/*
 * Serializable message sent from SearchClient to SearchServer: a command name from the constants
 * below plus an ordered parameter list. The receiver reads parameters by position, so sender and
 * receiver must agree on the order for each command.
 */
package mpi.annex.oldsearch;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchEngineCommand implements Serializable {
	
	public static final String PING = "Ping";
	public static final String RESET = "Reset";
	public static final String INIT = "Init";
	public static final String ADD = "Add";
	public static final String REMOVE = "Remove";
	public static final String UPDATE = "Update";
	public static final String SAVE = "Save";
	public static final String LOAD = "Load";
	public static final String TIER_NAMES = "TierNames";
	public static final String ALLTIER_NAMES = "AllTierNames";
	public static final String TIER_CONTENT = "TierContent";
	public static final String PARTICIPANTS = "Participants";
	public static final String CHECK_NODES = "CheckNodes";
	public static final String FIND = "Find";
	public static final String GET_RESULT = "GetResult";
	public static final String PURGE = "PURGE";
	public static final String STATISTICS = "Statistics";
	
	public static final String NODE_TO_PATH = "NodeIdToTreePath";
	public static final String PATH_TO_NODE = "TreePathToNodeId";
	public static final String SUBNODES = "SubNodes"; // (String subtreeDir)

	/**
	 * Parameters and any objects they contain must be classes that SearchServer's resolveClass
	 * allows, or the server rejects the whole command.
	 */
	private String name;
	private ArrayList parameters;

	public SearchEngineCommand(String name) {
		this.name = name;
		parameters = new ArrayList();
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the list itself, not a copy, so changes made by a caller alter the command.
	 */
	public ArrayList getParameters() {
		return parameters;
	}

	public void addParameter(Object parameter) {
		parameters.add(parameter);
	}
}
