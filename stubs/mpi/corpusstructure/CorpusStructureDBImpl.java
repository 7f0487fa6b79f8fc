/*
 * Stand-in for the archive's corpus structure database, which is not available: the
 * corpus tree, the objects' URLs and their access rights, read over JDBC from the
 * tables of stubs/corpusstructure.sql.
 */
package mpi.corpusstructure;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import mpi.util.OurURL;

public class CorpusStructureDBImpl implements CorpusStructureDB, ArchiveObjectsDB {

	/** the database last opened, for NodeIdUtils */
	static CorpusStructureDBImpl current;

	private Connection con;

	public CorpusStructureDBImpl(String dbURL, boolean readOnly, String user, String password) throws Exception {
		con = DriverManager.getConnection(dbURL, user, password);
		current = this;
	}

	/**
	 * Runs a query with string parameters and returns the first column of every row.
	 */
	ArrayList column(String sql, String[] params) {
		ArrayList result = new ArrayList();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
			ps.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	private String first(String sql, String[] params) {
		ArrayList rows = column(sql, params);
		return rows.size() > 0 ? (String) rows.get(0) : null;
	}

	private static String[] array(ArrayList list) {
		return (String[]) list.toArray(new String[list.size()]);
	}

	public CorpusNode getNode(String nodeId) {
		try {
			PreparedStatement ps = con.prepareStatement("SELECT name, format, node_type FROM nodes WHERE node_id = ?");
			ps.setString(1, nodeId);
			ResultSet rs = ps.executeQuery();
			CorpusNode node = rs.next() ? new CorpusNode(rs.getString(1), rs.getString(2), rs.getInt(3)) : null;
			ps.close();
			return node;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the parent's id, or null for the root and unknown nodes
	 */
	public String[] getParentNodes(String nodeId) {
		String parent = first("SELECT parent_id FROM nodes WHERE node_id = ?", new String[] {nodeId});
		return parent == null ? null : new String[] {parent};
	}

	public String[] getSubnodes(String nodeId) {
		return array(column("SELECT node_id FROM nodes WHERE parent_id = ? ORDER BY node_id", new String[] {nodeId}));
	}

	public String getRootNodeId() {
		return first("SELECT node_id FROM nodes WHERE parent_id IS NULL", new String[0]);
	}

	/**
	 * @return the names from the root down to the node, joined by "/"
	 */
	public String getNamePath(String nodeId) {
		String path = null;
		for (String id = nodeId; id != null; id = first("SELECT parent_id FROM nodes WHERE node_id = ?", new String[] {id})) {
			String name = getNode(id).getName();
			path = (path == null) ? name : name + "/" + path;
		}
		return path;
	}

	/**
	 * @param nodeType -1 for any type
	 * @param format null for any format, '*' matches any part of it
	 */
	public String[] getDescendants(String nodeId, int nodeType, String format) {
		return getDescendants(nodeId, nodeType, format == null ? null : new String[] {format}, "ignore", false);
	}

	/**
	 * @param user only nodes this user may read; "ignore" for all
	 * @param onlyLeaves only nodes without subnodes
	 */
	public String[] getDescendants(String nodeId, int nodeType, String[] formats, String user, boolean onlyLeaves) {
		ArrayList ids = column("WITH RECURSIVE tree(node_id) AS (SELECT node_id FROM nodes WHERE parent_id = ? "
				+ "UNION SELECT n.node_id FROM nodes n JOIN tree t ON n.parent_id = t.node_id) "
				+ "SELECT node_id FROM tree ORDER BY node_id", new String[] {nodeId});
		ArrayList result = new ArrayList();
		for (int i = 0; i < ids.size(); i++) {
			String id = (String) ids.get(i);
			CorpusNode node = getNode(id);
			if ((nodeType == -1 || node.getNodeType() == nodeType) && matches(node.getFormat(), formats)
					&& (!onlyLeaves || getSubnodes(id).length == 0)
					&& ("ignore".equals(user) || getObjectAccessInfo(id).hasReadAccess(user))) {
				result.add(id);
			}
		}
		return array(result);
	}

	private static boolean matches(String format, String[] formats) {
		if (formats == null) {
			return true;
		}
		for (int i = 0; i < formats.length; i++) {
			if (format != null && format.matches(formats[i].replace("+", "\\+").replace("*", ".*"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the id of the resource with that name beside the annotation, or null
	 */
	public String resolveNameInAnnotationContext(String annotationId, String name, String options) {
		return first("SELECT n.node_id FROM nodes n JOIN nodes a ON n.parent_id = a.parent_id "
				+ "WHERE a.node_id = ? AND n.name = ?", new String[] {annotationId, name});
	}

	public ArchiveRoots getArchiveRoots() {
		return new ArchiveRoots(first("SELECT handle_prefix FROM archive", new String[0]));
	}

	public OurURL getObjectURL(String nodeId, int kind) {
		try {
			return new OurURL(first("SELECT url FROM nodes WHERE node_id = ?", new String[] {nodeId}));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public AccessInfo getObjectAccessInfo(String nodeId) {
		return new AccessInfo(column("SELECT user_id FROM access WHERE node_id = ?", new String[] {nodeId}));
	}

	public boolean isAccessible(String nodeId) {
		return getNode(nodeId) != null;
	}

	public void close() {
		try {
			con.close();
		} catch (Exception e) {
			// already closed
		}
	}
}
