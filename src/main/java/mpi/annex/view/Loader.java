package mpi.annex.view;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;
import mpi.corpusstructure.CorpusStructureDB;
import mpi.corpusstructure.NodeIdUtils;

import org.apache.log4j.Logger;

/**
 * The first servlet that is called to start up a viewing session. The requested
 * annotation file is loaded into an AnnexTranscription.
 * Defining a media file outside of the annotation file is possible.
 */
public class Loader extends HttpServlet {

	private String webDir;
	private static Logger logger = Logger.getLogger("ANNEX.Loader");

	public void init() {
		// set web directory
		webDir = getServletContext().getRealPath("/") + "/";
		
		// log annex version
		String v = getServletContext().getInitParameter("ANNEXVersion");
		logger.info("ANNEXVersion: "+v);
	}
	
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

  	logger.info("Loader starting.");
  	long mem = Runtime.getRuntime().totalMemory()/1048576;
  	long memM = Runtime.getRuntime().maxMemory()/1048576;
  	logger.info("Used memory = "+mem+"Mbyte (max alowed = "+memM+" MByte)");
  	// log given query
		logger.info("REQ: "+request.getQueryString());

    HttpSession session;
    session = request.getSession(true); // true: create new session
    String sessionID = session.getId();

    // produce an own key for each new AnnexTranscription
    // which allows new instantiation of annot.docs inside of session

    String key = new Long(System.currentTimeMillis()).toString();

    SessionData sd = new SessionData(key);

	String jsid = request.getParameter("jsessionid");
	if (jsid==null) jsid = sessionID;
	
    HashMap sessions = (HashMap) session.getAttribute("sessions");
    if (sessions==null) sessions = new HashMap();
    
    String userid = (String) session.getAttribute("userid");
    boolean anonymousRequest=false;
    sd.setAnonymous(false);
    if (userid==null) {
      anonymousRequest=true;
      logger.info("Setting userid to anonymous.");
      sd.setAnonymous(true);
    } else if (userid.equals("")) {      
      logger.info("Setting userid to anonymous.");
      anonymousRequest=true;
      sd.setAnonymous(true);
    }
    // associate userdata with session
    UserData ud = new UserData(userid);
    logger.info(ud.toString());
  	sd.setUserData(ud);

    logger.info("New session created.");

    // capture the input parameters

    String nodeid = request.getParameter("nodeid");
    String annoid = request.getParameter("annoid");
    String urid   = request.getParameter("urid");
    String file     = request.getParameter("file");
    String typFile     = request.getParameter("typfile");
    String media    = request.getParameter("media");
   String sentenceID = request.getParameter("sentenceid");
    String wordID = request.getParameter("ws");
    String wordIdx = request.getParameter("wsidx");
    String handle = null;
    String archiveRoot = null;


    logger.info("nodeid = "+nodeid);
    logger.info("annoid = "+annoid);
    logger.info("urid   = "+urid);

