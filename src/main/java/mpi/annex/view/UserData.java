/*
 * Keeps a user's settings as string key/value pairs in a Hashtable, seeded with display colours
 * and access defaults, plus a lazily rebuilt AnnexWorkspace for the same ID. toString and
 * fromString turn the pairs into one space-separated "key=value" line and back.
 */
package mpi.annex.view;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import mpi.annex.workspace.AnnexWorkspace;

/**
 * Persitent data of a user.
 */
public class UserData implements Serializable {
	
	private String ID = "0";
	private Hashtable ht;
	private AnnexWorkspace asw = null;
	
	public UserData(String ID) {
		this.ht = new Hashtable();
		this.ID = ID;
		addKV("bkgsel", "#87CEEB;"); // The colors for the current transcript
		addKV("bkgovr", "#B0E0E6;"); // ovr: On the crossing of tier and
									 // selection
		addKV("bkgcol", "#FDFDDA;");
		addKV("borcol", "#B0B0B0;");
		addKV("last_ip", "0.0.0.0");
		addKV("access_count", "0");
		addKV("last_URID", "NONE");
		asw = new AnnexWorkspace(ID);
	}

	/**
	 * Replaces any existing value, so a key holds at most one value.
	 */
	public void addKV(String key, String value) {
		if (ht.containsKey(key))
			ht.remove(key);
		ht.put(key, value);
	}

	public void removeKV(String key) {
		ht.remove(key);
	}

	public String getKV(String key) {
		return (String) ht.get(key);
	}

	public String toString() {
		String kv;
		String fs = "";
		fs += "ID="+ID;
		Enumeration e = ht.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = (String) ht.get(key);
			kv = key + "=" + value;
			fs += " " + kv;
		}
		return fs;
	}
	
	public void fromString(String s) {
		String pairs[] = s.split(" ");
		// Starts at 1 to skip the leading ID token that toString writes; the limit of 2 keeps any
		// further "=" inside the value, e.g. "a=b=c" gives key a and value b=c.
		for(int i=1;i<pairs.length;i++) {
			String pair[] = pairs[i].split("=", 2);
			this.addKV(pair[0], pair[1]);
		}
	}
	
	/**
	 * 
	 * @return The AnnexWorkspace (all of the persistent annex session data
	 *         available).
	 */
	public AnnexWorkspace getAnnexWorkspace() {
		if(asw==null) asw = new AnnexWorkspace(ID);
		return asw;
	}

	public void setAnnexWorkspace(AnnexWorkspace asw) {
		this.asw = asw;
	}

}
