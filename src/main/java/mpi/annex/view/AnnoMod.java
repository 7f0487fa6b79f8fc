/*
 * Replaces the text of one annotation in the transcription held by a user's SessionData. A request
 * must carry an existing HTTP session whose "sessions" map holds a valid SessionData under the
 * "key" parameter; otherwise it is redirected to invalid.html. The servlet then gets or creates
 * the FrameData for the requested frame and waits for the SessionData lock. Holding the lock, it
 * reads the tier name, the annotation index and the new value, finds the tier by name and sets
 * that annotation's value. The lock is released in a finally block whatever happens, and GET is
 * handled exactly like POST.
 */
package mpi.annex.view;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexAnnotation;
import mpi.annex.data.AnnexTranscription;

import org.apache.log4j.Logger;

// Form handling class of AnnoEx (called by submit)
// Junk modification modus.

public class AnnoMod extends HttpServlet {
    // Webapp dir.
    private String webDir;
    // Variables.
    private SessionData sd = null;
    // logger
    private static Logger logger = Logger.getLogger("ANNEX.AnnoMod");

    // Set webdir.
    public void init() {
        // Resolves the webapp's root directory on disk once, at servlet start; the trailing slash
        // lets file names be appended directly.
        webDir = getServletContext().getRealPath("/") + "/";
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response)
            throws IOException, ServletException {
        logger.info("AnnoMod started.");

        // Invalids:
        HttpSession session = request.getSession(false);
        // getSession(false) returns null instead of creating a session, so only requests that
        // belong to an existing session get past this point.
        if (session == null) {
            response.sendRedirect("invalid.html");
            return;
        }
        String s, curtier, newAnno;
        String id = session.getId();
        String key = request.getParameter("key");
        // One HTTP session can hold several SessionData objects, keyed by the "key" parameter; a
        // missing map, an unknown key or an invalidated SessionData all end in the same redirect.
        HashMap al = (HashMap) session.getAttribute("sessions");
        SessionData sd = al == null ? null : (SessionData) al.get(key);
        // Invalid?
        if (sd == null || sd.isInvalid()) {
            response.sendRedirect("invalid.html");
            return;
        }
        // Determine frame.
        s = request.getParameter("frame");
        if (s != null) {
            logger.info("Frame=" + s);
        } else {
            // Requests without a frame parameter use the default frame "DF".
            s = "DF";
        }
        FrameData fd = sd.getFrame(s);
        // The first request for a frame creates and registers its FrameData, so the tier fallback
        // below always has a FrameData to ask.
        if (fd == null) {
            fd = new FrameData(s);
            sd.setFrame(s, fd);
        }
        // Lock - hold on.
        int c = 10;
        // Busy-waits in 100 ms steps until tryLock succeeds; the counter only affects logging, and
        // one extra message is logged after the tenth failed try.
        while (!sd.tryLock()) {
            logger.info(" Waiting for lock.");
            c--;
            if (c == 0) {
                logger.info(" Still waiting for lock.");
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        // All work done under the lock sits inside this try, so the finally block releases the
        // lock even when parsing or lookup throws.
        try {
            // Timeline resize.
            String tlSelH = request.getParameter("tlSelH");
            if (tlSelH != null) {
            }
            // Please note that there may be no transcription (for example if all tiers are invisible).
            AnnexTranscription annexTr = sd.getAnnexTranscription();
            // With no transcription nothing is changed, but the lock is still released.
            if (annexTr != null) {
                // Needed for junk modification: which tier?
                s = request.getParameter("tieridx");
                int tierIdx = 0;
                if (s == null) {
                    s = "0";
                }
                // A non-numeric value makes Integer.valueOf throw NumberFormatException, which
                // propagates after the finally block unlocks; tierIdx is only logged.
                tierIdx = Integer.valueOf(s).intValue();
                logger.info("tieridx = " + tierIdx);
                // Needed for junk modification: which tier?
                curtier = request.getParameter("tiername");
                if (curtier == null) {
                    // Without a tiername parameter, the frame's first visible tier is used.
                    curtier = fd.getVisibleTier(0);
                    if (curtier == null) {
                        logger.error("No tiername!");
                    }
                }
                logger.info("tiername = " + curtier);
                // Needed for junk modification: which annotation index?
                s = request.getParameter("annotationidx");
                int aidx = 0;
                if (s == null) {
                    s = "0";
                }
                aidx = Integer.valueOf(s).intValue();
                logger.info("annotationidx = " + aidx);
                // Needed for junk modification: which annotationvalue?
                newAnno = request.getParameter("newanno");
                if (newAnno == null) {
                    logger.error("No new anno!");
                }
                logger.info("new_anno = " + newAnno);
                // Locate the tier, locate the annotation.
                java.util.List annotations = Util.getTierImplByName(curtier, annexTr).annotations;
                // Bounds check: with 5 annotations, indices 0 to 4 are changed, while -1 or 5 is
                // only logged and ignored.
                if (aidx >= 0 && aidx < annotations.size()) {
                    AnnexAnnotation aa = (AnnexAnnotation) annotations.get(aidx);
                    // The annotation is changed in place inside the session's transcription; a
                    // missing newanno parameter stores null here.
                    aa.value = newAnno;
                } else {
                    logger.error("Annotation index out of range: " + aidx);
                }

            }
        } finally {
            // Unlock - free to go
            sd.setLocked(false);
        }
        logger.info("AnnoMod finished.");
    }

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
            throws IOException, ServletException {
        doPost(request, response);
    }
}
