/*
 * Writes a subtitle page for the session's transcription, after the same session and key checks as
 * the main view. It emits the frame's visible tiers into a small script, then five empty subtitle
 * slots. Finally each tier of the transcription becomes a table whose rows carry the annotation
 * values and times as attributes. The SessionData is chosen by the key parameter and the FrameData
 * by the frame parameter, default DF, which is created and stored on first use. doGet forwards to
 * doPost.
 */
package mpi.annex.view;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexAnnotation;
import mpi.annex.data.AnnexTier;
import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;

/**
 * This servlet shows the tiers of a transcription as subtitles.
 */
public class Television extends HttpServlet {

		private String webDir;
		
		private SessionData sd = null;
		
		/**
		 * Initialize global variables
		 */
		public void init() {
			webDir = getServletContext().getRealPath ("/") + "/"; 
		}
		
		/* Process the HTTP Post request */
		public void doPost (HttpServletRequest request,
				HttpServletResponse response)
		throws IOException, ServletException 
		{
			// A missing HTTP session goes to invalid.html here rather than to the login page.
			HttpSession session = request.getSession (false); // not create
			if (session==null) {
				// this is an illegal start, redirect to start page
				response.sendRedirect("invalid.html");
				return;
			}

			String sid = session.getId();
			ServletOutputStream toWeb = response.getOutputStream();		
			response.setContentType("text/html; charset=UTF-8");
			String key = request.getParameter("key");
			
			HashMap hm = (HashMap) session.getAttribute("sessions");
			SessionData sessionData = hm == null ? null : (SessionData) hm.get(key);
			if (sessionData==null || sessionData.isInvalid()) {
				// session invalidated, redirect to start page
				response.sendRedirect("invalid.html");
				return;
			}
			SessionData sd = sessionData;
			
			String frame = request.getParameter("frame");
			if (frame==null) {
				frame = "DF"; // set default
			}
			FrameData fd = sd.getFrame(frame);
			if (fd==null) {
				// create a new default and put it in the sd  
				fd = new FrameData(frame);
				sd.setFrame(frame, fd);
			}
			
			// read the Transcription
			
			AnnexTranscription at = sd.getAnnexTranscription();

			String tieridxS = request.getParameter("tieridx");
			if (tieridxS==null) {
				tieridxS = "0";
			}
			
			String tierName0 = fd.getVisibleTier(0);
			if (tierName0.equals("NONE")) {
			}
			
			toWeb.print("<head>\n");
			
			toWeb.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"ConventionsLana.css\"/>");
			toWeb.print("<link rel=\"stylesheet\" ");
			toWeb.println("type=\"text/css\" href=\"tv_style.css\" />");
			toWeb.println("<script src=\"tv_common.js\" type=\"text/javascript\"></script>");
			toWeb.println("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" />");
			
			toWeb.println("<script type=\"text/javascript\">");
			toWeb.println("<!--");
			toWeb.println("var mediaType = \"" + sd.getMediaType() + "\";");
			toWeb.println("var multiTiers = [];");
			// jsString keeps each tier name inside its quoted literal; an empty slot is written as
			// the text null.
			for (int i=0;i<fd.getMaxVisibleTiers();i++) {
				toWeb.println("multiTiers["+ i + "] = \"" + jsString(fd.getVisibleTier(i)) + "\";");
			}
			toWeb.println("//-->");
			toWeb.println("</script>");

			toWeb.println("</head><html>\n");
			String rnp = "none";
			toWeb.println("<body onload=\"initialize('" + rnp + "')\" >");
			
			sd.getMediaURL();
			sd.getSMediaURL();
			
			ArrayList<AnnexTier> tiers = at.getTiers();
			// fixed subtitle positions
			for (int i=0;i<5;i++) {
				toWeb.println("<div id=\"Subtitle" + i + "\" class=\"SubtitleOFF\">");
				toWeb.println("<span class=\"SubtitleName\"></span>");
				toWeb.println("<span id=\"SubtitleContents" + i + "\" class=\"SubtitleContents\"></span>");
				toWeb.println("</div>");
			}
			
			// Each tier's table gets its position in the tier list, which becomes its idx
			// attribute and the prefix of its row ids.
			for (int i=0;i<tiers.size();i++) {
				tierToTable(tiers.get(i),i).output(toWeb);
				
			}
				toWeb.println("</body></html>");	
		}
	
		/* Process the HTTP Get request */ 
		public void doGet (HttpServletRequest request,
				HttpServletResponse response)
		throws IOException, ServletException 
		{
			doPost(request, response);
		}

		private static String jsString(String s) {
			if (s == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder(s.length());
			for (char c : s.toCharArray()) {
				if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&'
						|| c < 0x20 || c == 0x2028 || c == 0x2029) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}


  	/**
  	 * Builds a one-column table for one tier, with the HTML-encoded tier name as id and the given
  	 * index as idx. Annotation j adds a row whose cell gets id col<tier>_<j>, an with the encoded
  	 * value, bt and et, and btn with the next annotation's begin time. For tier 1 with annotations
  	 * beginning at 0 and 700, row col1_0 gets btn="700" and the last row gets none. Any exception
  	 * stops filling and returns the table built so far.
  	 */
  	public HTMLTable tierToTable(AnnexTier at, int tier) {
  		HTMLTable table = new HTMLTable(1);
  		
  		table.setTableClass("tier");
  		table.setColumnClass(0,"cellText");
  		try {
  		table.setID(AnnexUtil.HTMLEncode(at.name));
  		table.addAttribute("idx=\"" + tier + "\"");
  		ArrayList<AnnexAnnotation> anns= at.annotations;
  		for (int j=0;j<anns.size();j++) {

  			AnnexAnnotation ann = anns.get(j);
  			HTMLRow row = table.newRow();
  			row.addAttributeAt(0,"id=\"col" + tier + "_" + j + "\"");
  			row.addAttributeAt(0,"an=\"" + AnnexUtil.HTMLEncode(String.valueOf(ann.value)) + "\"");

  			String beginTime = ann.beginTime + "";
  			String endTime = ann.endTime + "";
  			
  			row.addAttributeAt(0, "et=\"" + endTime + "\"");
  			row.addAttributeAt(0, "bt=\"" + beginTime + "\"");

  			// begin time of the next annotation
  			if (j<anns.size()-1) {
  				AnnexAnnotation nextAnn = anns.get(j+1);
  				String beginTimeN = nextAnn.beginTime + "";  				  				
  				row.addAttributeAt(0, "btn=\"" + beginTimeN + "\"");
  			}
  		}

  		} catch (Exception e) {
  			
  		}
  		return table;
  		}

  	}
