/*
 * Renders the main ANNEX page for one transcription as a single HTML response. doPost first checks
 * the HTTP session and the SessionData chosen by the key parameter. It then reads and updates the
 * per-frame view state in FrameData and makes sure the transcription has an item in the user's
 * workspace. Next it writes the menu bar, media player area, view and tier choosers, navigation
 * icons and iframes. The iframes point to runGenerateIFHTML with the same key, so the data views
 * come from separate requests. Several strings written into the inline JavaScript pass through
 * jsString, and doGet forwards to doPost.
 */
package mpi.annex.view;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;
import mpi.annex.workspace.AnnexWSItem;
import mpi.annex.workspace.WSDBI;
import mpi.eudico.client.util.TimeFormatter;

import org.apache.log4j.Logger;

/**
 * This class builds a dynamic HTML web page of a transcription file. It's the
 * main gui of the annexation-tool.
 */
public class ShowTier extends HttpServlet {

	/**
	 * Absolute file-system path of the web application root plus a trailing slash, set once in
	 * init.
	 */
	private String webDir;
	private static Logger logger = Logger.getLogger("ANNEX.ShowTier");

	//-------------------------------------------------------------------------
	private boolean showWorkspace = false;
	/**
	 * Fixed switches read while writing the page: showHelp adds the Manual menu link, and
	 * showWorkspace adds the Workspace link and the add-to-workspace span next to the file name.
	 */
	private boolean showHelp = true;
	//-------------------------------------------------------------------------

	/**
	 * Initialize global variables
	 */
	public void init() {
		webDir = getServletContext().getRealPath ("/") + "/"; 
	}
	
