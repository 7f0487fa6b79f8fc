package mpi.annex.view;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Creates the session data with the user data for the current session and
 * redirects to the requested page.
 */
public class VerifyUser extends HttpServlet {

	private String webDir;
	private static Logger logger = Logger.getLogger("ANNEX.VerifyUser");

	public void init() {
		webDir = getServletContext().getRealPath("/") + "/";
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) 
			throws IOException, ServletException {

		logger.info("VerifyUser started.");
		HttpSession session = req.getSession(false);
		String id;
		SessionData sd;
		if (session == null) {
			// redirect the user to the login page
			resp.sendRedirect("login.jsp");
			return;
		}

		if (session.isNew()) {
			logger.info("New Session");
		} else {
			logger.info("Old Session");
		}

		id = session.getId();
		sd = new SessionData(id);

		String nodeId = req.getParameter("nodeid");
		logger.info("nodeid = " + nodeId);

		String login = req.getParameter("Name");
		String password = req.getParameter("Password");
		// the container's users and passwords decide who may log in
		try {
			req.login(login, password);
		} catch (ServletException e) {
			logger.info("Login failed for " + login);
			resp.sendRedirect("login.jsp");
			return;
		}

		// Retrieve the user data for the login.
		UserData userData = null;
		userData = new DBI().retrieve(login);
		sd.setUserData(userData);
		sd.validate();
		session.setAttribute("userSession", sd);
		// Set correct target for redirection.
		String goTo = req.getParameter("goto");
		if(goTo==null) {
			goTo="index.html";
		}
		resp.sendRedirect(goTo);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		doPost(req, resp);
	}

	

}
