/*
 * Renders a time line of selected tiers of a transcription as a PNG file under the web root.
 * doPost checks the session and its SessionData, reads the size, time span, selection and tier
 * names from request parameters, and passes them with the session transcription to makePNG.
 * makePNG sizes an AnnexHTMLTimeLineViewer from the tier count, draws the span, optionally paints
 * a selection, paints each tier and saves the image. A second makePNG loads the transcription from
 * an EAF file first.
 */
package mpi.annex.view;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexTier;
import mpi.annex.data.AnnexTranscription;

import org.apache.log4j.Logger;

/**
 * Creates a time line snapshot image in PNG format.
 *
 */
public class GenerateTL extends HttpServlet {
	/** The full path in the file system of the ANNEX resources */
	private String webDir;

	private static Logger logger = Logger.getLogger("ANNEX.GenerateTL");

	public void init() {
		// Determine path to download directory and write into String for later use
		webDir = getServletContext().getRealPath("/") + "/";
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws IOException, ServletException {
		// get the session, if any
		HttpSession session = req.getSession(false);
		String userSessID;

		// check that there is a session and it is valid.
		if (session == null) {
			resp.sendRedirect("login.jsp");
			return;
		} else {
			userSessID = session.getId();
		}

		// Retrieve session info
		HashMap sessions = (HashMap) session.getAttribute("sessions");
		// No "sessions" attribute and an unknown key both end in the invalid.html redirect.
		SessionData sd = sessions == null ? null : (SessionData) sessions.get(req.getParameter("key"));

		if (sd == null || sd.isInvalid()) {
			resp.sendRedirect("invalid.html");
			return;
		}

		// Create a time line snapshot in PNG format.

		if (sd.getAnnexTranscription() == null) {
			resp.sendRedirect("invalid.html");
			return;
		}

		logger.info("GenerateTL started.");

		String p_width = req.getParameter("width");
		String p_visibleTiers = req.getParameter("tiers");
		String p_file = req.getParameter("file");
		String p_begin = req.getParameter("begin");
		String p_end = req.getParameter("end");
		String p_sbegin = req.getParameter("sbegin");
		String p_send = req.getParameter("send");

		if (p_width == null) {
			p_width = "200";
		}

		if (p_visibleTiers == null) {
			p_visibleTiers = "0";
		}

		if (p_file == null) {
			p_file = "latest.png";
		}

		// write nothing but a PNG image of the web directory itself
		if (p_file.contains("..") || !p_file.matches("[\\w.-]+\\.png")) {
			resp.sendRedirect("invalid.html");
			return;
		}

		if (p_begin == null) {
			p_begin = "0";
		}

		if (p_end == null) {
			p_end = "10000";
		}

		if (p_sbegin == null) {
			p_sbegin = "0";
		}

		if (p_send == null) {
			p_send = "0";
		}

		// Non-numeric values make these constructors throw NumberFormatException out of doPost.
		int visibleTiers = new Integer(p_visibleTiers).intValue();
		int width = new Integer(p_width).intValue();
		long begin = new Long(p_begin).longValue();
		long end = new Long(p_end).longValue();
		long sbegin = new Long(p_sbegin).longValue();
		long send = new Long(p_send).longValue();

		// Load all tier names into Vector.
		Vector tiers = new Vector(10);

		// Tier names come from parameters tier0 to tier(n-1); an absent one is stored as null.
		for (int i = 0; i < visibleTiers; i++) {
			String t = req.getParameter("tier" + i);

			tiers.add(i, t);
		}

		// The image is written to a file; the response itself gets no body.
		makePNG(width, begin, end, sbegin, send, tiers, sd.getAnnexTranscription(), webDir + p_file);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
		doPost(request, response);
	}

	/**
	 * A null tier list means every tier of the transcription, in its order; doPost always passes a
	 * list.
	 */
	static public void makePNG(int width, long begin, long end, long sbegin, long send, Vector tiers, AnnexTranscription panexTranscription, String fn) {
		if (tiers == null) {
			// Use all tiers.
			tiers = new Vector();
			for (Object tier : panexTranscription.getTiers()) {
				tiers.add(((AnnexTier) tier).name);
			}
		}

		logger.info(width + "/" + tiers.size() + "/" + begin + "/" + end + "/" + sbegin + "/" + send + "/" + tiers.toString());

		// Each tier takes 36 pixels plus 22 for the ruler area, e.g. 3 tiers give 130.
		int Theight = (tiers.size() * 36) + 22;

		AnnexHTMLTimeLineViewer tlViewer = new AnnexHTMLTimeLineViewer(width, Theight);

		tlViewer.setTimeSpan(begin, end);

		tlViewer.draw();

		// Both ends must be non-zero, so the default of 0 means no selection is painted.
		if ((sbegin != 0) && (send != 0)) {
			tlViewer.paintSelection(sbegin, send);
		}

		for (int i = 0; i < tiers.size(); i++) {
			tlViewer.paintTag(Util.getTierImplByName((String) tiers.elementAt(i), panexTranscription));
		}

		logger.info(fn);
		tlViewer.save(fn);
	}

	/**
	 * Returns without writing an image when the file yields no transcription or one with no tiers.
	 * Exceptions from drawing are caught here too and logged as a read or parse error.
	 */
	static public void makePNG(int width, long begin, long end, long sbegin, long send, Vector tiers, String efn, String fn) {
		AnnexTranscription panexTranscription = Util.loadEAFFile(efn);

		try {
			if ((panexTranscription == null) || (panexTranscription.getTiers().size() == 0)) {
				return;
			}

			makePNG(width, begin, end, sbegin, send, tiers, panexTranscription, fn);
		} catch (Exception e) {
			logger.error("Could not read/parse EAF(" + efn + ") file.", e);
		}
	}

}
