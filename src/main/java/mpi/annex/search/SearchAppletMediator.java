/*
 * Connects a search user interface to a search servlet using a line-based UTF-8 text protocol.
 * Each server call opens a new URLConnection and writes the domain id, a query id and a command
 * line, then any arguments, and reads the reply lines. init must run first: it fills the domain
 * info, the tier names, tier types and participants for each format, and the search modes. The
 * tier getters later merge these lists by the domain type recorded for each query. createQuery
 * registers a hit buffer, doQuery clears it, and getHits extends it with only the hits still
 * missing. Most failures are printed and swallowed, so callers receive empty, partial, null or
 * default results.
 */
package mpi.annex.search;

import java.applet.Applet;
import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import mpi.annex.oldsearch.SearchStatistics;

/**
 * An Implementation of the SearchMediator interface. 
 * This class is used in the SearchApplet to talk with the search domains running 
 * on the server. 
 * The actual connection is handled through the searchServlet. 
 */
public class SearchAppletMediator implements SearchMediator{
  /**
   * Supplies the document base and code base that all URLs are built from, and the applet context
   * that opens result pages.
   */
  private Applet applet;
  /**
   * The eaf, chat, shoebox, plain text, xml text and html text lists are all filled by init in a
   * fixed order and are null until it runs.
   */
  private ArrayList eafTierNames;
  private ArrayList eafTierTypes;
  private ArrayList eafParticipants;
  private ArrayList chatTierNames;
  private ArrayList chatTierTypes;
  private ArrayList chatParticipants;
  private ArrayList shoeboxTierNames;
  private ArrayList shoeboxTierTypes;
  private ArrayList shoeboxParticipants;
  private ArrayList plainTextTierNames;
  private ArrayList plainTextTierTypes;
  private ArrayList plainTextParticipants;
  private ArrayList xmlTextTierNames;
  private ArrayList xmlTextTierTypes;
  private ArrayList xmlTextParticipants;
  private ArrayList htmlTextTierNames;
  private ArrayList htmlTextTierTypes;
  private ArrayList htmlTextParticipants;
    
  /**
   * Holds the seven general lines that init reads first, in the order the server sends them.
   */
  private ArrayList domainInfo;
    
  /**
   * Read by init as the last counted block of its reply, and shared by every query.
   */
  private ArrayList searchModes;
  /**
   * Stays null if the URL could not be built, so every later server call fails inside its own try
   * and only prints a stack trace.
   */
  private URL serverURL;
  /**
   * Sent as the first line of every request.
   */
  private String domainId;
    
  /**
   * Map from queryId to the hits already retrieved from the server.
   */
  private HashMap bufferedHitsForQuery;
    
  /**
   * Map from queryId to the type of domain for that query. 
   */
  private HashMap domainTypesForQuery;  
	
  /**
   * Built lazily by getSearchComponent and reused afterwards.
   */
  private SearchPane searchPane;
	
