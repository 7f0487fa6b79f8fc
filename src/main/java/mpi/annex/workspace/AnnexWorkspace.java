/*
 * Keeps a named list of workspace items with display font settings and stores the whole object as
 * a Java-serialized file "ws_<userid>.ser" in the working directory. Adding, removing and clearing
 * items synchronize on the workspace, while getWSItems returns the live list itself and
 * containsWSItem reads it without locking. load and save resolve the file through workspaceFile,
 * which refuses paths that lead outside the working directory. A failed or missing load gives an
 * empty workspace.
 */
package mpi.annex.workspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class AnnexWorkspace implements Serializable {

	private String ID = "NO_ID";
	private static Logger logger = Logger.getLogger("ANNEX.Workspace");

	public ArrayList wsItems;
	public String fontName;
	public int fontSize;
	public String userid;

	/**
	 * userid is set to the same value as ID, so getUserID returns the constructor argument.
	 */
	public AnnexWorkspace(String ID) {
		this.fontName = "SansSerif.plain";
		this.fontSize = 12;
		this.userid = "";
		this.ID = ID;
		this.userid = ID;

		wsItems = new ArrayList();
		logger.info("AnnexWorkspace (" + ID + ") initialised.");
	}

	public synchronized void addWSItem(AnnexWSItem awsi) {
		wsItems.add(awsi);
	}

	public synchronized void delWSItem(AnnexWSItem awsi) {
		// ArrayList.remove drops only the first element equal to awsi, and AnnexWSItem declares no
		// equals, so the match is by identity; an equal-looking copy is not removed.
		boolean removeres = wsItems.remove(awsi);
		if (removeres == false)
			logger.info("Removed failed.");
	}


	public synchronized void clear() {
		wsItems.clear();
	}

	public ArrayList getWSItems() {
		return wsItems;
	}

	public String getUserID() {
		return userid;
	}

	/**
	 * Returns the first item with the given urid, or null if there is none.
	 */
	public AnnexWSItem containsWSItem(String urid) {
		int i = 0;
		while (i < wsItems.size()) {
			AnnexWSItem a = (AnnexWSItem) wsItems.get(i);
			// An item whose urid is null throws a NullPointerException here; a null argument
			// matches nothing and gives null.
			if (a.getURID().equals(urid))
				return a;

			i++;
		}
		return null;
	}

	public static AnnexWorkspace load(String userid) {
		// Created first so that any failure below still returns an empty workspace for userid
		// instead of null.
		AnnexWorkspace aws = new AnnexWorkspace(userid);
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(workspaceFile(userid)))) {
			aws = (AnnexWorkspace) ois.readObject();
			logger.info("Loaded AWS for " + userid);

		} catch (IOException ioe) {
			// Reached for a missing file and also when workspaceFile rejects the path.
			logger.info("File not found (ws_"+userid+".ser).");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return(aws);
	}

	public static void save(AnnexWorkspace aws, String userid) {
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(workspaceFile(userid)))) {
			oos.writeObject(aws);
			logger.info("Saved AWS for " + userid);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static File workspaceFile(String userid) throws IOException {
		// The separator is appended so that a sibling such as "/home/ab" does not pass a prefix
		// test against "/home/a".
		String base = new File(".").getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		File f = new File("ws_" + userid + ".ser");
		// Example: with the working directory "/home/a", userid "/../../etc/p" gives
		// "/home/a/ws_/../../etc/p.ser", which resolves to "/home/etc/p.ser" and is rejected.
		if (!f.getCanonicalPath().startsWith(base))
			throw new IOException("Workspace file outside working directory: " + f.getPath());
		return f;
	}

}