	/**
	 * Process the HTTP Post request
	 */
	public void doPost (HttpServletRequest request,
			HttpServletResponse response)
	throws IOException, ServletException
	{
		HttpSession session = request.getSession (false); // not create
		if (session==null) {
			// this is an illegal start, redirect to start page
			response.sendRedirect("login.jsp");
			return;
		}

		String sid = session.getId();
		String key = request.getParameter("key");
		
		// One HTTP session can hold several SessionData objects in the sessions map, each selected
		// by the key request parameter; a missing map, an unknown key or an invalidated entry all
		// lead to invalid.html.
		HashMap hm = (HashMap) session.getAttribute("sessions");
		SessionData sessionData = hm == null ? null : (SessionData) hm.get(key);
		if (sessionData==null || sessionData.isInvalid()) {
			// session invalidated, redirect to start page
			response.sendRedirect("invalid.html");
			return;
		}
		SessionData sd = sessionData;
		sd.getUserData();
		
		
		logger.info("ShowTier started.");		
		
		String frame = request.getParameter("frame");
		if (frame!=null) {
			logger.info("Frame=" + frame);
		} else {
			frame = "DF"; // set default
		}
		// View state is kept per frame name in the SessionData, using DF when no frame parameter
		// is given; a FrameData is created on first use and stored, so later requests for the same
		// frame see the values set below.
		FrameData fd = sd.getFrame(frame);
		if (fd==null) {
			// create a new default and put it in the sd  
			fd = new FrameData(frame);
			sd.setFrame(frame, fd);
		}
		
		// the transcription is taken from the SessionData
		AnnexTranscription at = sd.getAnnexTranscription();
		// Without a transcription the method logs and returns before anything is written, so the
		// client receives an empty response.
		if (at==null) {
			logger.error("ShowTier called with null AT.");
			return;
		}
		
		// get the current workspace index from the session
		int wsidx = 0; // default, also when there is no session info
		// The workspace index comes from the session and defaults to 0. A wsidx request parameter
		// overrides it and is written back, so later requests without the parameter keep it. A
		// non-numeric parameter makes the Integer constructor throw NumberFormatException.
		if (session.getAttribute("wsidx")!=null) {
			wsidx = ((Integer) session.getAttribute("wsidx")).intValue();
		}
		String wsidxS = request.getParameter("wsidx");
		if (wsidxS!=null) {
			wsidx = new Integer(wsidxS);
			// (re)store in session
			session.setAttribute("wsidx", new Integer(wsidx));
		}
		logger.info("wsidx=" + wsidx);
		
		long startTime = System.currentTimeMillis();
		
		ServletOutputStream toWeb = response.getOutputStream();

		String mediaType = sd.getMediaType();

		String cssFontSize = request.getParameter("fontsize");
		// Only an all-digit fontsize parameter is accepted; otherwise the frame's stored size is
		// reused, and the result is stored back so a chosen size persists for the frame.
		if (cssFontSize==null || !cssFontSize.matches("[0-9]+")) {
			cssFontSize = fd.getCssFontSize();
		}
		fd.setCssFontSize(cssFontSize);

		String userid = (String)session.getAttribute("userid");		
		// For anonymous sessions both the workspace lookup and the displayed user name use the
		// fixed id anonymous instead of the session's userid.
		if (sd.getAnonymous()) {
			userid = "anonymous";
		}

// ---
		// the view chooser
		DDList viewChooser = new DDList ("viewChooser");
		viewChooser.addChoice("grid");
		viewChooser.addChoice("timeline");
		viewChooser.addChoice("text");
		// The offered views depend on the media: subtitle only when the media type is not none,
		// and waveform and combined only when an audio file is set and is not none.
		if (!mediaType.equals("none")) {
			viewChooser.addChoice("subtitle");
		}
		if (sd.getAudioFile()!=null && !sd.getAudioFile().equals("none")) {
			viewChooser.addChoice("waveform");
			viewChooser.addChoice("combined");
		}

		//--- tiger
		ArrayList atgrids = null; 
		DDList tigerids = new DDList ("tigerids");
		// When the session has TIGER sentence ids, a syntaxtree view is offered and the ids fill a
		// second chooser; a sentenceid parameter preselects one of them.
		if (sd.getTigerids()!=null) {			
			viewChooser.addChoice("syntaxtree");
			atgrids = sd.getTigerids();
			tigerids.setName("tigerids");
			for (int i=0;i<atgrids.size();i++) {
				tigerids.addChoice((String)atgrids.get(i));
			}
			String sid0 = request.getParameter("sentenceid");
			if (sid0!=null) {
				tigerids.setSelectedString(sid0);
			}
			tigerids.setOnChange("showTiger(this,'dataFrame')");			
		}		
		
		String tierName = request.getParameter("tier");;
		// Tier to show: the tier parameter, else the first tier of the transcription, else an
		// empty name; it becomes visible tier 0 of the frame.
		if (tierName==null) {
			// there is no tier passed in the url/request
			// try to display the first tier in the transcription
			tierName = Util.getFirstTiername(at);
			if (tierName==null) {
				// there are no tiers at all in the transcription, use default
				tierName = "";
			}
		}
		fd.setVisibleTier(0, tierName);
		
		String type = request.getParameter("viewType");
		// viewType is lowercased and stored in the frame, and the chooser then shows the frame's
		// type, so without the parameter the previously chosen view stays selected.
		if (type!=null) { 
			fd.setType(type.toLowerCase());
		}
		viewChooser.setSelectedString(fd.getType());
		viewChooser.setOnChange("setType(this,'dataFrame',frDF)");
		
		// font size chooser
		DDList fontSizeChooser = new DDList ("fontsizeChooser");
		fontSizeChooser.addChoice(" 8");
		fontSizeChooser.addChoice(" 9");
		fontSizeChooser.addChoice("10");
		fontSizeChooser.addChoice("12");
		fontSizeChooser.addChoice("14");
		fontSizeChooser.addChoice("18");
		fontSizeChooser.addChoice("24");
		// The choice strings are padded to two characters, so the size is padded the same way
		// before selecting: 8 becomes " 8", while 12 stays 12.
		fontSizeChooser.setSelectedString(String.format("%2s", cssFontSize));
		fontSizeChooser.setOnChange("setFontSize(this)");

		// Three tier choosers. The first is built without the NONE argument and preselects
		// tierName, and the other two are built with NONE. Each passes its own index to
		// showMultiTier.
		int numberOfChoosers = 3;	
		DDList[] tierLists = new DDList[numberOfChoosers];
		tierLists[0] = Util.createTierList(at,null);
		tierLists[0].setName("tierlist0");
		tierLists[0].setSelectedString(tierName);
		tierLists[0].getElement(0);
		// current situation: user should always choose NONE explicitly 
		tierLists[0].setOnChange("showMultiTier(this,'0')");
		for (int i=1;i<numberOfChoosers;i++) {
			tierLists[i] = Util.createTierList(at,"NONE");
			tierLists[i].setName("tierlist" + i);
			tierLists[i].getElement(i);
			tierLists[i].setOnChange("showMultiTier(this,'" + i + "')");
		}
		WSDBI wsMgr = new WSDBI();
		// Looks up the workspace item for this user, resource id and workspace index. If none
		// exists, a new item of type 2 is built from the session's node id and transcription and
		// added at that index.
		AnnexWSItem wsi = wsMgr.loadWSItem(userid, sd.getURID(), wsidx);
		if (wsi!=null) {
			logger.info("NodeID in WS."); 			
		} else {	
			wsi = new AnnexWSItem(sd.getURID());
			wsi.setNodeID(sd.getNodeID());
			wsi.setComment("Newly added.");
			wsi.setType(2); // we have a AT
			wsi.setAnnexTranscription(sd.getAnnexTranscription());
			wsMgr.addItem(wsi, userid, wsidx);
		}
		
		// Headers are set before the first byte is written, while the response is still
		// uncommitted; the no-cache headers ask browsers and proxies not to reuse a stored copy of
		// this page.
		response.setContentType("text/html; charset=UTF-8");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "0");
		
