/*
 * Stand-in for the archive's access information of one object: the users that may
 * read it, "everybody" for anyone.
 */
package mpi.corpusstructure;

import java.util.List;

public class AccessInfo {

	private List readers;

	public AccessInfo(List readers) {
		this.readers = readers;
	}

	public boolean hasReadAccess(String user) {
		return readers.contains("everybody") || readers.contains(user);
	}
}
