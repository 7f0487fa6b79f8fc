/*
 * Prepares a viewing session that the loader has stored in the HTTP session under a key, then
 * hands the request on. It reads the User-Agent header to set a style sheet, a browser type and an
 * OS name on the SessionData. A transcription loaded from a plain file path goes straight to the
 * ShowTier servlet. Otherwise the master media of the transcription decides between the
 * MediaChooser and MediaLoader servlets.
 */
package mpi.annex.view;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexMediaDescriptor;
import mpi.annex.data.AnnexTranscription;

import org.apache.log4j.Logger;

/**
 * Performs initialisation of an ANNEX viewing session using the
 * session data stored by the loader. Determines browser type and OS from
 * the user agent, then determines the type and URL of the media to be played
 * and forwards to the tier view, the media chooser or the media loader.
 */
public class Initialize extends HttpServlet {

	private String webDir;
	private SessionData sd;
	private static Logger logger = Logger.getLogger("ANNEX.Initialize");

	public void init() {
		// set web directory
		webDir = getServletContext().getRealPath("/") + "/";
	}
	
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
  	HttpSession session;
  	
  	// Passing false means no new session is created, so a request without one is sent to the login
  	// page.
  	session = request.getSession(false);
  	if  (session == null) {
  		// redirect to login page
  		response.sendRedirect("login.jsp");
  		return;
  	}
  	// A missing key falls back to "0", which only finds data if an entry was stored under that
  	// key.
  	String key = request.getParameter("key");
  	if (key==null) key = "0";
  	HashMap sessions = (HashMap) session.getAttribute("sessions");
  	if (sessions==null) logger.error("sessions is null.");

  	
	SessionData sd = sessions == null ? null : (SessionData) sessions.get(key);
  	
  	if (sd==null || sd.isInvalid()) {
  		response.sendRedirect("invalid.html");
  		return;
  	}
  	
    if (sd.getAnnexTranscription() == null) {
    	response.sendRedirect("invalid.html");
    	return;  	
    }
  	
  	logger.info("Initialize started.");
    String uaString;
    String uaParts[];

    uaString = request.getHeader("User-Agent");

  	// set style
    sd.setStyleSheet("_moz.css"); // default
    sd.setUaType("mozilla");
    if (uaString != null) {
    	logger.info(uaString);

    	// The header is split on single spaces, and single tokens are tested: the first for
    	// "Mozilla", the last for Firefox or Safari.
    	uaParts = uaString.split(" ");

    	if (uaParts[0].startsWith("Mozilla")) {
    		sd.setStyleSheet("_moz.css");
    		sd.setUaType("mozilla");
    	}

    	int uapl = uaParts.length;
    	// For "... Firefox/3.6" the last token is "Firefox/3.6", longer than 6 characters, so its
    	// first seven characters are compared with "Firefox".
    	String lastPart = uaParts[uapl-1];
    	if (lastPart.length()>6) {
    		if (lastPart.substring(0,7).equals("Firefox")) {
    			logger.info("firefox");
    			sd.setUaType("firefox");
    		}
    	}

    	if (lastPart.indexOf("Safari") > -1) {
    		logger.info("safari");
    		sd.setUaType("safari");
    	}
    	
    	// Matches headers shaped like "Mozilla/4.0 (compatible; MSIE ...", where tokens 1 and 2
    	// are "(compatible;" and "MSIE"; checking uapl > 2 keeps index 2 in range.
    	if (uapl > 2 && uaParts[1].equals("(compatible;") && uaParts[2].equals("MSIE")) {
    		sd.setStyleSheet("_ie.css");
    		sd.setUaType("msie");
    	}

    	// The OS checks run in order and each match overwrites the last one, so a header
    	// containing both "Linux" and "Macintosh" ends as "apple".
    	if (uaString.indexOf("Windows") > -1) {
    		logger.info("Windows OS detected.");
    		sd.setOSName("windows");
    	}

    	if (uaString.indexOf("Linux") > -1) {
    		logger.info("Linux OS detected.");
    		sd.setOSName("linux");
    	}
    	
    	if (uaString.indexOf("Macintosh") > -1) {
    		logger.info("Apple OS detected.");
    		sd.setOSName("apple");
    	}

    } else {
			logger.info("No browser detected.");
    	sd.setStyleSheet("_moz.css");
    	sd.setUaType("mozilla");
    }

	
    String id;

    id = (String) session.getAttribute("userid");
    sd.getUserData();
    
    // set IP number
    String remoteIP = request.getRemoteAddr();
    sd.setIPNumber(remoteIP);

    logger.debug("Request from: "+remoteIP);

    AnnexTranscription AT = sd.getAnnexTranscription();
    
    if (AT == null) {
    	logger.error("Initialize called with null AT.");
    	return;
    }
    
    // A file path set by the loader means a direct file load: media is local only when a media
    // path was also given, and control goes to ShowTier without a media probe.
    String filepath = sd.getFilepath();
    if (filepath!=null) {
    	String mpath = sd.getMediapath();
    	if (mpath!=null) {
    		sd.setMediaType("local");
    		sd.setMediaURL("file:///"+sd.getMediapath()); 
			sd.setMessage("file");
    	} else {
    		sd.setMediaType("none");
    	}
			RequestDispatcher rd = getServletContext().getNamedDispatcher("ShowTier");
			if(rd != null)
				rd.forward(request, response);
			else
				response.sendError(500);
    	return;
    }

    // probe if we have a media file
    AnnexMediaDescriptor masterMedia = AT.getMasterMedia();
    String mediaURL = null;
    // Without master media the user picks a stream in MediaChooser; with it, its file name is
    // stored and MediaLoader plays it.
    if (masterMedia == null) {
    	// no master media found
			RequestDispatcher rd = getServletContext().getNamedDispatcher("MediaChooser");
			if(rd != null) {
				rd.forward(request, response);
				return;
			} else
				response.sendError(500);
    } else {
    	logger.info("getMasterMedia="+masterMedia.fileName);
    	sd.setMediaFilename(masterMedia.fileName);
			RequestDispatcher rd = getServletContext().getNamedDispatcher("MediaLoader");
			if(rd != null) {
				rd.forward(request, response);
				return;
			} else
				response.sendError(500);
    }
	
    // Reached only when the needed named dispatcher was not found and sendError has already been
    // called.
    response.setContentType("text/html; charset=UTF-8");
    ServletOutputStream os = response.getOutputStream();

    os.print("<html><head></head>");

    os.println("<body>");
    os.print("Error, could not continue.");

    os.println("</body></html>");

  } // doPost


  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doPost(request, response);
  }

} // Initialize