		toWeb.println("<html><head>");
		toWeb.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"style" + sd.getStyleSheet() + "\"/>");
		toWeb.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"ConventionsLana.css\"/>");
		toWeb.println("<script src=\"common.js\" type=\"text/javascript\"></script>");
		toWeb.println("<script src=\"aajx.js\" type=\"text/javascript\"></script>");
		toWeb.println("<script src=\"AC_QuickTime.js\" language=\"javascript\"> </script>");
		toWeb.println("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" />");
		toWeb.println("</head>");
		toWeb.print("<body onload=\"pageLoaded('" + mediaType + "')\" " + "onresize=\"pageResize();\">");	

		// --- JS ---
		toWeb.println("<script type=\"text/javascript\">");
		toWeb.println("<!--");
		// Page state is handed to the client script as globals. Values wrapped in jsString cannot
		// end their double-quoted literal or the surrounding script element, even when a tier name
		// or key holds quotes or angle brackets.
		toWeb.println("var browser = \"" + sd.getUaType() + "\";");
		toWeb.println("var tiername = \"" + jsString(tierName) + "\";");
		toWeb.println("var mediaType = \"" + sd.getMediaType() + "\";");
		toWeb.println("var grfxType = \"" + jsString(fd.getType()) + "\";");
		toWeb.println("var urid = \"" + jsString(sd.getURID()) + "\";");
		toWeb.println("var key = \"" + jsString(key) + "\";");
		toWeb.println("var wsidx = \"" + wsidx + "\";");		
		toWeb.println("var multiTiers = [];");
		// One entry per visible-tier slot of the frame; jsString returns null for an empty slot,
		// which concatenation writes as the text null.
		for (int i=0;i<fd.getMaxVisibleTiers();i++) {
			toWeb.println("multiTiers["+ i + "] = \"" + jsString(fd.getVisibleTier(i)) + "\";");
		}
		if (sd.getTigerids()!=null) {
			// atgrids was assigned under the same condition earlier, so it is set here; tigerid
			// holds the first id as the initial sentence.
			toWeb.println("var numtigerids = " + atgrids.size() + ";");
			if (atgrids.size()>0) {
				toWeb.println("var tigerid  = \"" + (String)atgrids.get(0) + "\";");
				toWeb.println("var tigerids = [];");
				for (int i=0;i<atgrids.size();i++) {
					toWeb.println("tigerids["+ i + "] = \"" + (String)atgrids.get(i) + "\";");
				}
			}
		}
		toWeb.println("//-->");
		toWeb.println("</script>");
		
		// Menu
		// Logo
		toWeb.println("<table border='0' cellspacing='0' cellpadding='0' width='100%'>");
		toWeb.println("<tr>");
		toWeb.println("<td width=\"62\"><img src=\"rsrc/lana_t.gif\" alt=\"\" width=\"49\" height=\"22\" border=\"0\" /></td>");
		toWeb.println("<td>&nbsp;&nbsp;</td>");
		toWeb.println("<td class=\"appname\" valign=\"middle\">ANNEX</td>");
		toWeb.println("<td>&nbsp;&nbsp;&nbsp;&nbsp;</td>");
		if (showWorkspace) {
			toWeb.println("<td valign='middle'><a onclick=\"openWS(" + key + ");\" href='#' class='menulink'>Workspace</a></td>");
		} else {
			toWeb.println("<td valign='middle'><a href='#' class='menulink'>&nbsp;</a></td>");
		}
		toWeb.println("<td>&nbsp;&nbsp;&nbsp;&nbsp;</td>");
		if (showHelp) {
			toWeb.println("<td valign='middle'><a onclick=\"openHelp(" + key + ");\" href='#' class='menulink'>Manual</a></td>");
			toWeb.println("<td>&nbsp;&nbsp;&nbsp;&nbsp;</td>");
		}
		toWeb.println("<td align='right' class='username' valign='middle' width='100%'>");
			toWeb.println("user:&nbsp;" + userid + "&nbsp;&nbsp;&nbsp;&nbsp;");
			toWeb.println("<a onClick=\"doLogout();return false;\" href=\"#\" class='menulink' style=\"cursor: pointer;\">logout</a></td>");
		toWeb.println("</tr>");
		toWeb.println("</table>");
		
		// <player>
		toWeb.println("<div class=\"Page\" id=\"Page\">");
		toWeb.println("<div id=\"leftSide\" style=\"position:relative;left:0px;top:0px;\">");
		   toWeb.println("<div id=\"moveHookBorder\" onmousedown=\"moveStart(event,'leftSide')\">");
		   toWeb.println("</div>");

		   Util.embedQTJS(toWeb,sd);
		       toWeb.println("<div id=\"QTExtra\">");
			   toWeb.println("<div class=\"row\">");
			     toWeb.println("<span class=\"selButtons\">");
			     toWeb.println("<img align=\"middle\" id=\"playSelectionButton\" src=\"rsrc/PlaySelectionButton.gif\" " +
			                     "onClick=\"playSelection()\">");
                 toWeb.println("&nbsp;&nbsp;");
			     // Frame step buttons are written only for local media.
			     if (sd.getMediaType().equals("local")) {
	               toWeb.println("<img align=\"middle\" class=\"spaceLM\" src=\"rsrc/PreviousButton.gif\" onClick=\"Mystep(-1)\">");
	               toWeb.println("<img align=\"middle\" class=\"spaceLM\" src=\"rsrc/NextButton.gif\" onClick=\"Mystep(1)\">");
			     }
	             toWeb.println("</span>");
	             toWeb.println("<span id=\"moviePos\">00:00:00.000</span>");
               toWeb.println("</div>");
			   // The selection shown at first is the one stored in the frame, formatted by
			   // TimeFormatter.
			   String selB = TimeFormatter.toString(fd.getQtSelB());
			   String selE = TimeFormatter.toString(fd.getQtSelE());
			   toWeb.print("<div class=\"selectionTimes\">");
                 toWeb.println("<span id=\"selectionInfo\">" + 
                          selB + " - " + selE + "</span>");
                 toWeb.println("<span id=\"durationInfo\">00:00:00.000</span>");
			   toWeb.println("</div>");			                 
			   toWeb.println("<div id=\"nomedia\" onclick=\"explainNoMedia();\">"+
			                  "No media? Click <span style=\"cursor:pointer;\"><b>here</b></span> for possible reasons.</div>");
             toWeb.println("</div><!-- end of QTExtra -->");
           toWeb.println("</div><!-- end of leftSide -->");		
		// </player>
		
		// controls
		toWeb.println("<div id=\"rightSideMenu\" style=\"position:relative;left:0px;top:0px;\">");
		toWeb.println("<div id=\"moveHook\" onmousedown=\"moveStart(event,'rightSideMenu')\"></div>");
		toWeb.println("<div id=\"info_box\">");
		
	//----------------------------------------
		String wsIcon = "&nbsp;";
		if (wsi!=null) {
			wsIcon = "&nbsp;";
		}	
		// The file row names the node only when a node id exists; the session message is appended
		// in both branches.
		if (sd.getNodeID()!=null) {
			toWeb.print("<div class=\"tierRow\">File: " + AnnexUtil.getNameFor(sd.getNodeID()));
			if (showWorkspace) {
				toWeb.println(" <span id=\"addtows\" onclick=\"addCurrentToWS();\">" + wsIcon + "</span>");
			}

			toWeb.println("&nbsp;" + sd.getMessage() + "</div>");
		} else {
			toWeb.print("<div class=\"tierRow\">");
			toWeb.println("&nbsp;" + sd.getMessage() + "</div>");
		}					
		//----------------------------------------
		toWeb.println("<div class=\"tierRow\">");
		viewChooser.output(toWeb);
		fontSizeChooser.output(toWeb);
		toWeb.println("<img id=\"icon01\" onClick=\"toggleControls()\" align=\"middle\" src=\"rsrc/annex_controls.gif\">");
		toWeb.println("<img id=\"icon02\" onClick=\"toggleQTPlayer()\" align=\"middle\" src=\"rsrc/annex_media.gif\">");
		
		// no roll up/down icon for Safari
		if (!sd.getMediaType().equals("none") && !sd.getUaType().equals("safari")) {
			toWeb.println("<img id=\"icon03\" onClick=\"toggleRollUpDown()\" align=\"middle\" src=\"rsrc/annex_hideQT.gif\">");
		}

		
		toWeb.println("<img align=\"middle\" id=\"export\" onClick=\"exportCSV()\" src=\"rsrc/annex_CSV.gif\">");
		
		
		toWeb.println("</div>"); // the icons
		toWeb.println("</div>"); // info_box
		toWeb.println("</div><!-- end of rightSideMenu -->");		

		toWeb.println("<div id=\"rightSideMenu1\" style=\"position:relative;left:0px;top:0px;\">");
		   toWeb.println("<div id=\"moveHook\" onmousedown=\"moveStart(event,'rightSideMenu1')\"></div>");
		   toWeb.println("<div class=\"tierRow\">");	
		    for (int i=0;i<numberOfChoosers;i++) {
				  tierLists[i].output(toWeb);
			}
			// hidden if no tigerids 
			if (sd.getTigerids()!=null) {
				 tigerids.output(toWeb);
			}		
			toWeb.println("<div class=\"grafixNav\">");
			toWeb.println("<img style=\"cursor:pointer;\" id=\"ctrl1\" src=\"rsrc/annex_zoom_in.gif\" onClick=\"tlCmd(this,'half')\">");
			toWeb.println("<img style=\"cursor:pointer;\" id=\"ctrl2\" src=\"rsrc/annex_zoom_out.gif\" onClick=\"tlCmd(this,'dbl')\">");
	    toWeb.println("&nbsp;&nbsp;");	    
				toWeb.println("&nbsp;&nbsp;");

				toWeb.println("<img style=\"cursor:pointer;\" id=\"ctrl2b\" src=\"rsrc/annex_left_end.gif\" onClick=\"tlCmd(this,'begin')\">");
				toWeb.println("<img style=\"cursor:pointer;\" id=\"ctrl3\" src=\"rsrc/annex_left_screen.gif\" onClick=\"tlCmd(this,'left')\">");
				toWeb.println("<img style=\"cursor:pointer;\" id=\"ctrl4\" src=\"rsrc/annex_right_screen.gif\" onClick=\"tlCmd(this,'right')\">");
				toWeb.println("<img style=\"cursor:pointer;\" id=\"ctrl4a\" src=\"rsrc/annex_right_end.gif\" onClick=\"tlCmd(this,'end')\">");

				// goto media time 
toWeb.println("&nbsp;&nbsp;");
				toWeb.println("<img style=\"cursor:pointer;\" id=\"ctrl5\" src=\"rsrc/annex_sync.gif\" onClick=\"tlCmd(this,'goto')\">");
				toWeb.println("<img style=\"cursor:pointer;\" id=\"ctrl5a\" src=\"rsrc/annex_showsel.gif\" onClick=\"tlCmd(this,'gotosel')\">");
toWeb.println("&nbsp;&nbsp;");
				String imgt = "0";
				
				if (fd.getShowGridTimes()) {
					imgt="1";
				}
				toWeb.println("<img style=\"cursor:pointer;\" id=\"gridtimesCB\" onClick=\"toggleGridTimes()\" src=\"rsrc/annex_timesD.gif\">");
			toWeb.println("</div>"); // grafix nav
			toWeb.println("</div>"); // tier row
			toWeb.println("</div><!-- end of rightSideMenu1 -->");
				
			// A hidden, absolutely placed panel holding a 120-pixel iframe that loads the same
			// generator for frame MDF with the nojs flag and the workspace index, starting at tier
			// index 0.
			toWeb.println("<div id=\"rightSideMenu3\" style=\"visibility:hidden;position:absolute;left:603px;top:158px;\">");
		    toWeb.println("<div id=\"moveHook\" onmousedown=\"moveStart(event,'rightSideMenu3')\"></div>");			
				IFrame minidataFrame = new IFrame("miniDataFrame",	
					"runGenerateIFHTML?tier=" + URLEncoder.encode(tierName) +"&tieridx=0&type=init&frame=MDF&nojs&key=" +
							key + "&wsidx=" + wsidx);
				minidataFrame.setHeight(120);
				minidataFrame.output(toWeb);
			toWeb.println("</div><!-- end of rightSideMenu3 -->");		
		
		  toWeb.print("<div class=\"statusLine\">");
		  // An empty 14-pixel iframe reserved as the status line.
		  IFrame statusLine = new IFrame ("statusLine", "");
		  statusLine.setHeight(14);
		  statusLine.output(toWeb);
		  toWeb.println("</div><!-- end of statusLine -->");			

      // data iframe
		  toWeb.println("<div id=\"restSide\" style=\"position:relative;left:0px;top:10px;\">");
		   String encodedTierName = URLEncoder.encode(tierName);
		   // Main data view: the URL carries the URL-encoded tier name and the key, and
		   // encodeRedirectURL may add the session id for clients without cookies; the height
		   // comes from the frame's stored timeline height.
		   String dataFrameUrl = "runGenerateIFHTML?tier=" + encodedTierName +
					  "&tieridx=0&type=init&key=" + key;
		   dataFrameUrl = response.encodeRedirectURL(dataFrameUrl);
           IFrame iframe = new IFrame ("dataFrame",dataFrameUrl);
		   iframe.setHeight(fd.getTlHeight());
		   iframe.output(toWeb);                                               
		  toWeb.println("</div><!-- end of restSide -->");			
		
		// Time spent building the page, written as an HTML comment at the end.
		long time = System.currentTimeMillis() - startTime;
		toWeb.println("<!-- " + time + "ms -->\n");
		toWeb.println("</div></body></html>");				
	}
	
	/* Process the HTTP Get request */ 
	public void doGet (HttpServletRequest request,
			HttpServletResponse response)
	throws IOException, ServletException 
	{
		// GET and POST are handled the same way.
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
}
