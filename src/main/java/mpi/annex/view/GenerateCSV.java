/*
 * Serves the annotations of the first visible tier of a frame as comma-separated text. The
 * request's key parameter selects a SessionData from the session's "sessions" map, and the frame
 * parameter (default "DF") selects that session's FrameData. Tier 0 of the frame is looked up by
 * name in the session's transcription, and one line is written per annotation. A missing session
 * or session data redirects to invalid.html, while a missing transcription, tier or annotation
 * list ends the request with nothing written.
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
import mpi.eudico.client.util.TimeFormatter;

import org.apache.log4j.Logger;

/**
 * Creates a CSV file of the first visible tier of a frame.
 *
 */
public class GenerateCSV extends HttpServlet {
	/** The full path in the file system of the ANNEX resources */
	private String webDir;
	private SessionData sd = null;
	private char sepChar = ',';
	private char quote = '\"';

	private static Logger logger = Logger.getLogger("ANNEX.GenerateCSV");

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
			resp.sendRedirect("invalid.html");
			return;
		} else {
			userSessID = session.getId();
		}

		// Retrieve session info
		HashMap m = (HashMap) (session.getAttribute("sessions"));
		String key = req.getParameter("key");
		// No "sessions" attribute and an unknown key both give null here, so both lead to the
		// redirect below.
		SessionData sd = m == null ? null : (SessionData) m.get(key);


		if (sd == null || sd.isInvalid()) {
			resp.sendRedirect("invalid.html");
			return;
		}

		String type = req.getParameter("type");	// XLS, CSV

		// Set default values for all parameters
		if (type == null) {
			type = "CSV";
		}

		String frame = "DF";

		String param = req.getParameter("frame");

		if (param != null) {
			logger.info("Frame=" + param);
			frame = param;
		}
		FrameData frameData = sd.getFrame(frame);

		// The new frame is stored in the session data, so later requests for the same key and
		// frame reuse it; its tier 0 starts as "NONE".
		if (frameData == null) {
			frameData = new FrameData(frame);
			sd.setFrame(frame, frameData);
		}

		String tierName = frameData.getVisibleTier(0);

		if (tierName == "") {
			return;
		}

		AnnexTranscription transcription = sd.getAnnexTranscription();

		if (transcription == null) {
			return;
		}

		AnnexTier tier = Util.getTierImplByName(tierName, transcription);

		if (tier == null) {
			return;
		}

		ServletOutputStream out = resp.getOutputStream();

		// Only the value "CSV" writes a body; the default above makes this the case when type is
		// absent.
		if ("CSV".equals(type)) {
			resp.setContentType("text/csv; charset=UTF-8");

			resp.setHeader("Content-Disposition", "filename=" + tierName + ".txt");

			ArrayList aas = tier.annotations;

			if ( aas == null) {
				return;
			}

			AnnexAnnotation a;
			String s;
			String bt;
			String et;

			for (int i = 0; i < aas.size(); i++) {
				a = (AnnexAnnotation) aas.get(i);

				// Doubling quotes keeps the value one quoted field, e.g. say "hi" becomes "say
				// ""hi""".
				s = ((String) a.value).replaceAll("\"", "\"\"");
				bt = TimeFormatter.toString(a.beginTime);
				et = TimeFormatter.toString(a.endTime);

				// Each line holds five fields: quoted value, formatted begin, formatted end, then
				// raw begin and end in ms, e.g. "x",<begin>,<end>,1500,2300.
				out.write((quote + s + quote + sepChar + bt + sepChar + et + sepChar).getBytes("UTF-8"));
				out.write(("" + a.beginTime + sepChar).getBytes("UTF-8"));
				out.write(("" + a.endTime + "\n").getBytes("UTF-8"));
			}
		}
	}

	/**
	 * GET requests take the same path as POST.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
		doPost(request, response);
	}
}
