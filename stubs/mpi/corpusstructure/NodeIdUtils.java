/*
 * Stand-in for the archive's handle resolution: finds the node of a handle in the
 * corpus structure database last opened.
 */
package mpi.corpusstructure;

public class NodeIdUtils {

	/**
	 * @param handle a handle such as "PREFIX/suffix" or "hdl:PREFIX/suffix"
	 * @return the node id, or "INVALID" when the handle names no node of this archive
	 */
	public static String handleToNodeId(String handle, String prefix) {
		if (handle.startsWith("hdl:")) {
			handle = handle.substring(4);
		}
		if (!handle.startsWith(prefix + "/") || CorpusStructureDBImpl.current == null) {
			return "INVALID";
		}
		java.util.ArrayList ids = CorpusStructureDBImpl.current.column(
				"SELECT node_id FROM nodes WHERE handle = ?", new String[] {handle});
		return ids.size() > 0 ? (String) ids.get(0) : "INVALID";
	}
}
