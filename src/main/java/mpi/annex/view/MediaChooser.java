/*
 * Lets the user choose the audio stream for the annotation in the current viewing session. It
 * finds the session's SessionData by key, lists the media linked to the annotation and counts
 * those whose names end in the audio extension. With no media it goes to ShowTier, with no audio
 * to MediaLoader. When the request carries a "media" choice it stores the chosen URL and forwards
 * to MediaLoader. Otherwise it renders a radio-button form that posts back to itself with the same
 * key.
 */
package mpi.annex.view;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.util.AnnexUtil;
import mpi.corpusstructure.CorpusStructureDB;
import mpi.util.MimeType;

import org.apache.log4j.Logger;

/**
 * Lists the possible audio streams of the current annotation
 * and leaves the selection of the stream to the user.
 */
public class MediaChooser extends HttpServlet {

	private SessionData sd;
	private static Logger logger = Logger.getLogger("ANNEX.MediaChooser");
	/**
	 * Audio is recognised only by this file-name suffix, not by MIME type.
	 */
	private static String audioTypeExtension = "m4a";

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
  	doPost(request, response);
  } // doGet

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
  	HttpSession session;

  	session = request.getSession(false);
  	if  (session == null) {
  		// redirect to login page
  		response.sendRedirect("login.jsp");
  		return;
  	}
  	String sessionid = session.getId();
  	String key = request.getParameter("key");
  	HashMap sessions = (HashMap) session.getAttribute("sessions");
	SessionData sd = sessions == null ? null : (SessionData) sessions.get(key);
  	
  	if (sd==null || sd.isInvalid()) {
  		response.sendRedirect("invalid.html");
  		return;
  	}
  	
  	if (sd.getAnnexTranscription()==null)  {
  		response.sendRedirect("invalid.html");
  		return;
  	}
  	
    ServletOutputStream os = response.getOutputStream();
  	
    logger.info("MediaChooser started.");

    String media  = request.getParameter("media");

    // An explicit nodeid parameter overrides the node id stored when the session was loaded.
    String annotationID = request.getParameter("nodeid");
    if (annotationID==null) {
      annotationID = sd.getNodeID();
    }

    ArrayList possibleMediaFor = AnnexUtil.getPossibleMediaFor(annotationID);

	    int Lpos = possibleMediaFor.size();
	    // number of audio media
	    int l = 0;

	    // Counts audio entries; the MIME type is looked up only for logging.
	    for (int q = 0; q < Lpos; q++) {
		    String mediaName = (String) possibleMediaFor.get(q);
		    String type = MimeType.getMimeTypeStringFromExtension(mediaName);
	    	logger.info("Media: "+mediaName+", "+type);
	    	if (mediaName.endsWith(audioTypeExtension)) {
	    		l++;
	    	}
	    } 

    // With no linked media at all, the audio file is marked "none" and the tier view is shown
    // directly.
    if (possibleMediaFor.size()==0) {
      logger.info("ERROR: no useful/possible media returned.");
      sd.setAudioFile("none");
      RequestDispatcher rd = getServletContext().getNamedDispatcher("ShowTier");
      if(rd != null)
		rd.forward(request, response);
		else
			response.sendError(500);
      return;
    } else if (l == 0) {
    	// no audio media
    	sd.setMediaType("none");
    	// send the request through to the medialoader now
		RequestDispatcher rd = getServletContext().getNamedDispatcher("MediaLoader");
		if(rd != null)
		rd.forward(request, response);
		else
			response.sendError(500);
      return;    	
    }

    CorpusStructureDB csdb = AnnexUtil.getCorpusStructureDB();

    // A "media" parameter means the form was submitted; a non-numeric value makes new Integer
    // throw NumberFormatException.
    if (media!=null) {
      int mediaIndex = new Integer(media).intValue();

      // Value 0 is the "No media" radio button, so all media fields on the SessionData are
      // cleared.
      if (mediaIndex==0) {
		sd.setMediaType("none");
		sd.setMessage("");
		sd.setMediaURL("");
		sd.setMediaFilename("");    	      	
      } else {
      	// index 0 stands for no media
      	mediaIndex--;

	      // Form values are 1-based positions in the full media list, so media=2 selects element 1
	      // after the decrement above.
	      String chosenMedia = (String) possibleMediaFor.get(mediaIndex);
	
	      String type = MimeType.getMimeTypeStringFromExtension(chosenMedia);
	      logger.info("Taking: "+chosenMedia+" "+type);
	      String res = csdb.resolveNameInAnnotationContext(annotationID, chosenMedia, null);
	      String chosenMediaURL = AnnexUtil.getFilePathFor(res);
		sd.setMediaType("local");
		if (sd.getOSName().equals("unix"))  {
	    	chosenMediaURL = "file:///" + AnnexUtil.getFilePathForUnix(res);
		} else if (sd.getOSName().equals("windows")) {
	    	chosenMediaURL = "file:///" + AnnexUtil.getFilePathForWindows(res);  	      			
		}
		sd.setMediaURL(chosenMediaURL);
		sd.setMediaFilename(chosenMedia);
		sd.setMessage("("+chosenMedia+")");
      }
  	// send the request through to the medialoader now
		RequestDispatcher rd = getServletContext().getNamedDispatcher("MediaLoader");
		if(rd != null)
		rd.forward(request, response);
		else
			response.sendError(500);

      return;
    }


    // Reached only on the first call, without a "media" parameter, so the choice form is rendered.
    response.setContentType("text/html; charset=UTF-8");

    os.println("<html><head>");
    os.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"ConventionsLana.css\"/>");
    os.println("</head>");
    os.println("<body>");

    os.println("<form action='runMediaChooser' method='post'>");

    if (possibleMediaFor.size()!=0) {
      os.println("Choose one of the following media files to display.");
      os.println("<br>");

      os.println("<br><input checked id=\"rb0\" value=\"0\" type=\"radio\" name=\"media\">No media</input>");
      String c = "rb";

      int i = 0, n = possibleMediaFor.size();
      for (; i < n; i++) {
	    // Button ids and values use i+1 even though non-audio entries get no button, so each
	    // posted value still maps back to its position in possibleMediaFor.
	    String c2 = c + ((i+1)+"");
    	String media2 = (String) possibleMediaFor.get(i);
	    String type = MimeType.getMimeTypeStringFromExtension(media2);
    	if (media2.endsWith(audioTypeExtension)) {
	    	logger.info("Possible "+i+": "+media2+" "+type);
	        String res = csdb.resolveNameInAnnotationContext(annotationID, media2, null);
	        String resURL = AnnexUtil.getFilePathFor(res);
		    os.println("<br><input id=\""+c2+"\" value=\""+(i+1)+"\" type=\"radio\" name=\"media\">"+
	    	media2+"</input>");
    	}
      }
      // unspecified
      sd.setMessage("unspecified media");
      // Posting the key back lets the next call find the same SessionData in the sessions map.
      os.println("<input type=\"hidden\" name=\"key\" value=\""+key+"\">\n");
      os.println("<input type=\"submit\" value=\"Continue\">\n");
      os.println("<br><br>");
    }

    os.println("</body></html>");
  } // doPost
} // MediaChooser
