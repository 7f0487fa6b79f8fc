/*
 * Stand-in for the archive's root information: the prefix of its handles.
 */
package mpi.corpusstructure;

public class ArchiveRoots {

	private String handlePrefix;

	public ArchiveRoots(String handlePrefix) {
		this.handlePrefix = handlePrefix;
	}

	public String getHandlePrefix() {
		return handlePrefix;
	}
}