  public SearchAppletMediator(String sessionId,String setDomainId,Applet applet){
    this.domainId = setDomainId;
    this.applet = applet;
    String documentBase = applet.getDocumentBase().toString();
    bufferedHitsForQuery = new HashMap();
    domainTypesForQuery = new HashMap();
    new Constants();
    String fileTomcatPrunedBase = documentBase.substring(0,documentBase.indexOf("search"));
    // Only the URL construction is guarded here: a malformed result leaves serverURL null instead
    // of aborting the constructor.
    try{	
      //The jsessionid is passed from the webpage via
      //the applet param, and must be added.
      serverURL = new URL(fileTomcatPrunedBase+"searchServlet"+";jsessionid="+sessionId);
    }
    catch(Exception exc){
      exc.printStackTrace();
      serverURL = null;
    }	
  }
    
    
  /**
   * Creates the pane once. On Windows it also switches the look and feel: the native Windows look
   * if the runtime version string contains "1.4", Metal otherwise. Other systems keep the default
   * look.
   */
  public JComponent getSearchComponent(){
    if (searchPane == null) {
      searchPane = new SearchPane(this);
      if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") >=0) {
        try {
          if (System.getProperty("java.runtime.version").indexOf("1.4") >= 0) {
            System.out.println("java 1.4 on Windows, Setting Windows look and feel");
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
          } else {
            System.out.println("java 1.5 or later on Windows, Setting Metal look and feel");
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
          }
          // The pane already exists when the look and feel changes, so its component tree must be
          // refreshed to pick up the new look.
          SwingUtilities.updateComponentTreeUI(searchPane);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    return searchPane;
  }
    
  public Color getBackgroundColor(){
    return new Color(255,255,242);
  }
    
  /**
   * Get info about domain, which the domain wants to have the SearchPanel present to the user.
   */
  public ArrayList getDomainInfo(){
    // Returns null until init has run. After init it holds the seven general lines in server
    // order.
    return domainInfo;
  }
    

  /**
   * Init to get some basic information from the searchServer, 
   * like information about tiers and types.
   * Set object variables.
   */
  public void init(){
	 // The reply has seven general lines and then nineteen counted blocks: names, types and
	 // participants for six formats, followed by the search modes. The reads below must follow
	 // exactly the order the server writes.
	 domainInfo = new ArrayList();
	    
	 try{
	   URLConnection uc = serverURL.openConnection();
	   uc.setDoInput(true);
	   uc.setDoOutput(true);
	   uc.setUseCaches(false);
	   PrintStream serverOut = new PrintStream(uc.getOutputStream(),true,"UTF-8");
			
	   //needed next to non-existent info, just to get things going:
	   String fakeQueryID = "dummy query id";
			
	   //This line is always needed:
	   serverOut.println(domainId);
	   serverOut.println(fakeQueryID);
	   //What to do:
	   serverOut.println(Constants.INIT_CMD);
	   // The request is flushed and closed before the reply is read, so the server receives the
	   // whole command first.
	   serverOut.flush();
	   serverOut.close();
 		
		
	   InputStream in = uc.getInputStream();
	   InputStreamReader irread = new InputStreamReader(in,"UTF-8");		
	   BufferedReader read = new BufferedReader(irread);
			
	   //domain general start
	   String tmp = read.readLine();
	   // If the stream ends early, readLine returns null and that null is stored as a line.
	   domainInfo.add(tmp);
			
	   tmp = read.readLine();
	   domainInfo.add(tmp);
			
	   tmp = read.readLine();
	   domainInfo.add(tmp);
			
			
	   tmp = read.readLine();
	   domainInfo.add(tmp);
			
	   tmp = read.readLine();
	   domainInfo.add(tmp);
			
	   tmp = read.readLine();
	   domainInfo.add(tmp);
			
	   tmp = read.readLine();
	   domainInfo.add(tmp);
			
	   //domain general end
			
	   eafTierNames = readNLinesFromServlet(read);
	   eafTierTypes = readNLinesFromServlet(read);
	   eafParticipants = readNLinesFromServlet(read);
			
	   chatTierNames = readNLinesFromServlet(read);
	   chatTierTypes = readNLinesFromServlet(read);
	   chatParticipants = readNLinesFromServlet(read);
			
	   shoeboxTierNames = readNLinesFromServlet(read);		
	   shoeboxTierTypes = readNLinesFromServlet(read);
	   shoeboxParticipants = readNLinesFromServlet(read);
			
	   plainTextTierNames = readNLinesFromServlet(read);
	   plainTextTierTypes = readNLinesFromServlet(read);
	   plainTextParticipants = readNLinesFromServlet(read);
			
	   xmlTextTierNames = readNLinesFromServlet(read);
	   xmlTextTierTypes = readNLinesFromServlet(read);
	   xmlTextParticipants = readNLinesFromServlet(read);
			
	   htmlTextTierNames = readNLinesFromServlet(read);
	   htmlTextTierTypes = readNLinesFromServlet(read);
	   htmlTextParticipants = readNLinesFromServlet(read);
			
	   searchModes = readNLinesFromServlet(read);
			
	   in.close();
	   read.close();
	 }
	 catch(Exception exc){
	   exc.printStackTrace();
	 }
    }
    
  /**
   * The queryID is ignored: every query gets the same list that init read.
   */
  public ArrayList getSearchModes(String queryID){
	return searchModes;
  }
	
  /**
   * Asks the server for a new queryID and prepares an empty hit buffer for it.
   */
  public String createQuery(){
	// Returns the id the server sends back, or "" if the call fails, in which case no buffer is
	// registered.
	String out = "";
	try{
	  URLConnection uc = serverURL.openConnection();
	  uc.setDoInput(true);
	  uc.setDoOutput(true);
	  uc.setUseCaches(false);
	  // Because autoflush is on, each println reaches the connection at once, so the request is
	  // complete before getInputStream even though close comes later.
	  PrintStream serverOut = new PrintStream(uc.getOutputStream(),true,"UTF-8");
	  serverOut.println(domainId);
	  serverOut.println("dummy query id");
	  serverOut.println(Constants.CREATE_QUERY_CMD);
			
	  InputStream in = uc.getInputStream();
	  InputStreamReader irread = new InputStreamReader(in,"UTF-8");		
	  BufferedReader read = new BufferedReader(irread);
			
	  out = read.readLine();
			
	  //empty hit buffer for the new query
	  bufferedHitsForQuery.put(out, new ArrayList());		
			
	  read.close();
	  serverOut.flush();
	  serverOut.close();		
	}
	catch(Exception exc){
	  exc.printStackTrace();
	}
	return out;
  }
    
  /**
   * Must be called before doQuery and the tier getters. Without it, doQuery sends the line "null"
   * as the domain type and the getters return empty lists.
   */
  public void setQueryDomain(String domainType,String queryID){
    domainTypesForQuery.put(queryID, domainType);		
  }
	
  /**
   * Requires a buffer created by createQuery: the clear below runs outside the try, so an unknown
   * queryID throws a NullPointerException to the caller.
   */
  public void doQuery(String pattern,String queryID){
	ArrayList hits = (ArrayList) bufferedHitsForQuery.get(queryID);
	//just in case the query was done before:
	hits.clear();
	try{
	  URLConnection uc = serverURL.openConnection();
	  uc.setDoInput(true);
	  uc.setDoOutput(true);
	  uc.setUseCaches(false);
	  PrintStream serverOut = new PrintStream(uc.getOutputStream(),true,"UTF-8");
	  serverOut.println(domainId);
	  serverOut.println(queryID);
	  serverOut.println(Constants.DO_QUERY_CMD);
			
	  // After the three header lines, the query takes two argument lines: the domain type set for
	  // this query, then the pattern.
	  serverOut.println(domainTypesForQuery.get(queryID));
	  serverOut.println(pattern);			
	  InputStream in = uc.getInputStream();
	  InputStreamReader irread = new InputStreamReader(in,"UTF-8");		
	  BufferedReader read = new BufferedReader(irread);

	  // The reply is not used, but reading it makes the call wait until the server has answered.
	  read.readLine();
			
	  read.close();		
			
	  serverOut.flush();
	  serverOut.close();		
	}
	catch(Exception exc){
	  exc.printStackTrace();
	}
  }
    
  /**
   * Always returns null.
   */
  public ArrayList getPatterns(String queryID){
	return null;
  }
	
  /**
   * Always returns null.
   */
  public ArrayList getModes(String queryID){
	return null;
  }	
    
  /**
   * The reply is one counted block whose first five lines are, in order, nHits, annotations with a
   * hit, annotations searched, progress and frequency info items. For example, the block
   * "5,12,9,340,0.5,3" gives 12 hits and progress 0.5.
   */
  public SearchStatistics getSearchStatistics(String queryID){
	SearchStatistics result = new SearchStatistics();
	try{
	  URLConnection uc = serverURL.openConnection();
	  uc.setDoInput(true);
	  uc.setDoOutput(true);
	  uc.setUseCaches(false);
	  PrintStream serverOut = new PrintStream(uc.getOutputStream(),true,"UTF-8");
			
	  serverOut.println(domainId);
	  serverOut.println(queryID);
	  serverOut.println(Constants.GET_STATISTICS_CMD);
	  serverOut.flush();
			
	  InputStream in = uc.getInputStream();
	  InputStreamReader irread = new InputStreamReader(in,"UTF-8");		
	  BufferedReader read = new BufferedReader(irread);
			
	  ArrayList stats = readNLinesFromServlet(read);
			
	  result.nHits = Integer.parseInt((String)stats.get(0));
	  result.nAnnotationsWithHit = Integer.parseInt((String)stats.get(1));
	  result.nAnnotationsSearched = Integer.parseInt((String)stats.get(2));
	  result.progress = Float.parseFloat((String)stats.get(3));
	  // If parsing fails part way, the fields assigned earlier keep their parsed values and the
	  // rest keep what the SearchStatistics constructor set.
	  result.nFrequencyInfoItems = Integer.parseInt((String)stats.get(4));
		
	  read.close();
	  serverOut.close();
	}
	catch(Exception exc){
	  exc.printStackTrace();
	}
	return result;
  }
	
  /**
   * Dispatches on the runtime type. Null and any other type are ignored.
   */
  public void showInViewer(Object s,String queryID){
	if(s == null) return;
		
	if(s instanceof SearchHit){
	  showSearchHitInViewer((SearchHit)s);
	}
	else if(s instanceof FrequencyInfo){
	  showFrequencyHitInViewer((FrequencyInfo)s,queryID);
	}
  }
	
  /**
   * The viewer URL carries the node id, start time, duration and tier. For example, beginTime 1000
   * and endTime 2500 give time=1000&duration=1500.
   */
  public void showSearchHitInViewer(SearchHit h){
	try{	
	  String line;
	  line = applet.getCodeBase()+"runLoader?nodeid="+h.transcriptionNodeId;			
	  line += "&time="+h.beginTime;
	  line += "&duration="+(h.endTime-h.beginTime);
	  line += "&tier="+h.tierName;
			
	  line+= "&viewType="+"timeline";
			
			
			
	  // Only '#' and spaces are escaped; every other character goes into the URL unchanged.
	  line = line.replaceAll("#","%23").replaceAll(" ","%20");
	  System.out.println("encoded: "+line);
	  URL url = new URL(line);	
	  // "_blank" asks the browser to open the page in a new window.
	  applet.getAppletContext().showDocument(url,"_blank");
	}
	catch(Exception exc){
	  exc.printStackTrace();
	}
  }
	
	
  /**
   * A frequency item holds only an annotation id, so the server is asked for that annotation's
   * node, tier, begin and end. These are then turned into the same viewer URL as for a search hit.
   */
  public void showFrequencyHitInViewer(FrequencyInfo fi,String queryID){
	try{
	  URLConnection uc = serverURL.openConnection();
	  uc.setDoInput(true);
	  uc.setDoOutput(true);
	  uc.setUseCaches(false);
	  PrintStream serverOut = new PrintStream(uc.getOutputStream(),true,"UTF-8");
			
	  serverOut.println(domainId);
	  serverOut.println(queryID);
			
	  serverOut.println(Constants.GET_VIEW_PARAMETERS_CMD);
			
	  serverOut.println(fi.annId);
			
	  serverOut.flush();
			
	  InputStream in = uc.getInputStream();
	  InputStreamReader irread = new InputStreamReader(in,"UTF-8");		
	  BufferedReader read = new BufferedReader(irread);
			
	  // The reply is one counted block: node id, tier name, begin time, end time.
	  ArrayList lines = readNLinesFromServlet(read);
			
	  String node = (String) lines.get(0);
	  String tier = (String) lines.get(1);
	  long begin = Long.parseLong((String)lines.get(2));
	  long end = Long.parseLong((String)lines.get(3));
			
	  String line;
	  line = applet.getCodeBase()+"runLoader?nodeid="+node;			
	  line += "&time="+begin;
	  line += "&duration="+(end-begin);
	  line += "&tier="+tier;
			
	  line+= "&viewType="+"timeline";
			
			
			
	  line = line.replaceAll("#","%23").replaceAll(" ","%20");
	  System.out.println("encoded: "+line);
	  URL url = new URL(line);	
	  applet.getAppletContext().showDocument(url,"_blank");
			
			
	}
	catch(Exception exc){
	  exc.printStackTrace();
	}
			
  }
	
  /**
   * Uses the same type dispatch as showInViewer; null and other types are ignored.
   */
  public void showInCorpusStructure(Object s,String queryID){
    if (s == null)
      return;
            
    if (s instanceof SearchHit) {
      showSearchHitInCorpusStructure((SearchHit) s);
    } else if (s instanceof FrequencyInfo) {
      showFrequencyhHitInCorpusStructure((FrequencyInfo)s, queryID);
    }
  }
  public void showSearchHitInCorpusStructure(SearchHit h) {
    try {
	   
      //open the corpus browser at the transcription node
      String line = applet.getCodeBase()+"?openpath="+h.transcriptionNodeId;
      // Every occurrence of "annex" is replaced, whether in the code base or in the node id, and
      // '#' is escaped.
      line = line.replaceAll("annex","imdi_browser").replaceAll("#","%23");
	   
      URL url = new URL(line);
	   
      applet.getAppletContext().showDocument(url,"_blank");									
    }
    catch(Exception exc) {
      exc.printStackTrace();
    }
  }
    
  /**
   * Sends the same view-parameter request as showFrequencyHitInViewer but uses only the node id.
   * The tier and times are still parsed, so a malformed number stops the call before anything
   * opens.
   */
  public void showFrequencyhHitInCorpusStructure(FrequencyInfo fi,String queryID){
	try{
	  URLConnection uc = serverURL.openConnection();
	  uc.setDoInput(true);
	  uc.setDoOutput(true);
	  uc.setUseCaches(false);
	  PrintStream serverOut = new PrintStream(uc.getOutputStream(),true,"UTF-8");
			
	  serverOut.println(domainId);
	  serverOut.println(queryID);
			
	  serverOut.println(Constants.GET_VIEW_PARAMETERS_CMD);
			
	  serverOut.println(fi.annId);
			
	  serverOut.flush();
			
	  InputStream in = uc.getInputStream();
	  InputStreamReader irread = new InputStreamReader(in,"UTF-8");		
	  BufferedReader read = new BufferedReader(irread);
			
	  ArrayList lines = readNLinesFromServlet(read);
			
	  String node = (String) lines.get(0);
	  String tier = (String) lines.get(1);
	  long begin = Long.parseLong((String)lines.get(2));
	  long end = Long.parseLong((String)lines.get(3));
			
	  String line = applet.getCodeBase()+"?openpath="+node;
	  line = line.replaceAll("annex","imdi_browser").replaceAll("#","%23");
			
	  URL url = new URL(line);	
	  applet.getAppletContext().showDocument(url,"_blank");
			
	}
	catch(Exception exc){
	  exc.printStackTrace();
	}				
  }
	
  public ArrayList getHitsFromDatabase(int start,
                                       int nhits,
                                       int contextSize,String queryID){
    // getHits passes its exclusive stop index as the second argument, and readHitsFromServlet
    // sends it to the server as the end of the range.
    ArrayList res = readHitsFromServlet(start,nhits,contextSize,queryID);

    return res;
  }
	
  /**
   * Returns the hits from startIndex up to stopIndex, fetching missing 
   * ones from the server into the buffer of the query.
   */
  public List getHits(int startIndex,int stopIndex,int contextSize,String queryID) {
    // Costs one statistics round trip on every call. For example, with 20 hits buffered, a request
    // for 10 to 30 fetches hits 20 to 30, appends them and returns the view 10 to min(30, size).
    ArrayList existingHits = (ArrayList) bufferedHitsForQuery.get(queryID);
		
    SearchStatistics ss = getSearchStatistics(queryID);

    // Returns an empty view when the server reports no hit at or beyond startIndex.
    if (ss.nHits <= startIndex){
      return existingHits.subList(0,0);
    }
		
    //check if we need to get new hits from the database 
    int sz = existingHits.size();
    if(stopIndex > sz){
      // Fetching from the buffer size rather than startIndex keeps the buffer contiguous from 0,
      // so buffer index i always holds server hit i.
      ArrayList newHits = getHitsFromDatabase(sz,stopIndex,contextSize,queryID);
		
      for(int i=0;i<newHits.size();i++){
        existingHits.add(newHits.get(i));
      }
    }
    // The result is a subList view backed by the buffer. A later clear by doQuery, or an append by
    // another getHits call, makes the old view throw ConcurrentModificationException when used.
    return existingHits.subList(startIndex, (stopIndex < existingHits.size())? stopIndex : existingHits.size());		
  }
	
  public ArrayList getFrequencyInfo(int startIndex,int stopIndex,String queryID){
    // Nothing is buffered here; each call makes a new server request for the range.
    ArrayList res = readFrequencyInfoFromServlet(startIndex, stopIndex, queryID);		
    return res;
  }
    
  /**
   * The hit buffer for the query is left as it is. The one reply line is read only to wait for the
   * server.
   */
  public void cancelQuery(String queryID){
	try{
	  URLConnection uc = serverURL.openConnection();
	  uc.setDoInput(true);
	  uc.setDoOutput(true);
	  uc.setUseCaches(false);
	  PrintStream serverOut = new PrintStream(uc.getOutputStream(),true,"UTF-8");
	  serverOut.println(domainId);
	  serverOut.println(queryID);
	  serverOut.println(Constants.CANCEL_QUERY_CMD);
			
	  InputStream in = uc.getInputStream();
	  InputStreamReader irread = new InputStreamReader(in,"UTF-8");		
	  BufferedReader read = new BufferedReader(irread);
			
	  read.readLine();	//response is not used
	  read.close();
	  serverOut.flush();
	  serverOut.close();		
	}
	catch(Exception exc){
	  exc.printStackTrace();
	}
  }
	
  /**
   * Reads a line holding the count n, then reads n further lines.
   */
  private ArrayList readNLinesFromServlet(BufferedReader read){
    ArrayList result = new ArrayList();
	try{
	  int n = Integer.parseInt(read.readLine());
	  for(int i=0;i<n;i++){
	    result.add(read.readLine());
	  }
	}
	catch(Exception exc){
	  exc.printStackTrace();
	}
	return result;
  }
	
  /**
   * The reply starts with the hit count. Each hit is then three counted blocks: thirteen fields in
   * fixed positions, the left context lines and the right context lines. If an exception occurs,
   * the hits parsed so far are returned.
   */
  private ArrayList readHitsFromServlet(int begin,int end,int contextSize,String queryID){
	ArrayList result = new ArrayList();
	try{
	  URLConnection uc = serverURL.openConnection();
	  uc.setDoInput(true);
	  uc.setDoOutput(true);
	  uc.setUseCaches(false);
	  PrintStream serverOut = new PrintStream(uc.getOutputStream(),true,"UTF-8");
	  serverOut.println(domainId);
	  serverOut.println(queryID);
	  serverOut.println(Constants.GET_HITS_CMD);
	  serverOut.println(begin);
	  serverOut.println(end);
	  serverOut.println(contextSize);
			
	  serverOut.flush();
			
	  InputStream in = uc.getInputStream();
	  InputStreamReader irread = new InputStreamReader(in,"UTF-8");		
	  BufferedReader read = new BufferedReader(irread);
			
	  int nHits = Integer.parseInt(read.readLine());
			
	  for(int i=0;i<nHits;i++){
	    ArrayList hitItems = readNLinesFromServlet(read);
	    ArrayList leftContext = readNLinesFromServlet(read);
	    ArrayList rightContext = readNLinesFromServlet(read);
			
	    SearchHit currentHit = new SearchHit();
			
	    currentHit.annotation = (String) hitItems.get(0);
	    // The Boolean is true only when the text is "true", ignoring case; anything else gives
	    // false.
	    currentHit.aligned = new Boolean((String) hitItems.get(1));
	    currentHit.beginTime = Long.parseLong((String) hitItems.get(2));
	    currentHit.endTime = Long.parseLong((String) hitItems.get(3));
	    currentHit.hitLength = Integer.parseInt((String) hitItems.get(4));
	    currentHit.hitNumberInAnnotation = Integer.parseInt((String) hitItems.get(5));
	    currentHit.hitPositionInAnnotation = Integer.parseInt((String) hitItems.get(6));
	    currentHit.positionInTier = Integer.parseInt((String) hitItems.get(7));
	    currentHit.tierName = (String) hitItems.get(8);
	    currentHit.tierType = (String) hitItems.get(9);
	    currentHit.participant = (String) hitItems.get(10);
			
	    currentHit.transcriptionNodeId = (String) hitItems.get(11);
	    currentHit.transcriptionName = (String) hitItems.get(12);
					
			
			
	    // The context lists are stored as read, with one entry per line.
	    currentHit.leftContext = leftContext;
	    currentHit.rightContext = rightContext;
			
	    result.add(currentHit);
	  }	
			
	  serverOut.close();
	  read.close();
	}
	catch(Exception exc){
	  exc.printStackTrace();
	}	
	return result;
  }
    
  /**
   * The reply starts with the item count. Each item is one counted block of seven fields in fixed
   * positions. If an exception occurs, the items read so far are returned.
   */
  private ArrayList readFrequencyInfoFromServlet(int begin,int end,String queryID){
    ArrayList result = new ArrayList();
	try{
	  URLConnection uc = serverURL.openConnection();
	  uc.setDoInput(true);
	  uc.setDoOutput(true);
	  uc.setUseCaches(false);
	  PrintStream serverOut = new PrintStream(uc.getOutputStream(),true,"UTF-8");
	  serverOut.println(domainId);
	  serverOut.println(queryID);
	  serverOut.println(Constants.GET_FREQ_INFO_CMD);
	  serverOut.println(begin);
	  serverOut.println(end);
			
	  serverOut.flush();
			
	  InputStream in = uc.getInputStream();
	  InputStreamReader irread = new InputStreamReader(in,"UTF-8");		
	  BufferedReader read = new BufferedReader(irread);
			
	  int nHits = Integer.parseInt(read.readLine());
	  for(int i=0;i<nHits;i++){
	    ArrayList items = readNLinesFromServlet(read);
			
	    FrequencyInfo fi = new FrequencyInfo();
	    fi.nOccurences = Integer.parseInt((String) items.get(0));			
	    fi.annotation = (String) items.get(1);
	    fi.numberOfHits = Integer.parseInt((String) items.get(2));
	    fi.hitPositionInAnnotation = Integer.parseInt((String) items.get(3));
	    fi.hitLength = Integer.parseInt((String) items.get(4));
			
	    // The annotation id kept here is what the view-parameter requests send back to the server.
	    fi.annId = Integer.parseInt((String) items.get(5));
	    fi.fileIndex = Integer.parseInt((String) items.get(6));
			
	    result.add(fi);
	  }			
	  serverOut.close();
	  read.close();
			
	}
	catch(Exception exc){
	  exc.printStackTrace();
	}	
	return result;
  }
    
  /**
   * Get a list of tier names, that are used in the particular domain.
   */
  public ArrayList getTierNames(String queryID){
	// The domain type is matched by lowercase substring, so a type containing both "eaf" and
	// "chat" collects both lists. The TreeSet removes duplicates and sorts the names as strings. A
	// query with no domain type gives an empty list.
	String dom = (String)domainTypesForQuery.get(queryID);
    TreeSet tempset = new TreeSet();
	if(dom != null){
	  if(dom.toLowerCase().indexOf("eaf")>=0){
	    tempset.addAll(eafTierNames);
	  }
	  if(dom.toLowerCase().indexOf("chat")>=0){
	    tempset.addAll(chatTierNames);
	  }
	  if(dom.toLowerCase().indexOf("shoebox")>=0){
	    tempset.addAll(shoeboxTierNames);
	  }
	  if(dom.toLowerCase().indexOf("plaintext")>=0){
	    tempset.addAll(plainTextTierNames);
	  }
	  if(dom.toLowerCase().indexOf("xmltext")>=0){
	    tempset.addAll(xmlTextTierNames);
	  }
	  if(dom.toLowerCase().indexOf("htmltext")>=0){
	    tempset.addAll(htmlTextTierNames);
	  }
	}
	ArrayList result = new ArrayList(tempset);
	return result;
  }
    
  public ArrayList getTierTypes(String queryID){
	// Uses the same substring selection, deduplication and sorting as getTierNames, applied to the
	// tier type lists.
	String dom = (String)domainTypesForQuery.get(queryID);
    TreeSet tempset = new TreeSet();
	if(dom != null){	    	
	  if(dom.toLowerCase().indexOf("eaf")>=0){
	    tempset.addAll(eafTierTypes);
	  }
	  if(dom.toLowerCase().indexOf("chat")>=0){
	    tempset.addAll(chatTierTypes);
	  }
	  if(dom.toLowerCase().indexOf("shoebox")>=0){
	    tempset.addAll(shoeboxTierTypes);
	  }
	  if(dom.toLowerCase().indexOf("plaintext")>=0){
	    tempset.addAll(plainTextTierTypes);
	  }
	  if(dom.toLowerCase().indexOf("xmltext")>=0){
	    tempset.addAll(xmlTextTierTypes);
	  }
	  if(dom.toLowerCase().indexOf("htmltext")>=0){
	    tempset.addAll(htmlTextTierTypes);
	  }
	}
	ArrayList result = new ArrayList(tempset);
	return result;
    }
    
  public ArrayList getParticipants(String queryID){
    // Uses the same substring selection, deduplication and sorting as getTierNames, applied to the
    // participant lists.
    String dom = (String)domainTypesForQuery.get(queryID);
    TreeSet tempset = new TreeSet();
	if(dom != null){
	  if(dom.toLowerCase().indexOf("eaf")>=0){
	    tempset.addAll(eafParticipants);
	  }
	  if(dom.toLowerCase().indexOf("chat")>=0){
	    tempset.addAll(chatParticipants);
	  }
	  if(dom.toLowerCase().indexOf("shoebox")>=0){
	    tempset.addAll(shoeboxParticipants);
	  }
	  if(dom.toLowerCase().indexOf("plaintext")>=0){
	    tempset.addAll(plainTextParticipants);
	  }
	  if(dom.toLowerCase().indexOf("xmltext")>=0){
	    tempset.addAll(xmlTextParticipants);
	  }
	  if(dom.toLowerCase().indexOf("htmltext")>=0){
	    tempset.addAll(htmlTextParticipants);
	  }
	}
	ArrayList result = new ArrayList(tempset);
	return result;
  }
    
  public void addDomainPanel(String queryID,SearchDomainPanel domainPanel){
    //no function on the server needed.
  }
    
  public void addResultPanel(String queryID,SearchResultPanel resultPanel){
    //no function on the server needed.
  }
    
  /**
   * Always returns 0.
   */
  public int getDomainSize(String type){
    //not used in this implementation
	return 0;
  }
    
  /**
   * Always returns 0.
   */
  public float getDomainInitializationProgress(String type){
    //not used in this implementation
    return 0;
  }
    
  public void checkForDomainErrors(String queryID){
    //not active on the client side for this implementation
  }
    
  /**
   * Name and value are each sent as one line, so neither may contain a line break. The query id
   * line is only a placeholder, and the one reply line is read only to wait for the server.
   */
  public void putPersistent(String name,String value){
	try{
	  URLConnection uc = serverURL.openConnection();
	  uc.setDoInput(true);
	  uc.setDoOutput(true);
	  uc.setUseCaches(false);
	  PrintStream serverOut = new PrintStream(uc.getOutputStream(),true,"UTF-8");
			
	  serverOut.println(domainId);
	  serverOut.println("dummy queryId");
			
	  serverOut.println(Constants.PUT_PERSISTENT_CMD);
			
	  serverOut.println(name);
	  serverOut.println(value);			
			
	  InputStream in = uc.getInputStream();
	  InputStreamReader irread = new InputStreamReader(in,"UTF-8");		
	  BufferedReader read = new BufferedReader(irread);
			
	  read.readLine();
			
	  read.close();
	  serverOut.flush();
	  serverOut.close();
	}
	catch(Exception exc){
	  exc.printStackTrace();
	}		
  }
	
  /**
   * Returns null when the server sends its null marker, when the call fails, or when the reply is
   * empty: a null line makes equals throw, and that exception is caught.
   */
  public String getPersistent(String name){
	String result = null;
	try{
	  URLConnection uc = serverURL.openConnection();
	  uc.setDoInput(true);
	  uc.setDoOutput(true);
	  uc.setUseCaches(false);
	  PrintStream serverOut = new PrintStream(uc.getOutputStream(),true,"UTF-8");
			
	  serverOut.println(domainId);
	  serverOut.println("dummy queryId");
			
	  serverOut.println(Constants.GET_PERSISTENT_CMD);
			
	  serverOut.println(name);
			
	  InputStream in = uc.getInputStream();
	  InputStreamReader irread = new InputStreamReader(in,"UTF-8");		
	  BufferedReader read = new BufferedReader(irread);
			
	  result = read.readLine();
			
	  //the server sends this marker for a missing value
	  if(result.equals(Constants.NULL_STRING)){
	    result = null;
	  }
			
	  read.close();
	  serverOut.flush();
	  serverOut.close();
	}
	catch(Exception exc){
	  exc.printStackTrace();
	}
	return result;		
  }
  /**
   * Uses the same request layout as getPersistent. The reply line is read only to wait for the
   * server.
   */
  public void deletePersistent(String name){
	try{
	  URLConnection uc = serverURL.openConnection();
	  uc.setDoInput(true);
	  uc.setDoOutput(true);
	  uc.setUseCaches(false);
	  PrintStream serverOut = new PrintStream(uc.getOutputStream(),true,"UTF-8");
			
	  serverOut.println(domainId);
	  serverOut.println("dummy queryId");
			
	  serverOut.println(Constants.DELETE_PERSISTENT_CMD);
			
	  serverOut.println(name);
			
	  InputStream in = uc.getInputStream();
	  InputStreamReader irread = new InputStreamReader(in,"UTF-8");		
	  BufferedReader read = new BufferedReader(irread);
			
	  read.readLine();
			
	  read.close();
	  serverOut.flush();
	  serverOut.close();
	}
	catch(Exception exc){
	  exc.printStackTrace();
	}		
  }
}
