/*
 * Tests login, the user data stored for a login, read access to restricted nodes, and the
 * workspace kept for a loaded transcription, all against the web app that WebApp.start runs once.
 * Each Client keeps its own cookies and does not follow redirects, so the tests follow Location
 * headers by hand and look at server-side state through WebApp.session. The first test writes a
 * key-value string into the users table over JDBC and then logs in again to see it read into
 * SessionData. The last test uses WSDBI directly on the workspace entry that a viewer load
 * created.
 */
package mpi.annex.view;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import mpi.annex.data.AnnexTier;
import mpi.annex.view.WebApp.Client;
import mpi.annex.workspace.AnnexWSItem;
import mpi.annex.workspace.WSDBI;

import org.junit.BeforeClass;
import org.junit.Test;

public class AccessTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	static Connection annexDb() throws Exception {
		// Direct JDBC access to the application's database, used to change a user's stored data
		// outside the web app.
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/annex", "webuser", "");
	}

	@Test
	public void verifyUserStoresAndReturnsUserData() throws Exception {
		String name = "bob";
		Client c = new Client(null);
		// The login page carries the URL-encoded goto target through as a decoded hidden value.
		assertTrue(c.get("login.jsp?goto=runLoader%3Fnodeid%3DMPI3").contains("value=\"runLoader?nodeid=MPI3\""));
		// A wrong password leads back to the login page and sets no userSession attribute.
		c.request("runVerifyUser", "Name=bob&Password=alice&goto=index.html");
		assertTrue(c.location.endsWith("login.jsp"));
		assertNull(WebApp.session(c).getAttribute("userSession"));
		c.request("runVerifyUser", "Name=" + name + "&Password=bob&goto=index.html");
		assertEquals(302, c.status);
		assertTrue(c.location.endsWith("/annex/index.html"));
		Connection db = annexDb();
		PreparedStatement ps = db.prepareStatement("UPDATE users SET kv = ? WHERE id = ?");
		ps.setString(1, "ID=" + name + " bkgcol=#000000;");
		ps.setString(2, name);
		// A count of 1 shows that one users row has the id bob, so the next login has this value
		// to read.
		assertEquals(1, ps.executeUpdate());
		db.close();

		// Without a goto parameter the login still lands on index.html.
		c.request("runVerifyUser", "Name=" + name + "&Password=bob");
		assertTrue(c.location.endsWith("/annex/index.html"));
		SessionData sd = (SessionData) WebApp.session(c).getAttribute("userSession");
		assertEquals("#000000;", sd.getUserData().getKV("bkgcol"));
		// The stored string has no bkgsel key, yet getKV gives a value for it.
		assertEquals("#87CEEB;", sd.getUserData().getKV("bkgsel"));

		Client none = new Client(null);
		// A request without a password ends on the login page.
		none.request("runVerifyUser", "Name=x");
		assertTrue(none.location.endsWith("login.jsp"));
	}

	@Test
	public void restrictedNodesNeedALoginWithAccess() throws Exception {
		Client anonymous = new Client(null);
		anonymous.get("runLoader?nodeid=MPI13");
		assertEquals(302, anonymous.status);
		assertTrue(anonymous.location, anonymous.location.endsWith("/annex/protected/auth.jsp?nodeid=MPI13"));
		anonymous.get(anonymous.location);
		// The auth page answers 401 when no Basic credentials are sent.
		assertEquals(401, anonymous.status);

		Client alice = new Client(null);
		alice.get("runLoader?nodeid=MPI13");
		// Credentials are set only after the first redirect, so the auth page sees them and
		// redirects back to runLoader.
		alice.login = "alice:alice";
		alice.get(alice.location);
		assertTrue(alice.location, alice.location.endsWith("/annex/runLoader?nodeid=MPI13"));
		String page = alice.get(alice.location);
		assertEquals(200, alice.status);
		assertTrue(page.contains("user:&nbsp;alice"));
		assertTrue(page.contains("File: r1.eaf"));
		// after the logout alice is anonymous again
		alice.get("runExit?key=" + WebApp.jsVar(page, "key"));
		alice.login = null;
		alice.get("runLoader?nodeid=MPI13");
		assertTrue(alice.location, alice.location.endsWith("/annex/protected/auth.jsp?nodeid=MPI13"));

		Client bob = new Client(null);
		bob.get("runLoader?nodeid=MPI13");
		bob.login = "bob:bob";
		bob.get(bob.location);
		// Two redirects: auth back to runLoader, which then sends bob on to no_access.jsp.
		bob.get(bob.location);
		assertTrue(bob.location, bob.location.endsWith("/annex/no_access.jsp"));
		assertTrue(bob.get(bob.location).contains("User bob has no access"));
		// a node open to everybody stays open to a user without rights of his own
		assertEquals(200, status(bob, "runLoader?nodeid=MPI3"));
	}

	static int status(Client c, String path) throws Exception {
		c.get(path);
		return c.status;
	}

	@Test
	public void showTierKeepsTheTranscriptionInTheWorkspace() throws Exception {
		Client alice = new Client(null);
		alice.get("runLoader?nodeid=MPI13");
		alice.login = "alice:alice";
		alice.get(alice.location);
		// The second redirect loads MPI13 for alice, which puts it into her workspace 0.
		alice.get(alice.location);
		assertEquals(200, alice.status);

		WSDBI ws = new WSDBI();
		assertTrue(ws.containsUrid("alice", "MPI13"));
		assertTrue(ws.getWSList("alice").contains(0));
		AnnexWSItem item = ws.loadWSItem("alice", "MPI13", 0);
		assertEquals("Newly added.", item.getComment());
		assertEquals("a private house", ((mpi.annex.data.AnnexAnnotation) ((AnnexTier) item.getAnnexTranscription()
				.getTiers().get(0)).annotations.get(0)).value);
		item.setComment("seen");
		ws.updateItem(item, "alice", 0);
		assertEquals("seen", ((AnnexWSItem) ws.loadWS("alice").getWSItems().get(0)).getComment());

		ws.deleteWSItem("alice", "MPI13", 0);
		assertFalse(ws.containsUrid("alice", "MPI13"));
		// Item moved to workspace 1 and then deleted, which leaves alice with no workspace, as the
		// last assertion checks.
		ws.addItem(item, "alice", 1);
		ws.deleteWS("alice", 1);
		assertTrue(ws.getWSList("alice").isEmpty());
	}
}
