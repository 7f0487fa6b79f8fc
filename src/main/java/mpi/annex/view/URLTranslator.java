package mpi.annex.view;

/**
 * Translates an eaf or mediafile url to what ANNEX needs to show
 * something.
 */
public interface URLTranslator {
	
	// Media status values
	public final static int AVAILABLE = 0;
	public final static int UNAVAILABLE = 1;
	public final static int NOPERMISSION = 2;
	
	public String translateEaf(String url);
	
	public String translateMedia(String url, String login);
	
	public int mediaStatus(String url, String login);
	
}
