package mpi.annex.view;

import java.io.Serializable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Holds the view state of a single frame.
 */
public class FrameData implements Serializable {
	private String ID = "NO_ID";
	private static Logger logger = Logger.getLogger("ANNEX.FrameData");

	/* Contains the name of the tier selected for different purposes,
	   such as deleting a tier. */
	private String tiername = "";

	/* Different visual parameters. */
	private int visibleTiers = 1;
	private int maxVisibleTiers = 3;
	private String[] visibleTier;

	/* Tier selection */
	public Vector selectedTiers = new Vector();

	/* Timeline start and end times in ms. */
	private long tlEnd = 10000;
	private long tlStart = 0;
	private String tlSelH = "";
	private String tlSelB = "";
	private String tlSelE = "";
	private long qtSelB = 0;
	private long qtSelE = 0;
	private long tlGoto = 0;
	private String annoid = "";

	/* Timeline command. */
	private String tlCmd = "";

	/* Type argument of the frame */
	private String type = "text";

	/* Change counter of the frame data. */
	private int counter = 0;

	/* used for remembering the server-side active selection */
	private String selHash = "";
	private String selHashP = "";

	/* timeline image width */
	private int tlWidth = 1;
	private int tlHeight = 418;

	private boolean showGridTimes = true;

	/* if true the annotation field in the frame will connect the media frame (or current frame when there is no media frame),
	   otherwise only the left-side connection will be made. */
	private boolean mediaConnect = true;

	private String cssFontSize = "14";

	public FrameData(String ID) {
		this.ID = ID;

		visibleTier = new String[maxVisibleTiers];

		for (int i = 0; i < maxVisibleTiers; i++) {
			visibleTier[i] = "NONE";
		}

		logger.info("FrameData (" + ID + ") initialised.");
	}

	/*------------------------------------------------------------------------*
	 * GETTER and SETTER methods
	 *------------------------------------------------------------------------*/

	public int getVisibleTiers() {
		return visibleTiers;
	}

	public void setVisibleTiers(int t) {
		visibleTiers = t;
	}

	public int getMaxVisibleTiers() {
		return maxVisibleTiers;
	}

	public void setMaxVisibleTiers(int t) {
		visibleTier = java.util.Arrays.copyOf(visibleTier, t);
		for (int i = maxVisibleTiers; i < t; i++) {
			visibleTier[i] = "NONE";
		}
		maxVisibleTiers = t;
	}

	public String getVisibleTier(int index) {
		return visibleTier[index];
	}

	// tier is the name of the tier
	public void setVisibleTier(int index, String tier) {
		visibleTier[index] = tier;
	}

	public String getTiername() {
		return tiername;
	}

	public void setTiername(String tiername) {
		this.tiername = tiername;
	}

	public long getTlEnd() {
		return tlEnd;
	}

	public void setTlEnd(long tlEnd) {
		this.tlEnd = tlEnd;
	}

	public long getTlStart() {
		return tlStart;
	}

	public void setTlStart(long tlStart) {
		this.tlStart = tlStart;
	}

	public String getTlSelH() {
		return tlSelH;
	}

	public void setTlSelH(String tlSelH) {
		this.tlSelH = tlSelH;
	}

	public String getTlSelB() {
		return tlSelB;
	}

	public void setTlSelB(String tlSelB) {
		this.tlSelB = tlSelB;
	}

	public String getTlSelE() {
		return tlSelE;
	}

	public void setTlSelE(String tlSelE) {
		this.tlSelE = tlSelE;
	}

	public long getQtSelB() {
		return qtSelB;
	}

	public void setQtSelB(long qtSelB) {
		this.qtSelB = qtSelB;
	}

	public String getAnnoid() {
		return annoid;
	}

	public void setAnnoid(String annoid) {
		this.annoid = annoid;
	}


	public long getQtSelE() {
		return qtSelE;
	}

	public void setQtSelE(long qtSelE) {
		this.qtSelE = qtSelE;
	}

	public long getTlGoto() {
		return tlGoto;
	}

	public void setTlGoto(long tlGoto) {
		this.tlGoto = tlGoto;
	}

	public String getTlCmd() {
		return tlCmd;
	}

	public void setTlCmd(String tlCmd) {
		this.tlCmd = tlCmd;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public String getSelHash() {
		return selHash;
	}

	public void setSelHash(String selHash) {
		this.selHash = selHash;
	}


	public String getSelHashP() {
		return selHashP;
	}

	public void setSelHashP(String selHashP) {
		this.selHashP = selHashP;
	}


	public int getTlWidth() {
		return tlWidth;
	}

	public void setTlWidth(int tlWidth) {
		this.tlWidth = tlWidth;
	}

	public int getTlHeight() {
		return tlHeight;
	}

	public void setTlHeight(int tlHeight) {
		this.tlHeight = tlHeight;
	}

	/**
	 * @return showGridTime boolean
	 */
	public boolean getShowGridTimes() {
		return showGridTimes;
	}

	/**
	 * @param showGridTimes the new value for the showGridTimes.
	 */
	public void setShowGridTimes(boolean showGridTimes) {
		this.showGridTimes = showGridTimes;
	}


	public boolean getMediaConnect() {
		return mediaConnect;
	}

	public void setMediaConnect(boolean mState){
		mediaConnect = mState;
	}

	public void setCssFontSize(String i){
		cssFontSize = i;
	}

	public String getCssFontSize() {
		return cssFontSize;
	}


}
