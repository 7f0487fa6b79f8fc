/*
 * Resolves the media for one user session's transcription, records where the viewer should get it,
 * then forwards the request to the servlet named ShowTier. init copies database, anonymizer and
 * streaming settings from AnnexUtil once. doPost looks up the SessionData chosen by the key
 * request parameter and resolves the master media name to a corpus ID, retrying with .mp4 and .wav
 * variants. It stores a local path or a streaming link and a media type in that SessionData, then
 * resolves a separate audio file. GET requests take the same path, and a SessionData without a
 * transcription gets a redirect.
 */
package mpi.annex.view;

import java.io.File;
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

import mpi.annex.data.AnnexMediaDescriptor;
import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;
import mpi.corpusstructure.CorpusStructureDB;
import mpi.corpusstructure.StreamingPreparation;
import mpi.util.MimeType;

import org.apache.log4j.Logger;

/**
 * The purpose of this servlet is to either get the streams or to construct
 * the appropriate local file paths for audio/video.
 *
 */
public class MediaLoader extends HttpServlet {

    /**
     * Real path of the web application root with a separator appended, set once in init.
     */
    private String webDir;
    private SessionData sd;
    private static Logger logger = Logger.getLogger("ANNEX.MediaLoader");
    private String dbname;
    private String user;
    private String passwd;
    /**
     * Anonymizer host and port, passed to each StreamingPreparation created in doPost.
     */
    private String anonymizerHost;
    private int anonymizerPort;
    /**
     * Prefix for streaming links; the link type for a media ID is appended to it.
     */
    private String streamingURL;
    /**
     * MIME type that marks a media file as audio: it switches the media type to audio and selects
     * the fallback audio file.
     */
    private String audioType = "audio/x-wav";

    // Whether media is played from local file paths.
    private String playLocalMedia = "no";

