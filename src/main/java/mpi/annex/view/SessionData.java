/*
 * Holds the state of one viewer instance within an HTTP session: the node and transcription shown,
 * the media type and URLs chosen by MediaLoader, the streaming link, generated PNG files and
 * per-frame data. A new instance starts invalid with media type none and must be validated before
 * MediaLoader accepts it; invalidate resets both. The lock flag is the only state guarded by the
 * object's monitor, through its three synchronized methods; every other accessor is
 * unsynchronized. The media list lookups search in insertion order. SessionChecker reads the
 * streaming link and PNG list to delete them when the HTTP session ends.
 */
package mpi.annex.view;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import mpi.annex.data.AnnexTranscription;
import mpi.corpusstructure.StreamingPreparation;

import org.apache.log4j.Logger;

/**
 * object that contains session data and pointers to global data of ANNEX. This
 * object is inserted in the session object
 *
 */
public class SessionData implements Serializable {

    /**
     * Identifier given to the constructor; it has no setter.
     */
    private String ID;
    private String nodeid;
    private String urid;

    private String jsessionid;

    private String thePath; // path to session dir
    private String webDir;
    private String uaType; // user agent: ie, mozilla etc.
    /**
     * Defaults to unix; MediaLoader compares it with unix, windows and linux to build file URLs or
     * to suppress media.
     */
    private String OSName; // operating system of the client
    private String IPNumber;
    private String styleSheet; // filename

    private HTMLSignalViewer htmlSV; // signal viewer
    private File PNGFile; // timeline png

    private static Logger logger = Logger.getLogger("ANNEX.SessionData");

    /**
     * Starts true and no method here changes it.
     */
    private boolean kioskMode;
    private UserData userData;
    /**
     * Starts true until setAnonymous changes it.
     */
    private boolean anonymous;
    private DBInterface db_conn;
    /**
     * Read and written only through the three synchronized methods below.
     */
    private boolean locked;

    // properties for media streaming
    private StreamingPreparation sp;
    /**
     * ID of the streaming link made for this view; SessionChecker deletes the link with this ID on
     * session destruction, but only when sp is also set.
     */
    private String slID;

    /**
     * Returns true if this is the only active session
     *
     * @return boolean
     */
    public synchronized boolean getLocked() {
        return locked;
    }

    /**
     * Marks this session as the only one active
     */
    public synchronized void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Marks this session as the only one active, if no other request did so
     *
     * @return true if this call set the mark
     */
    public synchronized boolean tryLock() {
        // Check and set happen under one monitor, so when two requests call this at once exactly
        // one gets true and the other gets false.
        if (locked) {
            return false;
        }
        locked = true;
        return true;
    }

    /**
     * @param ID the identification string for this session
     */
    public SessionData(String ID) {
        // ID is first set to 0 and then overwritten with the argument below, so the constructor
        // always ends with the caller's ID.
        this.ID = "0";
        nodeid = null;
        urid = null;
        jsessionid = null;
        thePath = "";
        webDir = "";
        uaType = "general";
        OSName = "unix";
        IPNumber = "";
        styleSheet = ".css";
        htmlSV = null;
        PNGFile = null;
        kioskMode = true;
        userData = null;
        anonymous = true;
        db_conn = null;
        locked = false;
        /* Streaming */
        sp = null;
        slID = null;
        msg = "";
        mediaFilename = null;
        parameters = "";
        // Media type none and an empty media URL mean no media until MediaLoader sets them.
        mediaType = "none";
        mediaURL = "";
        sMediaURL = "";
        audioFile = null;
        at = null;
        // A new session is invalid: isInvalid returns true until validate is called, and
        // MediaLoader redirects such requests to invalid.html.
        valid = false;
        mediaList = new Vector();
        // -1 means no media has been selected.
        selectedMedia = -1;
        filepath = "";
        mediapath = "";
        tiger_pn = "";
        tiger_si = "";
        tigerpath = "";
        tigerids = null;
        pngs = null;

        this.ID = ID;
        frames = new HashMap();

        // pngs is replaced by an empty list and has no setter, so getPngs never returns null and
        // addPng can be called at once.
        pngs = new ArrayList(8);

        logger.info("SessionData (" + ID + ") initialised.");
    }

