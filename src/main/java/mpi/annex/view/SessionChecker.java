package mpi.annex.view;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import mpi.corpusstructure.StreamingPreparation;

import org.apache.log4j.Logger;

/**
 * Looks at session creation and destruction events. On creation it attaches a
 * hashmap of session data to the session; on destruction it deletes the
 * streaming links and PNG files belonging to that session data.
 *
 */
public class SessionChecker implements HttpSessionListener {

    private String webDir;
    private static AtomicInteger activeSessions = new AtomicInteger();
    private static Logger logger = Logger.getLogger("ANNEX.SessionChecker");

    public SessionChecker() {
        System.out.println("SessionChecker();");
    }

    /**
     * Creates new session hashmap
     *
     * @param se the session event
     */
    public void sessionCreated(HttpSessionEvent se) {
        logger.info("sessionCreated called.");
        HttpSession session = se.getSession();

        HashMap sessions = new HashMap();
        session.setAttribute("sessions", sessions);
        String sdid = session.getId(); // session ID
        logger.info("sessionCreated: " + sdid);
        logger.info("Session #" + activeSessions.incrementAndGet());
    }

    /**
     * Delete files here
     *
     * @param se the session event
     */
    public void sessionDestroyed(HttpSessionEvent se) {
        HttpSession session = se.getSession();
        if (session == null) {
            logger.error("Session was null.");
        } else {
            String session_id = session.getId();
            // the session data of the destroyed session, not of the last created one
            HashMap sessions = (HashMap) session.getAttribute("sessions");
            if (sessions == null) {
                sessions = new HashMap();
            }
            Iterator sIter = sessions.keySet().iterator();
            while (sIter.hasNext()) {
                Object deleted_sd = sIter.next();
                logger.info("Deleting session: " + deleted_sd);
                SessionData sd = (SessionData) sessions.get(deleted_sd);
                StreamingPreparation sp = sd.getSP();
                if (sp != null) {
                    String linkRenewalID = sd.getStreamingLinkID();
                    if (linkRenewalID != null) {
                        if (sp != null) {
                            logger.info("Deleting streamingLink: " + linkRenewalID);
                            StreamingPreparation.deleteStreamingLink(linkRenewalID);
                        }
                    }
                }

                ArrayList pngFiles = sd.getPngs();

                for (Iterator iter = pngFiles.iterator(); iter.hasNext();) {
                    File item = (File) iter.next();
                    logger.info("Delete " + item.getAbsolutePath());
                    item.delete();
                }

                sd.invalidate();

                File file = (File) session.getAttribute("timelinePNG");
                if (file != null && file.exists()) {
                    file.delete();
                }

            }
            session.removeAttribute("sessions");

            logger.info("Session " + session_id + " destroyed.");
            activeSessions.decrementAndGet();
        }
    }
}
