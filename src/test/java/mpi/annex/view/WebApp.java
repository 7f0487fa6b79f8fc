/*
 * Runs the application in src/main/webapp in an embedded Jetty on a free port, once per JVM, and
 * offers a Client that acts like a browser. start registers session listeners that record each
 * HttpSession by id in a static map, so session can turn a client's cookie back into the live
 * session and sessionData can fetch the SessionData stored under a key. Client.request sends the
 * stored cookie, the user agent and Basic credentials, then keeps status, Location, body bytes and
 * new cookies. start must run before any request, since base is set only there.
 */
package mpi.annex.view;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application of src/main/webapp in an in-process Jetty, started once for all tests,
 * and a browser-like client with its own cookies.
 */
public class WebApp {

	static Server server;
	static WebAppContext context;
	public static String base;
	/**
	 * Session id to HttpSession, filled on creation and on each id change.
	 */
	static HashMap sessions = new HashMap();

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		// Port 0 lets the system pick a free port; the port actually bound is read into base after
		// start.
		server = new Server(0);
		// JNDI from jetty-env.xml, and the JSP pages
		Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
		classes.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		context = new WebAppContext("src/main/webapp", "/annex");
		// Limits the container jar scan to the apache-jsp jars, which bring JSP support.
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		// Parent-first loading lets test code and servlets share classes such as SessionData,
		// which the cast in sessionData needs.
		context.setParentLoaderPriority(true);
		context.getSessionHandler().addEventListener(new HttpSessionListener() {
			public void sessionCreated(HttpSessionEvent se) {
				sessions.put(se.getSession().getId(), se.getSession());
			}

			public void sessionDestroyed(HttpSessionEvent se) {
			}
		});
		// a login gives the session a new id
		context.getSessionHandler().addEventListener(new HttpSessionIdListener() {
			public void sessionIdChanged(HttpSessionEvent se, String oldId) {
				// The entry under the old id stays; the session is also stored under its new id.
				sessions.put(se.getSession().getId(), se.getSession());
			}
		});
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/annex/";
	}

	/** The server side of a client's session. */
	public static HttpSession session(Client c) {
		// Takes the first stored cookie as the session cookie; Jetty ids carry a suffix after a
		// dot, so "abc.x" gives "abc", and an id without a dot throws.
		String id = c.cookies.getCookieStore().getCookies().get(0).getValue();
		return (HttpSession) sessions.get(id.substring(0, id.indexOf('.')));
	}

	public static SessionData sessionData(Client c, String key) {
		// The "sessions" attribute maps each viewer key to its SessionData; an unknown key gives
		// null.
		return (SessionData) ((HashMap) session(c).getAttribute("sessions")).get(key);
	}

	/** A browser: keeps its cookies, sends its user agent, does not follow redirects. */
	public static class Client {
		CookieManager cookies = new CookieManager();
		public String userAgent;
		/** "name:password" for the container's BASIC login, or null */
		public String login;
		public int status;
		public String location;
		public byte[] bytes;

		public Client(String userAgent) {
			this.userAgent = userAgent;
		}

		public String get(String path) throws Exception {
			return request(path, null);
		}

		public String request(String path, String post) throws Exception {
			// Absolute URLs, such as a Location header, are used as given; anything else is
			// relative to base.
			URL url = new URL(path.startsWith("http") ? path : base + path);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Redirects are not followed, so tests see the 302 and its Location.
			con.setInstanceFollowRedirects(false);
			if (userAgent != null) {
				con.setRequestProperty("User-Agent", userAgent);
			}
			if (login != null) {
				con.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(login.getBytes("UTF-8")));
			}
			// Only the first stored cookie is sent, in name=value form.
			java.util.List sent = cookies.getCookieStore().getCookies();
			if (!sent.isEmpty()) {
				con.setRequestProperty("Cookie", sent.get(0).toString());
			}
			if (post != null) {
				// Output makes the request a POST; the caller supplies the form-encoded body.
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				out.write(post.getBytes("UTF-8"));
				out.close();
			}
			// Reading the response code sends the request.
			status = con.getResponseCode();
			location = con.getHeaderField("Location");
			cookies.put(url.toURI(), con.getHeaderFields());
			// For codes from 400 on, the body comes from the error stream, which may be null,
			// hence the check below.
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(body);
			}
			// Raw bytes kept for binary answers such as PNG images; the returned string is the
			// body decoded as UTF-8.
			bytes = body.toByteArray();
			return body.toString("UTF-8");
		}
	}

	/** The value of a "var name = ..." line of a page's script. */
	public static String jsVar(String page, String name) {
		int i = page.indexOf("var " + name + " = ");
		// Skips "var " plus name plus " = " (4 + 3 = 7 characters) and reads up to the next ';',
		// so "var key = \"12\";" gives 12 once quotes are removed; the variable must be present in
		// the page.
		String v = page.substring(i + name.length() + 7, page.indexOf(';', i));
		return v.replace("\"", "");
	}
}
