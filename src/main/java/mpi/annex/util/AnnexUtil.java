/*
 * Keeps process-wide static settings for the corpus, search and workspace databases, the search
 * server, the anonymizer and streaming. Getters fall back to built-in values where they have one.
 * The class also holds lazily opened shared connections: a search client, and one corpus structure
 * object that serves as both the corpus structure and the archive objects database, opened on
 * first use and closed together. Node-id helpers use these connections to look up URLs, file
 * paths, names, formats and related nodes. The log methods print to standard out when debugLevel
 * exceeds the message level.
 */
package mpi.annex.util;

import java.io.PrintStream;
import java.util.ArrayList;

import mpi.annex.data.AnnexParser;
import mpi.annex.oldsearch.SearchServer;
import mpi.annex.search.SearchClient;
import mpi.corpusstructure.ArchiveObjectsDB;
import mpi.corpusstructure.CorpusStructureDB;
import mpi.corpusstructure.CorpusStructureDBImpl;
import mpi.util.OurURL;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class AnnexUtil {

  private static Logger logger = Logger.getLogger("ANNEX.Util");
  /**
   * These fields are public, so they can be set directly or through the setters. A null value
   * makes the matching getter return its built-in default where it has one.
   */
  public static String corpusDbURL;
  public static String corpusDbUser;
  public static String corpusDbPassword;
  public static String searchDbURL;
  public static String searchDbUser;
  public static String searchDbPassword;
  public static String searchServerPort;
  public static String syntaxViewerURL;
  public static String workspaceDbURL;
  public static String workspaceDbUser;
  public static String workspaceDbPassword;
  public static String anonymizerHost;
  public static String anonymizerPort;
  public static String streamingURL;

  /**
   * csdb and aodb are given the same CorpusStructureDBImpl instance, and
   * closeCorpusStructureDBImpl resets both to null.
   */
  private static CorpusStructureDB csdb;
  private static ArchiveObjectsDB aodb;
  /**
   * getSearchClient creates this once from the search database settings in effect at that moment,
   * so later setter calls do not change it.
   */
  private static SearchClient searchClient;
  /**
   * At -1 the log methods print nothing for levels 0 and up, because they print only when
   * debugLevel is strictly greater than the level.
   */
  public static int debugLevel = -1;

  public static String getCorpusDbURL() {
    if (corpusDbURL == null) {
      return "jdbc:postgresql://dbhost.example:5432/corpusstructure";
    }
    return corpusDbURL;
  }

  public static void setCorpusDbURL(String dbURL) {
    AnnexUtil.corpusDbURL = dbURL;
  }

  public static String getCorpusDbUser() {
    if (corpusDbUser == null) {
      return "webuser";
    }
    return corpusDbUser;

  }

  public static void setCorpusDbUser(String dbUser) {
    AnnexUtil.corpusDbUser = dbUser;
  }

  public static String getCorpusDbPassword() {
    if (corpusDbPassword == null) {
    }
    return corpusDbPassword;
  }

  public static void setCorpusDbPassword(String dbPassword) {
    AnnexUtil.corpusDbPassword = dbPassword;
  }

  public static String getSearchDbURL() {
    if (searchDbURL == null) {
      return "jdbc:postgresql://dbhost.example:5432/annex";
    }
    return searchDbURL;
  }

  public static String getSearchDbUser() {
    if (searchDbUser == null) {
    }
    return searchDbUser;
  }

  public static String getSearchDbPassword() {
    if (searchDbPassword == null) {
    }
    return searchDbPassword;
  }

  public static void setSearchDbURL(String searchDbURL) {
    AnnexUtil.searchDbURL = searchDbURL;
  }

  /**
   * An unset or non-numeric value gives SearchServer.SERVER_PORT: "8080" gives 8080 and "abc"
   * gives 2000. The range is not checked.
   */
  public static int getSearchServerPort() {
    if (searchServerPort == null) {
      return SearchServer.SERVER_PORT;
    }

    try {
      return Integer.parseInt(searchServerPort);
    } catch (NumberFormatException re) {
      return SearchServer.SERVER_PORT;
    }

  }

  public static void setSearchServerPort(String searchServerPort) {
    AnnexUtil.searchServerPort = searchServerPort;
  }


  /**
   * Unlike most getters, this one has no fallback and returns null until the field is set.
   */
  public static String getSyntaxViewerURL() {
    return syntaxViewerURL;
  }

  public static String getWorkspaceDbURL() {
    return workspaceDbURL;
  }

  /**
   * Unlike the other getters, this one stores its default in the field, so later direct reads of
   * the public field also see it.
   */
  public static String getWorkspaceDbUser() {
    if (workspaceDbUser == null) {
      workspaceDbUser = "webuser";
    }
    return workspaceDbUser;
  }

  public static String getWorkspaceDbPassword() {
    if (workspaceDbPassword == null) {
    }
    return workspaceDbPassword;
  }

  public static String getAnonymizerHost() {
    if (anonymizerHost == null) {
      return "mediahost.example";
    }
    return anonymizerHost;
  }

  public static String getAnonymizerPort() {
    if (anonymizerPort == null) {
      return "7777";
    }
    return anonymizerPort;
  }

  public static String getStringURL() {
    if (streamingURL == null) {
      return "rtsp://mediahost.example/";
    }
    return streamingURL;
  }

  /**
   * Looks up the node's access info and asks for read access for the user. If the database could
   * not be opened, getArchiveObjectsDB returns null and this call throws NullPointerException.
   */
  public static boolean hasAccessTo(String userId, String nodeId) {
    ArchiveObjectsDB db = AnnexUtil.getArchiveObjectsDB();
    return db.getObjectAccessInfo(nodeId).hasReadAccess(userId);
  }

    /**
     * Opens the stream for URL argument 1 and sets the system id to the URL up to its last slash,
     * so x/a/b.eaf gets x/a/ and relative references resolve against that folder. Any failure is
     * logged and null is returned. This method does not close the stream.
     */
    public static InputSource getInputSourceFor(String nodeId) {
    ArchiveObjectsDB db = AnnexUtil.getArchiveObjectsDB();
    OurURL url = db.getObjectURL(nodeId, 1);
    InputSource is = null;
    try {
      is = new InputSource(url.openStream());
      String urlString = url.toString();
      int slashPos = urlString.lastIndexOf("/");
      if (slashPos >= 0) {
        urlString = urlString.substring(0, slashPos);
      }
      is.setSystemId(urlString + "/");
    }
    catch (Exception foe) {
      logger.error(foe.toString());
    }
    return is;
  }

  public static OurURL getURLFor(String nodeId) {
    ArchiveObjectsDB db = AnnexUtil.getArchiveObjectsDB();
    return db.getObjectURL(nodeId, 1);
  }

  /**
   * Picks the variant by os.name: containing windows selects the Windows lookup, containing mac
   * the Mac one, and anything else the Unix one.
   */
  public static String getFilePathFor(String nodeId) {
    if (nodeId == null) {
      return null;
    }
    if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
      return getFilePathForWindows(nodeId);
    }
    else if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0) {
      return getFilePathForMac(nodeId);
    }
    else {
      return getFilePathForUnix(nodeId);
    }
  }

  /**
   * The Unix and Mac variants both pass 1 to getObjectURL and return only the path part; the
   * Windows variant passes 2.
   */
  public static String getFilePathForUnix(String nodeId) {
    if (nodeId == null) {
      return null;
    }
    ArchiveObjectsDB db = AnnexUtil.getArchiveObjectsDB();
    OurURL url = db.getObjectURL(nodeId, 1);
    return url.getPath();
  }

  public static String getFilePathForMac(String nodeId) {
    if (nodeId == null) {
      return null;
    }
    ArchiveObjectsDB db = AnnexUtil.getArchiveObjectsDB();
    OurURL url = db.getObjectURL(nodeId, 1);
    return url.getPath();
  }

  public static String getFilePathForWindows(String nodeId) {
    if (nodeId == null) {
      return null;
    }
    ArchiveObjectsDB db = AnnexUtil.getArchiveObjectsDB();
    OurURL url = db.getObjectURL(nodeId, 2);
    return url.getPath();
  }

  /**
   * Passes 3 to getObjectURL and returns only the path part of that URL, not the whole URL.
   */
  public static String getHTTPURL(String nodeId) {
    if (nodeId == null) {
      return null;
    }
    ArchiveObjectsDB db = AnnexUtil.getArchiveObjectsDB();
    OurURL url = db.getObjectURL(nodeId, 3);
    return url.getPath();
  }

  /**
   * Collects the names of the nodes that getDescendants returns for 16 under the node's first
   * parent. An unknown format or a node without parents gives an empty list, and a database error
   * returns whatever was gathered before it.
   */
  public static ArrayList getPossibleMediaFor(String nodeId) {
    ArrayList result = new ArrayList();
    int type = getTypeFor(nodeId);
    if (type == AnnexParser.UNKNOWN_TYPE) {
      return result;
    }
    try {
      CorpusStructureDB db = AnnexUtil.getCorpusStructureDB();
      String parents[] = db.getParentNodes(nodeId);
      if (parents == null) {
        return result;
      }
      String mediaNodeIds[] = db.getDescendants(parents[0], 16, (String) null);
      for (int i=0;i<mediaNodeIds.length; i++) {
        result.add(db.getNode(mediaNodeIds[i]).getName());
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  public static ArrayList getPossibleTigers(String nodeId) {
    ArrayList result = new ArrayList();

    try {
      CorpusStructureDB db = AnnexUtil.getCorpusStructureDB();
      String parents[] = db.getParentNodes(nodeId);
      if (parents == null) {
        return result;
      }
      System.out.println("pNodeid=" + parents[0]);
      // The walk matches getPossibleMediaFor, but it passes -1 and a format pattern, returns node
      // ids instead of names and does not check the node's own format.
      String mediaNodeIds[] = db.getDescendants(parents[0], -1, "*/x-cgn-tig+xml");
      for (int i=0;i<mediaNodeIds.length; i++) {
        result.add(mediaNodeIds[i]);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return result;

  }

  /**
   * Gives the AnnexParser type code of the node's format. A null id or any other format gives
   * UNKNOWN_TYPE, which getPossibleMediaFor treats as unsupported.
   */
  public static int getTypeFor(String nodeId) {
    if (nodeId == null) {
      return AnnexParser.UNKNOWN_TYPE;
    }
    // A node whose format is null throws NullPointerException at the first equals.
    String type = getCorpusStructureDB().getNode(nodeId).getFormat();
    if (type.equals("text/x-eaf+xml")) {
      return AnnexParser.EAF_TYPE;
    }
    else if (type.equals("text/x-chat")) {
      return AnnexParser.CHAT_TYPE;
    }
    else if (type.equals("text/x-shoebox-text")) {
      return AnnexParser.SHOEBOX_TYPE;
    }
    else if (type.equals("text/plain")) {
      return AnnexParser.TEXT_PLAIN_TYPE;
    }
    else if (type.equals("text/xml")) {
      return AnnexParser.TEXT_XML_TYPE;
    }
    else if (type.equals("text/html")) {
      return AnnexParser.TEXT_HTML_TYPE;
    }
    else {
      return AnnexParser.UNKNOWN_TYPE;
    }
  }

  /**
   * A database error is logged and turned into UNKNOWN instead of being thrown; a null id gives
   * null.
   */
  public static String getNameFor(String nodeId) {
    if (nodeId == null) {
      return null;
    }
    String res;
    try {
      CorpusStructureDB db = AnnexUtil.getCorpusStructureDB();
      res = db.getNode(nodeId).getName();
    }
    catch (Exception e) {
      logger.error(e.toString());
      res = "UNKNOWN";
    }
    return res;
  }

  public static String getNamePathFor(String nodeId) {
    if (nodeId == null) {
      return null;
    }
    CorpusStructureDB db = AnnexUtil.getCorpusStructureDB();
    String res = db.getNamePath(nodeId);
    return res;
  }


  public static String getFilePathForOld(String nodeId) {
    ArchiveObjectsDB db = AnnexUtil.getArchiveObjectsDB();
    String dbPath = db.getObjectURL(nodeId, 1).toString();
    dbPath = dbPath.replace('\\','/');
    int beginIndex = dbPath.indexOf(':') + 1;
    while (dbPath.charAt(beginIndex) == '/') {
      beginIndex++;
    }
    String path = "/" + dbPath.substring(beginIndex);
    if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
      path = "\\\\Corpora\\Corpora"+path.substring(13);
    }
    else if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0) {
      ; // no manipulation possible
    }
    return path;
  }

  /**
   * If the SearchClient constructor throws, the field stays null and the next call tries again
   * with the current settings.
   */
  public static SearchClient getSearchClient() throws Exception {
    if (searchClient == null) {
      String dbURL = AnnexUtil.getSearchDbURL();
      String user = AnnexUtil.getSearchDbUser();
      String password = AnnexUtil.getSearchDbPassword();
      searchClient = new SearchClient(dbURL, user, password);
    }
    return searchClient;
  }

  /**
   * Runs when either field is null and assigns the new instance to both. A failure is only
   * printed, leaving the fields as they were, so the getters can return null.
   */
  private static void initCorpusStructureDBImpl() {

    if (csdb == null || aodb == null) {
      CorpusStructureDBImpl csdbi;
      String dbURL = AnnexUtil.getCorpusDbURL();
      String user = AnnexUtil.getCorpusDbUser();
      String password = AnnexUtil.getCorpusDbPassword();
      try {
        csdbi = new CorpusStructureDBImpl(dbURL, false, user, password);
        csdb = csdbi;
        aodb = csdbi;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static CorpusStructureDB getCorpusStructureDB() {
    if (csdb == null) {
      initCorpusStructureDBImpl();
    }
    return csdb;
  }

  public static ArchiveObjectsDB getArchiveObjectsDB() {
    if (aodb == null) {
      initCorpusStructureDBImpl();
    }
    return aodb;
  }

  /**
   * Setting both fields to null makes the next getter open a new instance.
   */
  public static void closeCorpusStructureDBImpl() {
    if (csdb != null) {
      csdb.close();
      csdb = null;
    }
    if (aodb != null) {
      aodb.close();
      aodb = null;
    }
  }

  /**
   * Prints only when debugLevel is strictly greater than level, so debugLevel 2 prints levels 0
   * and 1 but not 2.
   */
  public static void log(String id, int level, String message) {
    if (debugLevel > level) {
      System.out.println(level + " " + id + ": " + message);
    }
  }

  public static void log(Object logger, int level, String message) {
    if (debugLevel > level) {
      System.out.println(level + " " + logger.getClass().getName() + ": " + message);
    }
  }

  /**
   * The stack trace goes to standard out rather than standard error, so it appears in the same
   * stream as the other log lines.
   */
  public static void log(Object logger, int level, Exception e) {
    if (debugLevel > level) {
      System.out.println(level + " " + logger.getClass().getName() + ": ");
      e.printStackTrace(new PrintStream(System.out));
    }
  }


  // replace illegal characters by character entities:
  public static String HTMLEncode(String content) {

    // Ampersands must be replaced first, or the entities added after would be escaped again: "<"
    // would end up as "&amp;lt;". A null argument throws NullPointerException.
    String res = content;
    res = res.replaceAll("&","&amp;");
    res = res.replaceAll("<","&lt;");
    res = res.replaceAll(">","&gt;");
    res = res.replaceAll("'","&#39;");
    res = res.replaceAll("\"","&quot;");
    return res;
  }
}
