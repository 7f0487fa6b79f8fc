/*
 * Servlet that ends the user's session and writes a short logged-out page. With no existing
 * session it redirects to invalid.html; otherwise it invalidates the session and writes the head
 * from outputHeader and a minimal body. GET is handled like POST.
 */
package mpi.annex.view;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// Servlet that shows the log out page.

public class Exit extends HttpServlet {
    private SessionData sd;

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response)
            throws IOException, ServletException {

        // Invalids:
        HttpSession session = request.getSession(false);
        // getSession(false) does not create a session, so a request that already has none is
        // redirected instead of being logged out.
        if (session == null) {
            response.sendRedirect("invalid.html");
            return;
        }
        // the session ends here, so SessionChecker deletes its images and streaming links
        session.invalidate();
        response.setContentType("text/html");
        ServletOutputStream outs = response.getOutputStream();
        // Header:
        outputHeader(outs);
        outs.println("<body>");
        outs.println("Logged out.");
        outs.println("<br>");
        outs.println("</body></html>");
    }

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
            throws IOException, ServletException {
        // GET requests are handled exactly like POST.
        doPost(request, response);
    }

    public void outputHeader(ServletOutputStream outs)
            throws IOException {
        outs.print("<head>\n<link rel=\"stylesheet\" ");
        // Links the page to the shared style.css stylesheet.
        outs.println("type=\"text/css\" href=\"style.css\">");
        outs.println("</head>\n");
    }

}