    @Override
    public void init() {
        webDir = this.getServletContext().getRealPath("/") + "/";

        dbname = AnnexUtil.corpusDbURL;
        user = AnnexUtil.corpusDbUser;
        passwd = AnnexUtil.corpusDbPassword;

        anonymizerHost = AnnexUtil.anonymizerHost;
        logger.info("anonymizerHost = "+anonymizerHost);
        // new Integer(String) parses the configured port text; a non-numeric value throws
        // NumberFormatException and init fails.
        anonymizerPort = new Integer(AnnexUtil.anonymizerPort).intValue();
        logger.info("anonymizerPort = "+anonymizerPort);

        streamingURL = AnnexUtil.streamingURL;
        logger.info("streamingURL = "+streamingURL);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String linkType;
        // getSession(false) does not create a session, so a request without one goes to the login
        // page instead of getting an empty session.
        HttpSession session = request.getSession(false);
        if (session == null) {
            response.sendRedirect("login.jsp");
            return;
        }
        String sdid = session.getId(); // session ID
        String idKey = request.getParameter("key");
        // The session holds a map of SessionData keyed by the key parameter, attached by
        // SessionChecker when the session is created, so one browser session can hold several
        // views; a missing map or unknown key counts as invalid.
        HashMap sessions = (HashMap) session.getAttribute("sessions");
        SessionData sd = sessions == null ? null : (SessionData) sessions.get(idKey);
        if (sd == null || sd.isInvalid()) {
            response.sendRedirect("invalid.html");
            return;
        }
        if (sd.getAnnexTranscription() == null) {
            response.sendRedirect("invalid.html");
            return;
        } else {
            logger.info("MediaLoader started.");

            String noder;
            AnnexTranscription at = sd.getAnnexTranscription();
            if (at == null) {
                logger.error("Initialize called with null AT.");
                return;
            }

            CorpusStructureDB csdb = AnnexUtil.getCorpusStructureDB();

            // master is reassigned by the retries below and read again by the audio fallback, so
            // it ends up as the last name tried.
            String master = sd.getMediaFilename(); // Master media filename
            noder = sd.getNodeID();
            if (null != master) {
                logger.info("getMasterMedia=" + master);
                logger.info("nodeID=" + noder);
                // The MIME type comes from the original master name and is kept when a retry
                // switches the extension; for rec.mpg found only as rec.mp4, the audio check still
                // uses the .mpg type.
                String mime = MimeType.getMimeTypeStringFromExtension(master);
                logger.info("MIMETYPE: " + mime);
                try {
                    // Resolves the file name relative to the session's node; a null result means
                    // no such resource there and triggers the retries.
                    String media_id = csdb.resolveNameInAnnotationContext(noder, master, null);
                    logger.info("media_id:" + media_id);
                    if (media_id == null) {
                        logger.info("Trying with .mp4");

                        ArrayList mediafiles = at.getAllMasterMedia();
                        for (int cnt = 0; cnt < mediafiles.size(); cnt++) {
                            AnnexMediaDescriptor annexMediaDescriptor = (AnnexMediaDescriptor) mediafiles.get(cnt);
                            logger.info(annexMediaDescriptor.fileName + "/" + annexMediaDescriptor.mimeType);
                        }

                        // The retry name is built from the first master media descriptor, not from
                        // master: its last three characters are replaced, so rec.mpg becomes
                        // rec.mp4. If the transcription lists no master media, get(0) throws, the
                        // catch block below prints the trace, and the streaming step is skipped.
                        AnnexMediaDescriptor annexMediaDescriptor = (AnnexMediaDescriptor) mediafiles.get(0);
                        master = annexMediaDescriptor.fileName.substring(0, annexMediaDescriptor.fileName.length() - 3) + "mp4";
                        media_id = csdb.resolveNameInAnnotationContext(noder, master, null);
                        logger.info("media_id:" + media_id);

                    }
                    if (media_id == null) {
                        logger.info("Trying with .wav");
                        ArrayList mediafiles = at.getAllMasterMedia();
                        for (int cnt = 0; cnt < mediafiles.size(); cnt++) {
                            AnnexMediaDescriptor annexMediaDescriptor = (AnnexMediaDescriptor) mediafiles.get(cnt);
                            logger.info(annexMediaDescriptor.fileName + "/" + annexMediaDescriptor.mimeType);
                        }
                        AnnexMediaDescriptor annexMediaDescriptor = (AnnexMediaDescriptor) mediafiles.get(0);
                        // Same rewrite with wav, so rec.mpg becomes rec.wav; if this also resolves
                        // to null, media_id stays null for the steps below.
                        master = annexMediaDescriptor.fileName.substring(0, annexMediaDescriptor.fileName.length() - 3) + "wav";
                        media_id = csdb.resolveNameInAnnotationContext(noder, master, null);
                        logger.info("media_id:" + media_id);
                    }
                    // With no path or no existing file the media type becomes none; otherwise the
                    // server path, or a file URL in local mode, is stored as the media URL, and
                    // the streaming step may overwrite it.
                    String fp = AnnexUtil.getFilePathFor(media_id);
                    if (fp == null) {
                        sd.setMediaType("none");
                    } else {
                        File fpt = new File(fp);
                        if (!fpt.exists()) {
                            System.out.println("fp does not exist.");
                            sd.setMediaType("none");
                        } else {
                            if (playLocalMedia == "yes") {
                                sd.setMediaType("local");
                                // Only unix and windows get a file URL; any other OS name keeps
                                // the plain server path.
                                if (sd.getOSName().equals("unix")) {
                                    fp = "file:///" + AnnexUtil.getFilePathForUnix(media_id);
                                } else if (sd.getOSName().equals("windows")) {
                                    fp = "file:///" + AnnexUtil.getFilePathForWindows(media_id);
                                }

                            }

                            logger.info("Browser fp: " + fp);
                            sd.setMediaURL(fp);
                        }
                    }


                    // Streaming
                    if (csdb != null) {

                        logger.info("Determining streaming link.");
                        // Determine streaming link
                        StreamingPreparation sp =
                                new StreamingPreparation(dbname, user, passwd, anonymizerHost, anonymizerPort);
                        sd.setSP(sp);
                        // Links are only made when the session has a node ID; a null or empty node
                        // leaves the local media settings from above untouched.
                        if (noder != null && !noder.equals("")) {
                            String createdLinkID = sp.getStreamingLinkString(media_id);
                            linkType = createdLinkID;
                            sp.close();
                            // An mp4 request parameter replaces the link type appended to the
                            // streaming URL, while the stored link ID stays the one just created,
                            // so session cleanup deletes that link.
                            String mp4 = request.getParameter("mp4");
                            if (mp4 != null) {
                                linkType = mp4;
                            }
                            if (linkType != null) {

                                sd.setStreamingLinkID(createdLinkID);

                                String linkString = streamingURL + linkType;
                                logger.info("getStreamingLink: " + linkString);
                                sd.setMediaType("streaming");
                                // streaming is the default; a media file with the audio MIME type
                                // is marked audio instead.
                                if (mime.equals(audioType)) {
                                    sd.setMediaType("audio");
                                }
                                sd.setSMediaURL(linkString);

                                // The media URL points to a stub file, while the real stream
                                // address goes into the separate streaming URL field.
                                String streamStub = "data/stub.mpg";

                                sd.setMediaURL(streamStub);

                            } else {
                                logger.info("No streaming link returned.");
                            }
                        }

                    }
                } catch (Exception exc) {
                    // Any failure in resolution or link creation is only printed; the request
                    // still continues to the audio lookup and the forward.
                    exc.printStackTrace();
                }
            } else {
                logger.info("getMasterMedia returned null.");
            }

            // Lookup the audio stream
            AnnexMediaDescriptor annexMediaDescriptor = at.getMasterAudio();
            // The master audio is resolved separately from the master media; an unresolved ID
            // leaves the audio file as it was, and a missing file is recorded as none.
            if (null != annexMediaDescriptor) {
                logger.info("getMasterAudio: " + annexMediaDescriptor.fileName +
                        ", " + annexMediaDescriptor.mimeType +
                        ", " + annexMediaDescriptor.offset);

                String media_id = csdb.resolveNameInAnnotationContext(noder, annexMediaDescriptor.fileName, null);
                if (media_id != null) {
                    String fp = AnnexUtil.getFilePathFor(media_id);
                    if (fp == null || !new File(fp).exists()) {
                        System.out.println("MasterAudio fp does not exist.");
                        sd.setAudioFile("none");
                    } else {
                        sd.setAudioFile(fp);
                    }
                    logger.info("AUDIO: " + sd.getAudioFile());
                }

            } else {
                logger.info("getMasterAudio returned null.");
                // Without a master audio descriptor, a master media name with the audio MIME type
                // is itself used as the audio file and no video is shown; this uses master as
                // possibly rewritten by the retries above.
                if (null != master) {
                    String mime = MimeType.getMimeTypeStringFromExtension(master);
                    logger.info("MIMETYPE: " + mime);
                    if (mime.equals(audioType)) {
                        logger.info("Using: " + master);
                        String fpwavt = AnnexUtil.getFilePathFor(csdb.resolveNameInAnnotationContext(noder, master, null));
                        logger.info("fp(wav): " + fpwavt);
                        sd.setAudioFile(fpwavt);
                        sd.setMediaType("none");
                    }
                } else {
                    sd.setMediaType("none");
                }
            }
            logger.info("MEDIATYPE: " + sd.getMediaType());
            logger.info("AUDIOFILE: " + sd.getAudioFile());
            // A client reported as linux always gets media type none, overriding every choice
            // above.
            if ("linux".equals(sd.getOSName())) {
                sd.setMediaType("none");
            }
            // Forwarding hands the request to the named ShowTier servlet for rendering; only if
            // the container has no such servlet is a minimal error page written.
            RequestDispatcher dispatcher = getServletContext().getNamedDispatcher("ShowTier");
            if (dispatcher != null) {
                dispatcher.forward(request, response);
                return;
            }
            response.setContentType("text/html; charset=UTF-8");
            ServletOutputStream out = response.getOutputStream();
            out.print("<html><head></head>");
            out.println("<body>");
            out.print("Error, could not continue to runShowTier.");
            out.println("</body></html>");
            return;
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // GET requests are handled exactly like POST.
        doPost(request, response);
    }
}