    /**
     * Invalidate session
     */
    public void invalidate() {
        // Besides clearing validity, the media type is reset to none so no media is offered for
        // this view afterwards.
        valid = false;
        mediaType = "none";
    }

    /**
     * Validate session
     */
    public void validate() {
        valid = true;
    }

    /**
     * states of session
     */
    public boolean isInvalid() {
        // Returns the negation of valid.
        if (valid) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns this session's ID
     *
     * @return String ID
     */
    public String getID() {
        return ID;
    }

    /**
     * sets the path to the session directory
     *
     * @param thePath the path to the session directory
     */
    public void setThePath(String thePath) {
        this.thePath = thePath;
    }

    /**
     * Returns the current nodeid
     *
     * @return String nodeid
     */
    public String getNodeID() {
        return nodeid;
    }

    /**
     * Sets the nodeid
     *
     * @param nodeid
     */
    public void setNodeID(String nodeid) {
        this.nodeid = nodeid;
    }

    /**
     * Returns the current urid
     *
     * @return String urid
     */
    public String getURID() {
        return urid;
    }

    /**
     * Sets the urid
     *
     * @param urid
     */
    public void setURID(String urid) {
        this.urid = urid;
    }

    public void setJSessionID(String jsessionid) {
        this.jsessionid = jsessionid;
    }

    public String getJSessionID() {
        return jsessionid;
    }

    /**
     * returns this session's path
     *
     * @return String thePath
     */
    public String getThePath() {
        return thePath;
    }

    public void setWebDir(String webDir) {

        this.webDir = webDir;
    }

    public String getWebDir() {
        return webDir;
    }

    /**
     * Values set by MediaLoader include none, local, streaming and audio.
     */
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaType() {
        return mediaType;
    }

    /**
     * Holds a server path, a file URL, or the stub path used when streaming.
     */
    public void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    /**
     * Full streaming address: the streaming URL prefix followed by the link type.
     */
    public void setSMediaURL(String sMediaURL) {
        this.sMediaURL = sMediaURL;
    }

    public String getSMediaURL() {
        return sMediaURL;
    }

    /**
     * MediaLoader may set none when the file is missing, or a path that can be null in its
     * fallback.
     */
    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void setAnnexTranscription(AnnexTranscription at) {
        this.at = at;
    }

    public AnnexTranscription getAnnexTranscription() {
        return at;
    }

    public void addMedia(String filename) {
        mediaList.add(filename);
    }

    public Vector getMediaList() {
        return mediaList;
    }

    public int getMediaCount() {
        return mediaList.size();
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when i is outside 0 to getMediaCount minus one.
     */
    public String getMedia(int i) {
        return (String) mediaList.elementAt(i);
    }

    /**
     * The index is stored unchecked and may point outside the media list.
     */
    public void selectMedia(int i) {
        selectedMedia = i;
    }

    public int getSelectedMediaIndex() {
        return selectedMedia;
    }

    public void setUaType(String uaType) {
        this.uaType = uaType;
    }

    public String getUaType() {
        return uaType;
    }

    public void setOSName(String OSName) {
        this.OSName = OSName;
    }

    public String getOSName() {
        return OSName;
    }


    public void setStyleSheet(String StyleSheetName) {
        this.styleSheet = StyleSheetName;
    }

    public String getStyleSheet() {
        return styleSheet;
    }

    public void setHtmlSV(HTMLSignalViewer hsv) {
        this.htmlSV = hsv;
    }

    public HTMLSignalViewer getHtmlSV() {
        return htmlSV;
    }


    public boolean getKioskMode() {
        return kioskMode;
    }

    public boolean getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setUserData(UserData ud) {
        userData = ud;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setDBConn(DBInterface db) {
        db_conn = db;
    }

    public DBInterface getDBConn() {
        return this.db_conn;
    }

    public void setPNGFile(File e) {

        PNGFile = e;
    }

    public File getPNGFile() {
        return PNGFile;
    }


    /**
     * Kept for the whole session so SessionChecker can tell whether a streaming link was prepared.
     */
    public void setSP(StreamingPreparation input) {
        sp = input;
    }

    public StreamingPreparation getSP() {
        return sp;
    }

    public void setStreamingLinkID(String input) {
        slID = input;
    }

    public String getStreamingLinkID() {
        return slID;
    }

    public void setMessage(String input) {
        msg = input;
    }

    public String getMessage() {
        return msg;
    }

    public void setMediaFilename(String input) {
        mediaFilename = input;
    }

    public String getMediaFilename() {
        return mediaFilename;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getParameters() {
        return this.parameters;
    }

    public void setIPNumber(String ipnumber) {
        IPNumber = ipnumber;
    }

    public String getIPNumber() {
        return IPNumber;
    }

    /**
     * Returns null for an unknown frame instance ID; setFrame replaces any earlier entry with the
     * same ID.
     */
    public FrameData getFrame(String frameInstanceID) {
        return (FrameData) frames.get(frameInstanceID);
    }

    public void setFrame(String frameInstanceID, FrameData fd) {
        frames.put(frameInstanceID, fd);
    }

    private HashMap frames; // frame data by frame instance ID
    // properties for viewer
    private String mediaType;
    private String mediaURL;
    private String sMediaURL;
    private String audioFile;
    private AnnexTranscription at;
    private boolean valid;
    private Vector mediaList;
    private int selectedMedia;
    private String msg;
    private String mediaFilename;
    private String parameters;
    private String filepath;

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getFilepath() {
        return this.filepath;
    }

    public void setMediapath(String mediapath) {
        this.mediapath = mediapath;
    }

    public String getMediapath() {
        return this.mediapath;
    }
    private String mediapath;

    public void setTigerPn(String tigerpn) {
        this.tiger_pn = tigerpn;
    }

    public String getTigerPn() {
        return this.tiger_pn;
    }
    private String tiger_pn;

    public void setTigerSi(String tigersi) {
        this.tiger_si = tigersi;
    }

    public String getTigerSi() {
        return this.tiger_si;
    }
    private String tiger_si;

    public void setTigerpath(String tigerpath) {
        this.tigerpath = tigerpath;
    }

    public String getTigerpath() {
        return this.tigerpath;
    }
    private String tigerpath;

    public void setTigerids(ArrayList tigerids) {
        this.tigerids = tigerids;
    }

    public ArrayList getTigerids() {
        return this.tigerids;
    }
    private ArrayList tigerids;

    public void addPng(File input) {
        // Files added here are deleted by SessionChecker when the HTTP session is destroyed.
        pngs.add(input);
    }

    public ArrayList getPngs() {
        return pngs;
    }
    private ArrayList pngs;

    /**
     * Get the first media file ending in wav
     */
    public String getWav() {
        // The test is endsWith wav without a dot, so both a.wav and a name like showav match; the
        // first match in insertion order wins, and null means none.
        for (int i = 0; i < mediaList.size(); i++) {
            String m = (String) mediaList.elementAt(i);
            if (m.endsWith("wav"))
                return m;
        }
        return null;
    }

    /**
     * Get the first media file with specified suffix
     */
    public String getMedia(String suffix) {
        // Same search with any suffix: getMedia(".mp4") on [a.wav, b.mp4, c.mp4] returns b.mp4; an
        // empty suffix matches the first entry.
        for (int i = 0; i < mediaList.size(); i++) {
            String m = (String) mediaList.elementAt(i);
            if (m.endsWith(suffix))
                return m;
        }
        return null;
    }
}
