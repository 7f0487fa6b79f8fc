/*
 * Stand-in for a node of the archive's corpus structure.
 */
package mpi.corpusstructure;

public class CorpusNode {

	private String name;
	private String format;
	private int nodeType;

	public CorpusNode(String name, String format, int nodeType) {
		this.name = name;
		this.format = format;
		this.nodeType = nodeType;
	}

	public String getName() {
		return name;
	}

	public String getFormat() {
		return format;
	}

	public int getNodeType() {
		return nodeType;
	}
}
