/*
 * Stand-in for the archive's corpus structure interface, which is not available:
 * the members that ANNEX calls.
 */
package mpi.corpusstructure;

public interface CorpusStructureDB {

	CorpusNode getNode(String nodeId);

	String[] getParentNodes(String nodeId);

	String[] getSubnodes(String nodeId);

	String getRootNodeId();

	String getNamePath(String nodeId);

	String[] getDescendants(String nodeId, int nodeType, String format);

	String[] getDescendants(String nodeId, int nodeType, String[] formats, String user, boolean onlyLeaves);

	String resolveNameInAnnotationContext(String annotationId, String name, String options);

	ArchiveRoots getArchiveRoots();

	void close();
}
