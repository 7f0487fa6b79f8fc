/*
 * Runs its work once at servlet initialisation and serves no requests. It loads a log4j properties
 * file named by the servlet's init parameter, then copies context parameters for the corpus,
 * search and workspace databases, the anonymizer and the streaming and syntax viewer URLs into
 * static fields of AnnexUtil. Other servlets later read those fields.
 */
package mpi.annex.view;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mpi.annex.util.AnnexUtil;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Sets up the log4j configuration and initialises the databases
 * with the parameters from the web.xml.
 */
public class Log4jInit extends HttpServlet {

  public void init() {
    // set log4j
	String webdir;		
	webdir = getServletContext().getRealPath("/");

    // The file name is taken relative to the web application's real root path.
    String file = getInitParameter("log4j-init-file");
    // if the log4j-init-file is not set,
    // then no point in trying
    if(file != null) {
    	PropertyConfigurator.configure(webdir + file);
    }

    Logger logger = Logger.getLogger("ANNEX.Log4JInit and AnnexUtil initialisation");

    // These are static fields shared by the whole application, so they must be set here before any
    // request reads them.
    AnnexUtil.corpusDbURL = getServletContext().getInitParameter("annex_corpusDbURL");
    logger.info("corpus db: "+AnnexUtil.corpusDbURL);
    AnnexUtil.corpusDbUser = getServletContext().getInitParameter("annex_corpusDbUser");
    logger.info("corpus db user: "+AnnexUtil.corpusDbUser);
    AnnexUtil.corpusDbPassword = getServletContext().getInitParameter("annex_corpusDbPassword");
    // Only whether the password is non-empty is logged, never its value.
    logger.info("corpus db password set: "+(AnnexUtil.corpusDbPassword.length()>0));

    AnnexUtil.searchDbURL = getServletContext().getInitParameter("annex_searchDbURL");
    logger.info("search db: "+AnnexUtil.searchDbURL);
    AnnexUtil.searchDbUser = getServletContext().getInitParameter("annex_searchDbUser");
    logger.info("search db user: "+AnnexUtil.searchDbUser);
    AnnexUtil.searchDbPassword = getServletContext().getInitParameter("annex_searchDbPassword");
    logger.info("search db password set: "+(AnnexUtil.searchDbPassword.length()>0));

    // When the workspace URL is reset to null below, the user field may be left unset, depending
    // on which parameter was missing.
    try {
      AnnexUtil.workspaceDbURL = getServletContext().getInitParameter("annex_workspaceDbURL");
      logger.info("workspace db: "+AnnexUtil.workspaceDbURL);
      AnnexUtil.workspaceDbPassword = getServletContext().getInitParameter("annex_workspaceDbPassword");
      // a missing password ends up in the catch below
      logger.info("workspace db password set: "+(AnnexUtil.workspaceDbPassword.length()>0));
      AnnexUtil.workspaceDbUser = getServletContext().getInitParameter("annex_workspaceDbUser");
      logger.info("workspace db user: "+AnnexUtil.workspaceDbUser);
    } catch (Exception e) {
      logger.info("No workspace definitions.");
      AnnexUtil.workspaceDbURL = null;
    }
    AnnexUtil.anonymizerHost = getServletContext().getInitParameter("annex_anonymizerHost");
    logger.info("anonymizerHost = "+AnnexUtil.anonymizerHost);
    
    AnnexUtil.anonymizerPort = getServletContext().getInitParameter("annex_anonymizerPort");
    logger.info("anonymizerPort = "+AnnexUtil.anonymizerPort);
    
    AnnexUtil.streamingURL = getServletContext().getInitParameter("annex_streamingURL");
    logger.info("streamingURL = "+AnnexUtil.streamingURL);
    AnnexUtil.syntaxViewerURL = getServletContext().getInitParameter("annex_syntaxViewerURL");
    logger.info("syntaxViewerURL = "+AnnexUtil.syntaxViewerURL);
  }
  
  /**
   * Answers GET with an empty response.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) {
    return;
  }


}
