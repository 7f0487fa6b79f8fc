/*
 * Stand-in for the archive's object database interface, which is not available:
 * the members that ANNEX calls.
 */
package mpi.corpusstructure;

import mpi.util.OurURL;

public interface ArchiveObjectsDB {

	/**
	 * @param kind 1 a local file URL, 2 the same for Windows, 3 an HTTP URL; this stand-in
	 *        keeps one URL for each object
	 */
	OurURL getObjectURL(String nodeId, int kind);

	AccessInfo getObjectAccessInfo(String nodeId);

	boolean isAccessible(String nodeId);

	void close();
}
