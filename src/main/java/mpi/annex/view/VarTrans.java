/*
 * Servlet that stores a client's view changes for one frame of a transcription and writes no page
 * body. It finds the SessionData by the "key" parameter in the session's "sessions" map, gets or
 * creates the FrameData for the "frame" parameter, and then, holding the session lock, copies each
 * supplied selection, size, annotation and tier parameter into that frame. The lock is released in
 * finally, so a bad number in a parameter still unlocks the session.
 */
package mpi.annex.view;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexAnnotation;
import mpi.annex.data.AnnexTier;
import mpi.annex.data.AnnexTranscription;

import org.apache.log4j.Logger;

/**
 * Sets the variable parameters (that can be changed through user intervention)
 * of a frame displaying a transcription.
 * This servlet does not generate HTML itself!
 */
public class VarTrans extends HttpServlet {

	private String webDir;
	private SessionData sd = null;
	private static Logger logger = Logger.getLogger("ANNEX.VarTrans");

	public void init() {
		// Path of the web application root with a trailing slash.
		webDir = getServletContext().getRealPath("/") + "/";
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) 
			throws IOException, ServletException {
		
		logger.info("VarTrans started.");
		// false avoids creating a session; without an existing one there is no session data to
		// update.
		HttpSession session = req.getSession(false);
		String id;
		if (session == null) {
				resp.sendRedirect("invalid.html");
				return;
		} else {
			id = session.getId();
		}
		
		// Get the session data for the user and his search.
		String key = req.getParameter("key"); // Uniqueness of sessien and search
		HashMap hm = (HashMap)session.getAttribute("sessions");
		SessionData sd = hm == null ? null : (SessionData)hm.get(key);
		if(sd==null || sd.isInvalid()) {
			resp.sendRedirect("invalid.html");
			return;
		}

		// When no frame is named, the default frame "DF" is used; its FrameData is created and
		// stored on first use.
		String frame = req.getParameter("frame");
		if(frame!=null) {
			logger.info("Frame="+frame);
		} else frame="DF";
		
		FrameData fd = sd.getFrame(frame);
		if(fd==null) {
			fd = new FrameData(frame);
			sd.setFrame(frame, fd);
		}
		
		// Prevent other threads to modify this session.
		int timeout=10; // 1 sec, then it says so
		// Polls every 100 ms until tryLock succeeds; after ten failed tries, about one second, it
		// logs once that it is still waiting, but it keeps waiting.
		while(!sd.tryLock()) {
			logger.info(" Waiting for lock.");
			timeout--;
			if(timeout==0) {
				logger.info(" Still waiting for lock.");
			}
			try{
				Thread.sleep(100); // Give this servlet some time ;-)
			} catch(Exception e){
			}
		}
		logger.info(" Lock acquired.");
		try {
		
			String tlSelH = req.getParameter("tlSelH");
			if(tlSelH!=null) fd.setTlSelH(tlSelH);
		
			String tlSelB = req.getParameter("tlSelB");
			if(tlSelB!=null) fd.setTlSelB(tlSelB);
		
			String tlSelE = req.getParameter("tlSelE");
			if(tlSelE!=null) fd.setTlSelE(tlSelE);
		
			String qtSelB = req.getParameter("qtSelB");
			// new Long and new Integer throw NumberFormatException on non-numeric text, which
			// leaves this method after the finally block unlocks.
			if(qtSelB!=null) fd.setQtSelB(new Long(qtSelB));
	
			String qtSelE = req.getParameter("qtSelE");
			if(qtSelE!=null) fd.setQtSelE(new Long(qtSelE));
	
			String tlWidth = req.getParameter("tlWidth");
			if(tlWidth!=null) fd.setTlWidth(new Integer(tlWidth));
		
			String tlHeight = req.getParameter("tlHeight");
			if(tlHeight!=null) fd.setTlHeight(new Integer(tlHeight));
		
			String annoId = req.getParameter("annoid");
			if(annoId!=null) fd.setAnnoid(annoId);
					
			AnnexTranscription annexTranscription = sd.getAnnexTranscription();
			if(annexTranscription!=null) {
			
				// tieridx defaults to slot 0, and the tier name defaults to what slot 0 already
				// shows.
				String tieridx = "0";
				String tieridxp = req.getParameter("tieridx");
				if(tieridxp!=null) tieridx = tieridxp;
				int ti = new Integer(tieridx);
			
				String tiername = req.getParameter("tier");
				if(tiername==null) {
					tiername = fd.getVisibleTier(0);
					if(tiername==null) logger.error("No tiername!");
				}
			
				fd.setVisibleTier(ti, tiername);
		
				Util.getTierImplByName(tiername, annexTranscription);
			
				// Count the visible tiers.
				int tiers = 0;
				// Counts the slots whose tier is not "NONE" across all getMaxVisibleTiers slots,
				// e.g. slots A, NONE, B give 2.
				for(int i=0;i<fd.getMaxVisibleTiers();i++) {
					if(!(fd.getVisibleTier(i).equals("NONE"))) tiers++;
				}
				fd.setVisibleTiers(tiers);		
			
				// Select the time span of the annotation with the given id.
				String targetAnnoId = req.getParameter("annoid");
				// Scans every tier's annotations for the id; each match overwrites the timeline
				// selection with its begin and end times, so the last match wins.
				if(targetAnnoId!=null) {
					ArrayList ts = annexTranscription.getTiers();
					for(int i=0;i<ts.size();i++) {
						AnnexTier t = (AnnexTier)ts.get(i);
						if(t==null) continue;
						ArrayList annos = t.annotations;
						if(annos==null) continue;
						for(int j=0;j<annos.size();j++) {
							AnnexAnnotation a = (AnnexAnnotation)annos.get(j);
							if(a==null) continue;
							if(a.id==null) continue;
							if(a.id.equals(targetAnnoId)) {
								logger.info("Found annoid: "+t.name+"/"+targetAnnoId);
								logger.info("bt="+a.beginTime);
								fd.setTlSelB(a.beginTime+"");
								fd.setTlSelE(a.endTime+"");
							} 
						}
					}
				}
			
			}
		
		} finally {
			// Release the lock.
			sd.setLocked(false);
		}
		logger.info("VarTrans finished.");
		
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		doPost(req, resp);
	}

	
}