    // check if a nodeid
    if (nodeid==null && urid!=null) {
      logger.info("Translating URID to NODEID.");
      try {
        nodeid = NodeIdUtils.handleToNodeId(urid, AnnexUtil.getCorpusStructureDB().getArchiveRoots().getHandlePrefix());
        logger.info("nodeID = "+nodeid);
          if (nodeid.equals("INVALID")) {
              response.sendRedirect("no_handle.html");
              return;
          }
      } catch (Exception e) {
        e.printStackTrace();
        response.sendRedirect("no_handle.html");
        return;
      }
    } else if (nodeid!=null) {  
    	try {
    		urid = nodeid;
    		logger.info("urid = "+urid);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    // check if the user can access this annotation/media
    // access to EVERYBODY overrules any specific restrictions
    // ANONYMOUS: OK only with EVERYBODY access
    // REAL USER: OK if REAL USER set explicitly OR EVERYBODY
    if (nodeid!=null) {
	    if (!anonymousRequest) {

	      logger.info("Checking access info for: "+userid+"/"+nodeid);
	    }

	    if (anonymousRequest) {

	      logger.info("Checking access info for: ANONYMOUS/"+nodeid);

	      if (!AnnexUtil.hasAccessTo("everybody", nodeid)) {
	        logger.info("** Has No Anonymous Access.");
	        String qs = request.getQueryString();
	        logger.info(qs);
	        if (userid==null) {
	          logger.info("Going to auth_api.");
	          response.sendRedirect("protected/auth.jsp?"+qs);
	        } else {
	          logger.info("Going to no_access.");
	          response.sendRedirect("no_access.jsp");
	        }
	        return;
	
	      } else {
	        logger.info("** Has Anonymous Access.");
	      }
	    } else {
	      if (!AnnexUtil.hasAccessTo(userid, nodeid) && !AnnexUtil.hasAccessTo("everybody", nodeid)) {
	      	logger.info("** Has No Access");
	      	response.sendRedirect("no_access.jsp");
	        return;
	      } else {
	        logger.info("** Has Access.");
	      }
	    }    
    }

    String real_path = file;
    if (nodeid!=null)
      real_path = AnnexUtil.getFilePathFor(nodeid);
    
    logger.info("real_path: "+real_path);
    File fp = new File(real_path);

    // save these first
    sd.setNodeID(nodeid); 
    sd.setURID(urid);
    sd.setJSessionID(jsid);
    
    // tigerpath purpose
    String annexSyntaxViewerURL = AnnexUtil.getSyntaxViewerURL();
    String t1 = null, t2 = null;
    
    if (annexSyntaxViewerURL != null && nodeid != null) { // it depends on if syntax viewer is activated and a node is shown

			logger.info("2");
      CorpusStructureDB csdb = AnnexUtil.getCorpusStructureDB();
      String[] parents = csdb.getParentNodes(nodeid);
      String pn = parents[0];

      ArrayList atigers = AnnexUtil.getPossibleTigers(nodeid);

      int L = atigers.size();
      
      if (L > 0) {
	    	for (int q = 0;q < L;q++) {
	    		t1 = (String) atigers.get(q);
	    		logger.info("TIGER: "+t1);
				 t2 = AnnexUtil.getFilePathFor(t1);
	        
	        // parse tigerpath for sentence ids (the syntaxviewer bit)
	        TigerScanner ts = new TigerScanner();  
	   
	        ArrayList tigerids = ts.scan(t2);	        
	        int Ltigers = tigerids.size();
	        
		      if (Ltigers > 0) {
		      	sd.setTigerids(tigerids);		      	
		      	sd.setTigerpath(t2);	      
		      	
		        if (sentenceID == null) { // default to the first sentence id
			        sentenceID = (String) tigerids.get(0);
		        }
		      	sd.setTigerPn(pn);
		      	sd.setTigerSi(sentenceID);
		     }
	    	}	
      } else {
      	logger.info("No applicable tigers.");
      }
    }
    
    logger.info(fp.getAbsolutePath());
    if (!fp.exists()) {
      logger.error("No file: \""+real_path+"\"");
      throw new IOException("No such file: \""+real_path+"\".");
    }

    // create a new AnnexTranscription for this session
    AnnexTranscription ft;

    // does the session already contain a transcription object
    // then use that one
    // should be if ws was specified
    // if not, use the from-parse-file one
    if (wordID!=null) {
	    AnnexTranscription annAT = (AnnexTranscription) session.getAttribute("at");
	    if (annAT!=null) {
        sd.setAnnexTranscription(annAT);
      } else {
        wordID=null; // will force the next if to create a new AT
      }
    }
    if (wordID==null) {
	    ft = null;
    	
	    logger.info("Starting parse...");
	    
	    if  (typFile != null) {
	    	ft = new AnnexTranscription (nodeid, fp, new File(typFile));
	    }
	    else {
	    	ft = new AnnexTranscription (nodeid, fp);
	    }
	    if (ft==null||!ft.isValid()) {
	      logger.error("AnnexTranscription is null (parse error?)!");
	      throw new ServletException("Error in creating transcription. The file could not be parsed.");
	    }
	    sd.setAnnexTranscription(ft);
    }

    sd.validate();
    sd.setFilepath(file);

    sd.setMediapath(media);

    sessions.put(key, sd);

    session.setAttribute("sessions", sessions);
    logger.info("Sessions contains "+sessions.size()+" objects.");
  	RequestDispatcher rd = getServletContext().getRequestDispatcher("/runInitialize?key="+key);
  	if(rd != null) {
  		rd.forward(request, response);
  	}	else
  		response.sendError(500);

  } // doPost

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doPost(request, response);
  }
  
}
