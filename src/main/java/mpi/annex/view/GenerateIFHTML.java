/*
 * Renders one transcription from the caller's session data as an HTML page. The view is chosen by
 * the "type" parameter or by the type stored for the frame: grid, timeline, waveform, combined,
 * text, init, syntax tree or empty. Each request finds its SessionData by "key" and waits until it
 * holds that data's lock. It then updates a per-frame FrameData with timeline bounds, font size,
 * visible tiers and commands, writes the page, and releases the lock in a finally block. Image
 * views draw with AnnexHTMLTimeLineViewer and HTMLSignalViewer, save a PNG under the web root and
 * emit JavaScript globals for the client scripts. Grid view merges the visible tiers' annotations
 * into one list ordered by begin time.
 */
package mpi.annex.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import javax.imageio.ImageIO;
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
import mpi.eudico.client.util.TimeFormatter;

import org.apache.log4j.Logger;

public class GenerateIFHTML extends HttpServlet {
	/**
	 * Absolute web application root with a trailing slash, set once in init. Stylesheets are read
	 * from it and PNG files are written into it by plain concatenation with a file name.
	 */
	private String webDir;

	private SessionData sd = null;

	static private Logger logger = Logger.getLogger("ANNEX.GenerateIFHTML");

	/**
	 * Appending "/" lets later code join names directly, e.g. webDir + "if_style" + the stylesheet
	 * suffix.
	 */
	public void init() {
		webDir = getServletContext().getRealPath("/") + "/";
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// getSession(false) never creates a session, so a visitor without one is redirected
		// instead of being given an empty session.
		HttpSession session = request.getSession(false);
		if (session == null) {
			response.sendRedirect("invalid.html");
			return;
		}
		String sess_id = session.getId();

		String key = request.getParameter("key");
		// The "sessions" attribute maps request keys to SessionData, so one HTTP session can hold
		// several views. A missing map and an unknown key both give null and lead to the redirect
		// below.
		HashMap sessions = (HashMap) session.getAttribute("sessions");
		SessionData sd = sessions == null ? null : (SessionData) sessions.get(key);

		if (sd == null || sd.isInvalid()) {
			response.sendRedirect("invalid.html");
			return;
		}

		// wsidx defaults to 0 and is only echoed into the text view's script.
		int wsidx = 0;
		if (session.getAttribute("wsidx") != null) {
			wsidx = ((Integer) session.getAttribute("wsidx")).intValue();
		}
		// Lock this sessiondata
		int timeout = 10;
		// Polls every 200 ms until tryLock succeeds. The counter only adds one extra log line when
		// it reaches zero after ten failed tries, about two seconds; the loop keeps waiting after
		// that.
		while (!sd.tryLock()) {
			logger.info(" Waiting for lock.");
			if (--timeout == 0) {
				logger.info(" Still waiting for lock.");
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
		// All work after the lock sits inside try, so the finally block clears the lock on every
		// early return and on any exception.
		try {

			logger.info("GenerateIFHTML started.");

			AnnexTranscription annexTranscription = sd.getAnnexTranscription();

			// Returning here leaves the response empty; nothing has been written yet.
			if (annexTranscription == null) {
				logger.error("GenerateIFHTML called with null AT.");
				return;
			}

			// nojs=1?
			int nojs = 0;
			// Only the presence of the parameter counts; any value, even an empty one, sets the
			// flag. nojs later suppresses all script includes.
			if (request.getParameter("nojs") != null)
				nojs = 1;

			// popup=1?
			int popup = 0;
			if (request.getParameter("popup") != null)
				popup = 1;

			// Change FrameData object
			String frameName = "DF";
			// The frame name defaults to "DF". "MDF" changes the font size, page width, body tag
			// and span handlers further down.
			String frame = request.getParameter("frame");
			if (frame != null) {
				logger.info("Frame=" + frame);
				frameName = frame;
			}

			// edit mode?
			String edit = "text";
			if (request.getParameter("edit") != null)
				edit = "text";

			// sentence id
			String sentenceId = "";
			if (request.getParameter("sentenceid") != null)
				sentenceId = request.getParameter("sentenceid");

			// FrameData is created lazily for each frame name and stored back. Later requests for
			// the same frame therefore keep their timeline bounds, visible tier slots and selected
			// tiers.
			FrameData fd = sd.getFrame(frameName);
			if (fd == null) {
				fd = new FrameData(frameName);
				sd.setFrame(frameName, fd);
			}

			// Bounds and width are parsed with the Long and Integer constructors. A non-numeric
			// value throws NumberFormatException, which leaves doPost after the finally block has
			// released the lock.
			String s = request.getParameter("tlStart");
			if (s != null) {
				fd.setTlStart(new Long(s));
			}
			s = request.getParameter("tlEnd");
			if (s != null) {
				fd.setTlEnd(new Long(s));
			}
			s = request.getParameter("tlGoto");
			if (s != null) {
				fd.setTlGoto(new Long(s));
			}
			s = request.getParameter("tlWidth");
			if (s != null) {
				fd.setTlWidth(new Integer(s));
			}
			// When tlCmd is absent it is set to "init", so a command stored by an earlier request,
			// such as "right", is not applied again.
			s = request.getParameter("tlCmd");
			if (s != null) {
				fd.setTlCmd(s);
			}
			else {
				fd.setTlCmd("init");
			}
			s = request.getParameter("showgridtimes");
			if (s != null) {
				// Only "1" turns grid times on and any other value turns them off; without the
				// parameter the stored setting is kept.
				fd.setShowGridTimes(s.equals("1") ? true : false);
			}

			s = request.getParameter("annoid");
			if (s != null) {
				logger.info("Annoid: " + s);
				fd.setAnnoid(s);
			}

			UserData ud = sd.getUserData();
			if (ud == null) {
				logger.error("UserData is null.");
				response.sendRedirect("invalid.html");
				return;
			}

			// type falls back to the frame's stored type and is lowercased, so "Grid" matches
			// "grid". An MDF request that carries tieridx while its type is "empty" is switched to
			// text.
			String type = request.getParameter("type");
			if (type == null) {
				type = fd.getType();
			}
			type = type.toLowerCase();
			if(type.equals("empty") && frameName.equals("MDF")
				&& request.getParameter("tieridx")!=null) {
				type = "text";
			}
			fd.setType(type);

			String fontsize = request.getParameter("fontsize");
			// The font size must be all digits, otherwise the stored size is used. In the MDF
			// frame the stored size is first forced to "12", so fontsize=abc there yields 12 and
			// an empty value does too.
			if (fontsize == null || !fontsize.matches("[0-9]+")) {
				if(frameName.equals("MDF")) {
					fd.setCssFontSize("12");
				}
				fontsize = fd.getCssFontSize();
			}
			fd.setCssFontSize(fontsize);

			// Update multi-tier data
			String tieridx_s = request.getParameter("tieridx");
			// A missing tieridx means slot 0; a non-numeric one throws.
			if (tieridx_s == null) {
				tieridx_s = "0";
			}
			int tieridx = 0;
			tieridx = new Integer(tieridx_s).intValue();
			String tier = request.getParameter("tier");
			// Without a tier parameter, slot 0's tier is reused. If slot 0 is empty the request
			// ends with no output.
			if (tier == null) {
				tier = fd.getVisibleTier(0);
				if (tier == null) {
					logger.error("No tiername!");
					return;
				}
			}
			// Puts the chosen tier in slot tieridx; tieridx=2&tier=X makes X the third column.
			fd.setVisibleTier(tieridx, tier);
			AnnexTier selTierImpl = Util.getTierImplByName(tier, annexTranscription);

			// Check "reset=1"
			if (request.getParameter("reset") != null) {
				// reset clears every slot from 1 upward and keeps only slot 0. This also clears
				// the tier just stored when tieridx was above 0.
				for (int i = 1; i < fd.getMaxVisibleTiers(); i++) {
					fd.setVisibleTier(i, "NONE");
				}
			}

			// Count number of visible tiers
			int visibleTiers = 0;
			// Counts slots that are not "NONE". equals() is called on each slot, so every slot
			// below getMaxVisibleTiers must hold a name or "NONE".
			for (int i = 0; i < fd.getMaxVisibleTiers(); i++) {
				if (!fd.getVisibleTier(i).equals("NONE")) {
					visibleTiers++;
				}
			}
			fd.setVisibleTiers(visibleTiers);

			ServletOutputStream e = null;
			e = response.getOutputStream();

			// Set html-header
			response.setContentType("text/html; charset=UTF-8");
			// Headers are set before the first println, while the response is still uncommitted.
			// The three no-cache headers make each reload reach the servlet again.
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Expires", "0");

			e.println("<html><head>");

			/*
			 * CSS Stylesheet
			 */
			int tierWidth = 100;
			// Integer percentage per column: 3 visible tiers give 100 / 3 = 33, so columns total
			// 99%. With no visible tiers the width stays 100.
			if (fd.getVisibleTiers() > 0) {
				tierWidth = 100 / fd.getVisibleTiers();
			}
			if (popup == 0) {
				int numOfKVs = 6;
				// Placeholder and value pairs applied to every stylesheet line with replaceAll, so
				// each first element is used as a regular expression. With font size 14, "00px;"
				// becomes "14px;".
				String styleKVs[][] = {
						{ "00px;", fd.getCssFontSize() + "px;" },
						{ "_bkgsel_;", ud.getKV("bkgsel") },
						{ "_bkgovr_;", ud.getKV("bkgovr") },
						{ "_bkgcol_;", ud.getKV("bkgcol") },
						{ "_borcol_;", ud.getKV("borcol") },
						{ "_ctwdth_;", tierWidth + "%;" } };
				// The file name is "if_style" plus the session's stylesheet suffix. Read errors
				// are printed and the style block stays empty or partial while the page continues.
				String filename = webDir + "if_style" + sd.getStyleSheet();
				e.println("<style type=\"text/css\">");
				e.println("<!--");
				try (BufferedReader styleReader = new BufferedReader(new FileReader(
							filename))) {
					String styleLine = null;
					while ((styleLine = styleReader.readLine()) != null) {
						for (int i = 0; i < numOfKVs; i++) {
							styleLine = styleLine.replaceAll(styleKVs[i][0],
									styleKVs[i][1]);
						}
						e.println(styleLine);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				e.println("-->");
				e.println("</style>");
			} else {
				e
						.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"if_style_popup.css\"/>");
			}
			if (popup == 0) {
				e
						.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"ConventionsLana.css\"/>");
			}

			if (nojs == 0) {
				e.println("<script src=\"aajx.js\" type=\"text/javascript\"></script>");
				e
						.println(" <script type=\"text/javascript\" src=\"/ds/dojo/dojo.js\"></script>");
				e
						.println("<script type=\"text/javascript\">dojo.require(\"dojo.event.*\");dojo.require(\"dojo.html.layout\");dojo.require(\"dojo.json\");</script>");
				e
						.println(" <script type=\"text/javascript\" src=\"mootools.v1.11.js\"></script>");
				e.println("<script src=\"if_common.js\" type=\"text/javascript\"></script>");
				e
						.println("<script type=\"text/javascript\" src=\"wz_jsgraphics.js\"></script>");
				// edit is never null at this point, so every scripted page also gets the editing
				// script and the matching "edit" stylesheet.
				if (edit != null) {
					e.println("<script type=\"text/javascript\" src=\"edit.js\"></script>");
					e
							.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"edit"
									+ sd.getStyleSheet() + "\"/>");
				}

			}

			if (frameName.equals("MDF")) {
				e.println("<script src=\"subframe.js\" type=\"text/javascript\"></script>");
			}
			e
					.println("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" />");
			e.println("<!--\n Generated by GenerateIFHTML.java\n-->");
			e.println("<script type=\"text/javascript\">");
			e.println("<!--");
			// Page-level globals read by client scripts. key and tier names go through jsString;
			// mediaType, jsessionid and mediaConnect are written unchanged.
			e.println("var mediaType = \"" + sd.getMediaType() + "\";");
			// This global is the size of fd.selectedTiers, the timeline's tier list, not the slot
			// count computed above.
			e.println("var visibleTiers = " + fd.selectedTiers.size() + ";");
			e.println("var key = \"" + jsString(key) + "\";");
			e.println("var jsessionid = \"" + sd.getJSessionID() + "\";");
			e.println("var mediaConnect = " + fd.getMediaConnect() + ";");
			e.println("var multiTiers = [];");
			// Writes one entry for every slot, including slots holding "NONE".
			for (int i = 0; i < fd.getMaxVisibleTiers(); i++) {
				e.println("multiTiers[" + i + "] = \"" + jsString(fd.getVisibleTier(i))
						+ "\";");
			}

			String hasVirtualTime = "" + annexTranscription.hasVirtualTime();
			e.println("var hasVirtualTime = \"" + hasVirtualTime + "\";");
			e.println("//-->");
			e.println("</script>");
			e.println("</head>");
			// The MDF frame gets a plain body; other frames call initialize() on load.
			if (frameName.equals("MDF")) {
				e.println("<body>");
			}
			else {
				e.println("<body onload=\"initialize();\" >");
			}

			/*
			 * Grid representation
			 */
			if (type.equals("grid")) {
				// Takes slots 0 to count-1, so the visible tiers are expected to occupy the
				// leading slots. A null tier entry becomes an empty column list in
				// generateArrayList.
				int numOfTiers = fd.getVisibleTiers();

				// Fill vector with visible tier impls
				ArrayList selectedTiers = new ArrayList();
				for (int i = 0; i < numOfTiers; i++) {
					selectedTiers.add(i, Util.getTierImplByName(fd.getVisibleTier(i),
							annexTranscription));
				}

				ArrayList superAnnoArray = generateArrayList(selectedTiers);

				// nodeID defaults to "local" and is kept in the session data. It feeds both the
				// query and the webnote ids.
				if (sd.getNodeID() == null) {
					sd.setNodeID("local");
				}
				// The one-argument URLEncoder.encode uses the platform default encoding.
				String query = "key=" + URLEncoder.encode(key) + "&nodeid="
						+ URLEncoder.encode(sd.getNodeID());

				HTMLTable t = generateSuperGrid(selectedTiers, superAnnoArray, fd
						.getShowGridTimes(), query, sd.getNodeID());
				t.output(e);

				if (popup == 0) {
					e.println("<script type=\"text/javascript\">");
					e.println("<!--");
					e.println("var grfxType = \"grid\";");
					e.println("var browser = \"" + sd.getUaType() + "\";");
					e.println("var nodeID = \"" + sd.getNodeID() + "\";");
					e.println("var textTransSize = " + superAnnoArray.size() + ";");
					e.println("var textTrans = [];");

					// Each entry is "begin,end,nextBegin,hash,id,addit", and nextBegin stays "0"
					// for the last one. Annotations 0–500 and 800–1200 on tier "A" give entry 0 =
					// "0,500,800,A05000,…", because the hash is built with tier index 0.
					for (int i = 0; i < superAnnoArray.size(); i++) {
						// Calculate begintime for next superAnno
						SuperAnnotation sa = (SuperAnnotation) superAnnoArray
								.get(i);
						String bt = "" + sa.aa.beginTime;
						String et = "" + sa.aa.endTime;
						String nbt = "0";

						String sid = sa.aa.id;
						if (sid == null)
							sid = "none";
						String tid = ((AnnexTier) selectedTiers
								.get(sa.tierIdx)).name;
						String addit = makeAdditID(sa.aa, sd
								.getNodeID(), tid);

						if (i < superAnnoArray.size() - 1) {
							SuperAnnotation sa1 = (SuperAnnotation) superAnnoArray
									.get(i + 1);
							nbt = "" + sa1.aa.beginTime;
						}
						e.println("textTrans[" + i + "] = \"" + bt + "," + et
								+ "," + nbt + ","
								+ makeSelectionHash(tid, i, sa.aa, 0)
								+ "," + sid + "," + addit + "\";");
					}

					e.println("//-->");
					e.println("</script>");
				}
			}
			/*
			 * Timeline, Waveform and Combined representation
			 */
			else if (type.equals("timeline") || type.equals("waveform")
					|| type.equals("combined")) {

				String tlCmd = fd.getTlCmd();
				long tlStart = fd.getTlStart();
				long tlEnd = fd.getTlEnd();

				// "half" trims a quarter of the width from each side: 0–40000 has diff 10000 and
				// becomes 10000–30000.
				if (tlCmd.equals("half")) {
					long diff = tlEnd - tlStart;
					diff = diff / 4;
					tlStart += diff;
					tlEnd -= diff;
				} else if (tlCmd.equals("dbl")) {
					long diff = tlEnd - tlStart;
					diff = diff / 2;
					// Max 30 secs for waveform
					if (type.equals("waveform") && diff > 30000) {
						diff = 30000;
					}
					tlStart -= diff;
					if (tlStart < 0) {
						diff -= tlStart;
						tlStart = 0;
					}
					tlEnd += diff;
				} else if (tlCmd.equals("left")) {
					long diff = tlEnd - tlStart;
					diff = diff / 2;
					if (tlStart - diff < 0) {
						diff = tlStart;
					}
					tlStart -= diff;
					tlEnd -= diff;
				} else if (tlCmd.equals("right")) {
					long diff = tlEnd - tlStart;
					diff = diff / 2;
					tlStart += diff;
					tlEnd += diff;
				} else if (tlCmd.equals("begin")) {
					long diff = tlEnd - tlStart;
					tlStart = 0;
					tlEnd = diff;
				} else if (tlCmd.equals("end")) {
					long diff = tlEnd - tlStart;
					tlEnd = getTransEndTime(annexTranscription) + 1000l;
					tlStart = tlEnd - diff;
					if (tlStart < 0) {
						tlStart = 0;
					}
				} else if (tlCmd.equals("reset")) {
					tlStart = 0;
					tlEnd = getTransEndTime(annexTranscription) + 1000L;
					if (type.equals("waveform") && tlEnd > 60000) {
						tlEnd = 60000;
					}
				} else if (tlCmd.equals("1m")) {
					long diff = 30000;
					tlStart = fd.getTlGoto() - diff;
					if (tlStart < 0) {
						diff -= tlStart;
						tlStart = 0;
					}
					tlEnd = fd.getTlGoto() + diff;
				} else if (tlCmd.equals("10s")) {
					long diff = 5000;
					tlStart = fd.getTlGoto() - diff;
					if (tlStart < 0) {
						diff -= tlStart;
						tlStart = 0;
					}
					tlEnd = fd.getTlGoto() + diff;
				} else if (tlCmd.equals("goto")) {
					long diff = tlEnd - tlStart;
					long down = (diff * 2) / 10;
					long up = diff - down;

					// If tlGoto-down<0, set tlStart to 0
					tlStart = fd.getTlGoto() - down;
					if (tlStart < 0) {
						long shift = diff - tlStart;
						tlStart = 0;
					}
					tlEnd = fd.getTlGoto() + up;

					// selectedTiers vector empty?
					if (fd.selectedTiers.size() == 0) {
						ArrayList tvi = annexTranscription.getTiers();
						for (int i = 0; i < tvi.size(); i++) {
							AnnexTier at = (AnnexTier) tvi.get(i);
							fd.selectedTiers.add(at);
						}
					}
				} else if (tlCmd.equals("gotosel")) {
					logger.info("gotosel");
					boolean zoomFlag = true;
					if (request.getParameter("nozoom") != null)
						zoomFlag = false;
					logger.info("fd.getQtSelB(): " + fd.getQtSelB());
					logger.info("fd.getQtSelE(): " + fd.getQtSelE());

					long selDiff = fd.getQtSelE() - fd.getQtSelB();
					logger.info("Selection: " + selDiff);
					if (selDiff > 0) {
						long diff = selDiff / 4;
						logger.info("Adjust:" + diff);
						tlStart = fd.getQtSelB() - diff;
						if (tlStart < 0) {
							tlStart = 0;
						}
						tlEnd = fd.getQtSelE() + diff;

					}
					// selectedTiers vector empty?
					if (fd.selectedTiers.size() == 0) {
						ArrayList tvi = annexTranscription.getTiers();
						for (int i = 0; i < tvi.size(); i++) {
							AnnexTier at = (AnnexTier) tvi.get(i);
							fd.selectedTiers.add(at);
						}
					}
				} else if (tlCmd.equals("draw")) {
					AnnexTier at = Util.getTierImplByName(tier, annexTranscription);
					// Remove tier at if its not the only one in selectedTiers
					if (fd.selectedTiers.size() > 1) {
						fd.selectedTiers.remove(at);
					}
				} else if (tlCmd.equals("init")) {

					// selectedTiers vector empty?
					if (fd.selectedTiers.size() == 0) {
						ArrayList tvi = annexTranscription.getTiers();
						for (int i = 0; i < tvi.size(); i++) {
							AnnexTier at = (AnnexTier) tvi.get(i);
							fd.selectedTiers.add(at);
						}
					}

					String s1 = request.getParameter("time");
					if (s1 != null) {
						tlStart = new Integer(s1).intValue();
						fd.setTlStart(tlStart);
						logger.info("TIME=" + s1);
					}
				} else if (tlCmd.equals("move")) {
					s = request.getParameter("pos");
					int pos = 0;
					if (s != null) {
						pos = new Integer(s).intValue();
					}
					AnnexTier at = Util.getTierImplByName(tier, annexTranscription);
					int oIndex = fd.selectedTiers.indexOf(at);
					// if oIndex==-1, add at to selectedTiers...
					if (oIndex == -1) {
						fd.selectedTiers.add(at);
						oIndex = fd.selectedTiers.indexOf(at);
					}
					// check if old index is same as new index
					if (pos != oIndex && oIndex >= 0 && pos < fd.selectedTiers.size()) {
						Vector selected = fd.selectedTiers;
						Vector reordered = new Vector(20);
						int k = 0;
						for (int i = 0; i < selected.size(); i++) {
							AnnexTier at1 = (AnnexTier) selected.get(i);
							if (i != oIndex) {
								reordered.insertElementAt(at1, k);
								if (i == pos) {
									k++;
									reordered.insertElementAt(at, pos);
								}
								k++;
							}
						}
						// Copy elements of reordered to selected
						selected.clear();
						for (int i = 0; i < reordered.size(); i++) {
							AnnexTier at1 = (AnnexTier) reordered.get(i);
							selected.add(i, at1);
						}
					}
				}

				// Enforces a minimum width of 100 ms for every view and a maximum of 30000 ms for
				// waveform.
				if ((tlEnd - tlStart) < 100) {
					tlEnd = tlStart + 100;
				} else if (type.equals("waveform") && (tlEnd - tlStart) > 30000) {
					tlEnd = tlStart + 30000;
				}

				int tlWidth = fd.getTlWidth();
				int tlHeight = 0;

				logger.info("tlWidth=" + tlWidth + " tlCmd=" + tlCmd);
				logger.info("tlStart=" + tlStart + " tlEnd=" + tlEnd + "");
				logger.info("tlGoto=" + fd.getTlGoto());

				long t = System.currentTimeMillis();
				// The name holds the key and the current milliseconds, so each render gets a new
				// image URL.
				String pngFile = "grfx_" + key + "." + t + ".png";
				// Starts as the previously saved PNG; each image branch below replaces it with the
				// file it writes.
				File file = sd.getPNGFile();

				// Create and initialize AnnexHTMLTimeLineViewer
				AnnexHTMLTimeLineViewer timeLineViewer = null;
				// The signal viewer is cached in the session data, while the timeline viewer is
				// built fresh on every request.
				HTMLSignalViewer htmlsv = sd.getHtmlSV();

				long createImageTime = System.currentTimeMillis();

				if (type.equals("timeline")) {
					// 36 pixels per selected tier plus 22: three tiers give 130.
					tlHeight = fd.selectedTiers.size() * 36 + 22;

					if (timeLineViewer == null) {
						timeLineViewer = new AnnexHTMLTimeLineViewer(tlWidth,
								tlHeight);
					} else {
						timeLineViewer.setImageSize(tlWidth, tlHeight);
					}

					timeLineViewer.setTimeSpan(tlStart, tlEnd);
					timeLineViewer.draw();

				} else if (type.equals("waveform")) {
					tlHeight = 200;

					// Created once per session data with the audio file as media; later requests
					// only resize it.
					if (htmlsv == null) {
						htmlsv = new HTMLSignalViewer(tlWidth, tlHeight);
						String mediaUrl = sd.getAudioFile();
						if (mediaUrl != null) {
							htmlsv.setMedia(mediaUrl);
						}
						sd.setHtmlSV(htmlsv);
					} else {
						htmlsv.setImageSize(tlWidth, 200);
					}
					htmlsv.setTimeSpan(tlStart, tlEnd);
					htmlsv.draw();
				} else if (type.equals("combined")) {
					// The timeline tags are painted with a y offset of 80 and the signal time span
					// is set with 80 too. combined() then stacks the two images.
					int timeLineHeight = fd.selectedTiers.size() * 36 + 22;
					if (timeLineViewer == null) {
						timeLineViewer = new AnnexHTMLTimeLineViewer(tlWidth,
								timeLineHeight);
					} else {
						timeLineViewer.setImageSize(tlWidth, timeLineHeight);
					}
					int signalHeight = 100;
					if (htmlsv == null) {
						htmlsv = new HTMLSignalViewer(tlWidth, signalHeight);
						String mediaUrl = sd.getAudioFile();
						if (mediaUrl != null) {
							htmlsv.setMedia(mediaUrl);
						}
						sd.setHtmlSV(htmlsv);
					} else {
						htmlsv.setImageSize(tlWidth, signalHeight);
					}

					timeLineViewer.setTimeSpan(tlStart, tlEnd);
					timeLineViewer.draw();
					generateTimelinePNG(timeLineViewer, fd.selectedTiers, 80);

					htmlsv.setTimeSpan(tlStart, tlEnd, 80);
					htmlsv.draw();
					// Equals the height of the combined image when the signal image is 100 tall:
					// three tiers give 130 - 20 + 100 = 210.
					tlHeight = fd.selectedTiers.size() * 36 + 22 - 20 + 100;
					file = combined(timeLineViewer.getBufferedImage(), htmlsv
							.getBufferedImage(), webDir + pngFile);

				}

				long paintTime = System.currentTimeMillis();

				// Generate timeline image
				if (type.equals("timeline")) {
					// Generate PNG image for timeline
					generateTimelinePNG(timeLineViewer, fd.selectedTiers, 0);
					file = timeLineViewer.save(webDir + pngFile);
				}

				int grfxTop = 10;
				e.println("<div id=\"myCanvas\">");

				if (type.equals("timeline")) {
					// Output timeline
					e.println("<img style=\"margin-top:" + grfxTop + "px;\" src=\""
							+ pngFile + "\"" + timeLineViewer.getIM().ref() + ">");

					// Add an IMArea struct to catch mouse events
					IMArea upmv = new IMArea("rect");
					upmv.setHref("#");
					upmv.setOnmousedown("dragStart(event,this)");
					upmv.addCoordinate(0);
					upmv.addCoordinate(0);
					upmv.addCoordinate(tlWidth);
					upmv.addCoordinate(tlHeight);
					timeLineViewer.getIM().addArea(upmv);

					timeLineViewer.getIM().output(e);
				}
				// Output waveform
				else if (type.equals("waveform")) {
					// The waveform image carries st and et attributes with the window bounds,
					// since it has no image map.
					file = htmlsv.save(webDir + pngFile);

					// Write image tag
					e.println("<img onmousedown=\"dragStart(event,this)\" "
							+ "style=\"margin-top:" + grfxTop + "px;\" " + "st=\""
							+ tlStart + "\" " + "et=\"" + tlEnd + "\" "
							+ "src=\"" + pngFile + "\">");
				}

				// Combined image output
				else if (type.equals("combined")) {

					e.println("<img style=\"margin-top:" + grfxTop + "px;\" src=\""
							+ pngFile + "\"" + timeLineViewer.getIM().ref() + ">");

					// Add an IMArea struct to catch mouse events
					IMArea upmv = new IMArea("rect");
					upmv.setHref("#");
					upmv.setOnmousedown("dragStart(event,this)");
					upmv.addCoordinate(0);
					upmv.addCoordinate(0);
					upmv.addCoordinate(tlWidth);
					upmv.addCoordinate(tlHeight);
					timeLineViewer.getIM().addArea(upmv);

					timeLineViewer.getIM().output(e);
				}
				// The file written in this request is stored as the current PNG and also added to
				// the session's PNG list.
				sd.setPNGFile(file);
				sd.addPng(file);

				e.println("</div>");

				e.println("<div id=\"myCHCanvas\"></div>");

				// Initialize graphics functions
				e.println("<script type=\"text/javascript\">");
				e.println("<!--");
				e.println("var cc = new jsGraphics(\"myCHCanvas\");");
				e.println("var jg = new jsGraphics(\"myCanvas\");");
				e.println("var tlHeight = " + tlHeight + ";");
				e.println("var grfxTop = " + grfxTop + ";");
				e.println("var browser = \"" + sd.getUaType() + "\";");

				// The first branch is empty, so only timeline and combined views write the
				// timeline geometry and the per-area coordinates.
				if (!type.equals("timeline") && !type.equals("combined")) {
				} else {
					e.println("var msPerPixel = " + timeLineViewer.getMsPerPixel()
							+ ";");
					e.println("var nameWidth = " + timeLineViewer.getNameWidth()
							+ ";");
					e.println("var xOffset = " + timeLineViewer.getXOffset() + ";");
					e.println("var intervalBeginTime = "
							+ timeLineViewer.getIntervalBeginTime() + ";");
					e.println("var intervalEndTime = " + tlEnd + ";");
					e.println("var grfxType = \"" + type + "\";");
					e.println("var selectedTiers = " + fd.selectedTiers.size()
							+ ";");
					e.println("var maxSelectedTiers = "
							+ annexTranscription.getTiers().size() + ";");

					Vector selTiers = fd.selectedTiers;
					e.println("var displayedTiers = [];");
					for (int i = 0; i < selTiers.size(); i++) {
						String tierName = ((AnnexTier) selTiers.get(i)).name;
						e.println("displayedTiers[" + i + "] = \"" + jsString(tierName)
								+ "\";");
					}

					// Maps each area's hcode to its coordinate string, including the drag
					// rectangle added above.
					Vector areas = timeLineViewer.getIM().getAreas();
					e.println("var coords = {};");

					// Add data to tier coords hash
					for (int i = 0; i < areas.size(); i++) {
						e.print("coords[\"" + ((IMArea) areas.elementAt(i)).getHCode()
								+ "\"] = ");
						e.println("\"" + ((IMArea) areas.elementAt(i)).getCoordinates()
								+ "\";");
					}
				}

				// Waveform writes only the signal viewer's scale and offsets and the tier names.
				// It writes no intervalEndTime, tier counts or coordinates.
				if (type.equals("waveform")) {
					e.println("var msPerPixel = " + htmlsv.getMsPerPixel() + ";");
					e
							.println("var nameWidth = " + htmlsv.getNameWidth()
									+ ";");
					e.println("var xOffset = " + htmlsv.getXOffset() + ";");
					e.println("var intervalBeginTime = "
							+ htmlsv.getIntervalBeginTime() + ";");

					e.println("var grfxType = \"" + type + "\";");
					Vector selTiers = fd.selectedTiers;
					e.println("var displayedTiers = [];");
					for (int i = 0; i < selTiers.size(); i++) {
						String tierName = ((AnnexTier) selTiers.get(i)).name;
						e.println("displayedTiers[" + i + "] = \"" + jsString(tierName)
								+ "\";");
					}
				}

				// Close JavaScript brackets
				e.println("//-->");
				e.println("</script>");

				long endTime = System.currentTimeMillis();
				logger.info("Times: " + (paintTime - createImageTime) + " "
						+ (endTime - createImageTime));
				// Stores the computed bounds and command so the next request starts from them.
				fd.setTlStart(tlStart);
				fd.setTlEnd(tlEnd);
				fd.setTlCmd(tlCmd);
			}
			/*
			 * Text representation
			 */
			else if (type.equals("text")) {
				// Splits the width among tiers: tlWidth 1000 and 3 tiers give (1000 - 30 - 10) / 3
				// = 320, then 300 after subtracting 20. With no tiers the width is 1000 - 20 - 20
				// = 960. MDF always uses 480.
				int tiers = fd.getVisibleTiers();
				int width = fd.getTlWidth() - 20;
				// Multiple tiers?
				if (tiers > 0) {
					width = (fd.getTlWidth() - tiers * 10 - 10) / tiers;
				}
				width -= 20;
				if (frameName.equals("MDF")) {
					width = 480;
					if (tiers == 0 && fd.getVisibleTier(0) != "NONE") {
						tiers = 1;
					}
				}
				// Loop tiers
				for (int curTier = 0; curTier < tiers; curTier++) {
					e
							.println("<div style=\"width:"
									+ width
									+ "px;\" class=\"textFrame\" id=\"textFrame"
									+ curTier + "\">");
					AnnexTier at = Util.getTierImplByName(
							fd.getVisibleTier(curTier), annexTranscription);
					if (at != null) {
						ArrayList annos = at.annotations;
						for (int i = 0; i < annos.size(); i++) {

							// Replace < and > with html definitions
							AnnexAnnotation aa = (AnnexAnnotation) annos.get(i);
							// Annotation values are cast to String and HTML-encoded before they go
							// into span text.
							String text = (String) aa.value;
							text = Util.HTMLEncode(text);

							if (sd.getNodeID() == null) {
								sd.setNodeID("local");
							}
							// The query names the annotation by tier name and index within that
							// tier, for the edit box.
							String query = "key=" + URLEncoder.encode(key)
									+ "&nodeid=" + URLEncoder.encode(sd.getNodeID())
									+ "&tiername="
									+ URLEncoder.encode(fd.getVisibleTier(curTier))
									+ "&annotationidx=" + i;
							// MDF spans only select and highlight; they have no edit box or
							// webnote handlers.
							if (frameName.equals("MDF")) {
								e
										.println("<span select=\""
												+ makeSelectionID(
														fd.getVisibleTier(curTier),
														i, aa)
												+ "\" "
												+ "id=\""
												+ makeSelectionHash(
														fd.getVisibleTier(curTier),
														i, aa, curTier)
												+ "\" "
												+ " onmouseover=\"textTagMOver(this)\" "
												+ "onmouseout=\"textTagMOut(this)\" "
												+ "onclick=\"textTagClick(event,this);redrawTL();return false\" "
												+ "class=\"textTag\">" + text
												+ "</span>");
							} else {

								// Other frames add a context menu that opens the edit box with the
								// span's hash and query, and a click that creates a webnote from
								// addit.
								String sid = aa.id;
								if (sid == null)
									sid = "none";
								String addit = makeAdditID(aa, sd.getNodeID(),
										fd.getVisibleTier(curTier));
								e
										.println("<span select=\""
												+ makeSelectionID(
														fd.getVisibleTier(curTier),
														i, aa)
												+ "\" "
												+ "eid=\'"
												+ aa.id
												+ "\' "
												+ "id=\""
												+ makeSelectionHash(
														fd.getVisibleTier(curTier),
														i, aa, curTier)
												+ "\" "
												+ "oncontextmenu=\"createEditBox("
												+ "'frame'"
												+ ",'"
												+ makeSelectionHash(fd
														.getVisibleTier(curTier),
														i, aa, curTier) + "','"
												+ query
												+ "');return false;\" "
												+ "onmouseover=\"textTagMOver(this,'"
												+ aa.id
												+ "')\" "
												+ "onmouseout=\"textTagMOut(this)\" "
												+ "onclick=\"textTagClick(event,this);createWebnote(event,'"
												+ addit + "');return false\" "
												+ "class=\"textTag\">" + text
												+ "</span>");
							}
						}

						// Add some text transcription data for JS
						e.println("<script type=\"text/javascript\">");
						e.println("<!--");
						e.println("var grfxType = \"text\";");
						e.println("var nodeID = \"" + sd.getNodeID() + "\";");
						e.println("var wsidx = \"" + wsidx + "\";");
						e.println("var browser = \"" + sd.getUaType() + "\";");
						e.println("var textTransSize = " + annos.size() + ";");
						e.println("var textTrans = [];");

						// Uses the same "begin,end,nextBegin,hash,id,addit" format as the grid
						// view, with the hash built from the real tier index.
						for (int i = 0; i < annos.size(); i++) {
							// Calculate begintime for next aa
							AnnexAnnotation aa = (AnnexAnnotation) annos.get(i);
							String bt = "" + aa.beginTime;
							String et = "" + aa.endTime;
							String nbt = "0";

							String sid = aa.id;
							if (sid == null)
								sid = "none";
							String addit = makeAdditID(aa, sd.getNodeID(), fd
									.getVisibleTier(curTier));

							if (i < annos.size() - 1) {
								AnnexAnnotation aa1 = (AnnexAnnotation) annos
										.get(i + 1);
								nbt = "" + aa1.beginTime;
							}
							e.println("textTrans["
									+ i
									+ "] = \""
									+ bt
									+ ","
									+ et
									+ ","
									+ nbt
									+ ","
									+ makeSelectionHash(fd.getVisibleTier(curTier),
											i, aa, curTier) + "," + sid + ","
									+ addit + "\";");
						}

						e.println("//-->");
						e.println("</script>");
						e.println("</div>");
					}
				}
			}
			/*
			 * INIT functions
			 */
			else if (type.equals("init")) {
				logger.info("INIT");
				e.println("<script type=\"text/javascript\">");
				e.println("<!--");
				e.println("var grfxType = \"init\";");
				e.println("var browser = \"" + sd.getUaType() + "\";");
				// Close JavaScript brackets
				e.println("//-->");
				e.println("</script>");
				// Only the DF frame shows the loading notice.
				if (frameName.equals("DF")) {
					e.println("<br><br><span class=\"notice\">"
							+ "Please wait while the page is loading..."
							+ "</span>");
				}
			}
			/*
			 * Syntax tree
			 */
			else if (type.equals("syntaxtree")) {
				logger.info("SyntaxTree");
				e.println("<script type=\"text/javascript\">");
				e.println("<!--");
				e.println("var grfxType = \"syntaxtree\";");
				e.println("var browser = \"" + sd.getUaType() + "\";");
				// Close JavaScript brackets
				e.println("//-->");
				e.println("</script>");

				e.println("<!-- Syntax viewer -->");
				String tigerNodeID = sd.getTigerPn();
				String tigerSentenceID = sd.getTigerSi();
				// "#" becomes %23 so the node id is not read as a URL fragment.
				String tigerNodeIDEncoded = tigerNodeID.replace("#", "%23");
				// An empty sentenceid falls back to the stored sentence id; the result is stored
				// back for later requests.
				if (sentenceId.equals("")) {
					sentenceId = tigerSentenceID;
				}
				sd.setTigerSi(sentenceId);

				String url = AnnexUtil.getSyntaxViewerURL();
				// With no syntax viewer URL configured, no image is written.
				if (url != null) {
					e.println("<img src=\"" + url + "?nodeid=" + tigerNodeIDEncoded
							+ "&sentenceId=" + URLEncoder.encode(String.valueOf(sentenceId))
							+ "&type=png\" />");
				}
			}
			/*
			 * Empty/do nothing
			 */
			else if (type.equals("empty")) {
			}

			e.println("</body></html>");

		} finally {
			// Releases the lock taken before the try, on success and on every early return.
			sd.setLocked(false);
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		// GET is handled exactly like POST.
		doPost(req, resp);

	}

	private static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>'
					|| c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029) {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Takes the end time of the last annotation in list order instead of searching for the
	 * maximum. A null or empty list gives 0.
	 */
	public long getTierEndTime(AnnexTier at) {
		ArrayList a = at.annotations;
		if (a == null || a.isEmpty()) {
			return 0;
		}
		else {
			AnnexAnnotation aa = (AnnexAnnotation) a.get(a.size() - 1);
			return aa.endTime;
		}
	}

	/**
	 * Maximum of the tier end times; a transcription without tiers gives 0, so "reset" then shows
	 * 0–1000.
	 */
	public long getTransEndTime(AnnexTranscription at) {
		long endTime = 0;
		ArrayList al = at.getTiers();
		for (int i = 0; i < al.size(); i++) {
			long curTmax = getTierEndTime((AnnexTier) al.get(i));
			if (curTmax > endTime)
				endTime = curTmax;
		}
		return endTime;
	}

	/**
	 * Paints each non-null tier with the given vertical offset. The try surrounds the loop, so an
	 * exception is printed and the remaining tiers are skipped.
	 */
	public void generateTimelinePNG(AnnexHTMLTimeLineViewer thc, Vector tiers,
			int yOffset) {
		try {
			for (int i = 0; i < tiers.size(); i++) {
				AnnexTier at = (AnnexTier) tiers.get(i);
				if (at != null) {
					thc.paintTagOffset(at, yOffset);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "index,begin,end": index 3 with 1200–2500 gives "3,1200,2500".
	 */
	public String makeSelectionID(String tierName,
			int timeLineViewer, AnnexAnnotation annotation) {
		String bt = ""
				+ annotation.beginTime;
		String et = ""
				+ annotation.endTime;
		return timeLineViewer + "," + bt + "," + et;
	}

	/**
	 * Concatenates the tier name, with apostrophes and spaces turned into underscores, then begin,
	 * end and tierIndex, without separators. Tier "my tier" with 100–250 on index 1 gives
	 * "my_tier1002501".
	 */
	public String makeSelectionHash(String tierName, int aaIndex,
			AnnexAnnotation annotation, int tierIndex) {
		String bt = ""
				+ annotation.beginTime;
		String et = ""
				+ annotation.endTime;
		String tid = "";
		if (tierName != null) {
			tid = tierName.replaceAll("\'", "_").replaceAll(" ", "_");
		}
		return tid + bt + et + tierIndex;
	}

	/**
	 * Builds "nodeID_id&tier=name&time=begin&duration=length" and URL-encodes the whole string, so
	 * & and = become %26 and %3D and the id stays one token inside a quoted JS argument. Node
	 * "local", id a1, tier T and 1000–1500 give
	 * local_a1%26tier%3DT%26time%3D1000%26duration%3D500.
	 */
	public String makeAdditID(AnnexAnnotation aa,
			String nodeID, String tierName) {
		String str = aa.id + "&tier="
				+ tierName + "&time=" + aa.beginTime
				+ "&duration=" + (aa.endTime - aa.beginTime);
		str = URLEncoder.encode(nodeID + "_" + str);
		return str;
	}

	/**
	 * Wraps each tier's annotations in SuperAnnotations that carry the column index; a null tier
	 * gives an empty list. The lists are then merged one by one by begin time. selectedTiers must
	 * not be empty, because atv.get(0) is read unconditionally.
	 */
	public ArrayList generateArrayList(ArrayList selectedTiers) {

		// Create vector from ArrayList and add tierIndex
		// to Annotations

		ArrayList atv = new ArrayList();
		for (int j = 0; j < selectedTiers.size(); j++) {
			AnnexTier at0 = (AnnexTier) selectedTiers.get(j);
			if (at0 != null) {
				ArrayList a0 = at0.annotations;
				ArrayList sav = new ArrayList(a0.size());
				for (int k = 0; k < a0.size(); k++) {
					SuperAnnotation sa = new SuperAnnotation();
					sa.aa = (AnnexAnnotation) a0.get(k);
					sa.tierIdx = j;
					sav.add(k, sa);
				}
				atv.add(j, sav);
			} else {
				atv.add(j, new ArrayList(0));
			}
		}

		// Combine arrays
		ArrayList superAnnos = (ArrayList) atv.get(0);
		AnnoComp annoComp = new AnnoComp();
		// Each merge sorts both inputs and, on equal begin times, takes the accumulated list
		// first, so annotations that start together stay in column order.
		for (int j = 1; j < selectedTiers.size(); j++) {
			superAnnos = combine(superAnnos, (ArrayList) atv.get(j), annoComp,
					false);
		}
		return superAnnos;

	}

	/**
	 * Returns HTMLTable object which contains generated grid view of transcription information.
	 * 
	 * @param selectedTiers
	 *            ArrayList including selected tiers
	 * @param superAnnos
	 *            superAnnotations ArrayList
	 * @param showTimes
	 *            boolean time columns visibility value in grid view
	 * @param query
	 *            String html-query
	 * @param nodeID
	 *            String node id
	 */
	public HTMLTable generateSuperGrid(ArrayList selectedTiers,
			ArrayList superAnnos, boolean showTimes, String query,
			String nodeID) {
		HTMLTable table = null;
		HTMLRow row = null;

		// Time columns showing or not
		if (showTimes) {
			// With times shown, two extra columns follow the tier columns, at indexes n and n+1.
			table = new HTMLTable(selectedTiers.size() + 2);
		} else {
			table = new HTMLTable(selectedTiers.size());
		}

		table.setTableClass("tier");
		for (int i = 0; i < selectedTiers.size(); i++) {
			table.setColumnClass(i, "cellText");
		}

		// Time columns
		if (showTimes) {
			table.setColumnClass(selectedTiers.size(), "cellTime");
			table.setColumnClass((selectedTiers.size() + 1), "cellTime");
		}

		// Old bt
		int obt = 0;
		int cIdx = selectedTiers.size();
		boolean newrow = true;
		// A new row starts only when the next annotation's begin time differs from the current
		// one. Tier 0 and tier 1 both at 0, then tier 0 at 500, give two rows: the first with both
		// cells, the second with one.
		for (int i = 0; i < superAnnos.size(); i++) {
			SuperAnnotation sa = (SuperAnnotation) superAnnos.get(i);
			if (newrow) {
				row = table.newRow();
			}

			// Replace < and > with html definitions
			String text = (String) sa.aa.value;
			text = Util.HTMLEncode(text);
			row.setElementAt(sa.tierIdx, text);
			String tid = ((AnnexTier) selectedTiers.get(sa.tierIdx)).name;

			String query2 = query + "&tiername=" + URLEncoder.encode(tid)
					+ "&annotationidx=" + ((AnnexTier) selectedTiers.get(sa.tierIdx)).annotations.indexOf(sa.aa);

			row.addAttributeAt(sa.tierIdx, "oncontextmenu=\"createEditBox('frame','"
					+ makeSelectionHash(tid, i, sa.aa, sa.tierIdx)
					+ ",0" + "','" + query2 + "');return false;\"");

			row.addAttributeAt(sa.tierIdx, "select=\""
					+ makeSelectionID(tid, i, sa.aa) + "\"");
			row.addAttributeAt(sa.tierIdx, "id=\""
					+ makeSelectionHash(tid, i, sa.aa,
							(int) sa.tierIdx) + ",0" + "\"");

			String sid = sa.aa.id;
			if (sid == null)
				sid = "none";
			row.addAttributeAt(sa.tierIdx, "eid=\"" + sid + "\"");

			String addit = makeAdditID(sa.aa, nodeID, tid);

			row.addAttributeAt(sa.tierIdx, "onclick=\"gridTagClick(event,this);"
					+ "createWebnote(event,'" + addit + "');" + "return false;\"");

			// Pointer cursor
			row.addAttributeAt(sa.tierIdx, "style=\"cursor:pointer;\"");

			if (showTimes) {
				row
						.setElementAt(
								cIdx,
								TimeFormatter
										.toString(sa.aa.beginTime));
				row.setElementAt(cIdx + 1, TimeFormatter
						.toString(sa.aa.endTime));
			}

			if (i < superAnnos.size() - 1) {
				SuperAnnotation sa1 = (SuperAnnotation) superAnnos.get(i + 1);
				// Decides whether the next annotation continues this row by comparing exact begin
				// times.
				if (sa.aa.beginTime == sa1.aa.beginTime) {
					newrow = false;
				} else {
					newrow = true;
				}
			}
		}
		return table;
	}

	/**
	 * Orders SuperAnnotations by begin time only. Equal begin times compare as 0, so the stable
	 * sort and the merge keep their existing order.
	 */
	public class AnnoComp implements java.util.Comparator {
		public int compare(Object a, Object b) {
			if (((SuperAnnotation) a).aa.beginTime < ((SuperAnnotation) b).aa.beginTime) {
				return -1;
			} else if (((SuperAnnotation) a).aa.beginTime == ((SuperAnnotation) b).aa.beginTime) {
				return 0;
			}
			return 1;
		}
	}

	/**
	 * Pairs an annotation with the index of its column in the selected tier list passed to
	 * generateArrayList.
	 */
	public class SuperAnnotation {
		public AnnexAnnotation aa;

		public int tierIdx;
	}

	/**
	 * Merges two lists that are ordered by c, taking from x on ties. When usex is false, both
	 * inputs are first sorted in place, which changes the caller's lists. x begins [0,500] and y
	 * begins [0,300] give x0, y0, y300, x500.
	 */
	public static ArrayList combine(ArrayList x, ArrayList y, Comparator c,
			boolean usex) {
		if (!usex) {
			Collections.sort(x, c);
			Collections.sort(y, c);
		}
		int xs = x.size();
		int ys = y.size();
		ArrayList a = new ArrayList(xs + ys);
		int i = 0, j = 0;
		while (i < xs && j < ys) {
			Object xo = x.get(i);
			Object yo = y.get(j);
			if (c.compare(xo, yo) <= 0) {
				a.add(xo);
				i++;
			} else {
				a.add(yo);
				j++;
			}
		}
		for (int k = i; k < xs; k++) {
			a.add(x.get(k));
		}
		for (int k = j; k < ys; k++) {
			a.add(y.get(k));
		}
		return a;
	}

	/**
	 * Builds one PNG with the signal image above the timeline image. The canvas is as wide as the
	 * timeline and tl + tc - 20 tall. The timeline is drawn first at y = tc - 20 and the signal at
	 * x 80, y 0, so the signal covers the timeline's top 20 rows from x 80 on. A 130-pixel
	 * timeline and a 100-pixel signal give a 210-pixel image; a write failure returns null.
	 */
	public File combined(BufferedImage tl, BufferedImage tc, String name) {
		Color bckg = new Color(230, 230, 230);
		int tcHeightCrop = 20;
		int namewidth = 40 * 2;

		int tlwidth = tl.getWidth();
		int tlheight = tl.getHeight();
		int tcwidth = tc.getWidth();
		int tcheight = tc.getHeight();

		int width = tlwidth;
		int height = tlheight + tcheight - tcHeightCrop;

		BufferedImage i = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);

		Graphics2D g = i.createGraphics();
		g.setColor(bckg);
		g.fillRect(0, 0, width, height);
		g.drawImage(tl, null, 0, tcheight - tcHeightCrop);
		g.drawImage(tc, null, namewidth, 0);

		try {
			File file = new File(name);
			ImageIO.write(i, "png", file);
			return file;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
