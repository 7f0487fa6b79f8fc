package mpi.annex.view;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;

import mpi.annex.view.WebApp.Client;

import org.junit.BeforeClass;
import org.junit.Test;

public class ViewerTest {

	static final String CORPUS = new File("stubs/corpus/session1").getAbsolutePath() + "/";
	static final String FIREFOX = "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/** Opens a transcription through runLoader and returns the viewer page. */
	static String open(Client c, String query) throws Exception {
		String page = c.get("runLoader?" + query);
		assertEquals(page, 200, c.status);
		return page;
	}

	static String key(String page) {
		return WebApp.jsVar(page, "key");
	}

	@Test
	public void opensFilesAndNodes() throws Exception {
		Client c = new Client(FIREFOX);
		String eaf = open(c, "file=" + URLEncoder.encode(CORPUS + "s1.eaf", "UTF-8"));
		assertEquals("Anna", WebApp.jsVar(eaf, "tiername"));
		assertTrue(eaf.contains("runGenerateIFHTML?tier=Anna&tieridx=0&type=init&frame=MDF&nojs&key=" + key(eaf)));
		// the grid as the first view of a file load
		assertTrue(c.get("runGenerateIFHTML?key=" + key(eaf) + "&tier=Anna&tieridx=0&type=grid").contains("&nodeid=local"));
		assertEquals(200, c.status);
		String local = open(c, "file=" + URLEncoder.encode(CORPUS + "s1.eaf", "UTF-8") + "&media=" + URLEncoder.encode(CORPUS + "s1.wav", "UTF-8"));
		assertTrue(local.contains("QT_WriteOBJECT('file:///" + CORPUS + "s1.wav', '320', '256','',"));
		String chat = open(c, "file=" + URLEncoder.encode(CORPUS + "c1.cha", "UTF-8"));
		assertTrue(chat.contains("<option value=\"*MOT-%mor\">"));
		assertNotEquals(key(eaf), key(chat));
		String node = open(c, "nodeid=MPI3&viewType=" + URLEncoder.encode("grid\";x(\"", "UTF-8"));
		assertTrue(node.contains("var grfxType = \"grid\\u0022;x(\\u0022\";"));
		assertTrue(node.contains("File: s1.eaf"));
		assertFalse(node.contains("Error, could not continue"));
		assertEquals("2", WebApp.jsVar(node, "numtigerids"));

		c.get("runLoader?file=/no/such.eaf");
		assertEquals(500, c.status);
		c.get("runLoader?urid=99999/none");
		assertEquals(302, c.status);
		assertTrue(c.location.endsWith("no_handle.html"));
		String handle = open(c, "urid=11142/00-0000-0003");
		assertTrue(handle.contains("File: s1.eaf"));
	}

	@Test
	public void initializeTellsBrowsersApart() throws Exception {
		String query = "file=" + URLEncoder.encode(CORPUS + "s1.eaf", "UTF-8");
		String firefox = open(new Client(FIREFOX), query);
		assertEquals("firefox", WebApp.jsVar(firefox, "browser"));
		assertTrue(firefox.contains("href=\"style_moz.css\""));
		String msie = open(new Client("Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)"), query);
		assertEquals("msie", WebApp.jsVar(msie, "browser"));
		assertTrue(msie.contains("href=\"style_ie.css\""));
		String none = open(new Client(null), query);
		assertEquals("mozilla", WebApp.jsVar(none, "browser"));
	}

	@Test
	public void mediaChooserAndMediaLoader() throws Exception {
		Client c = new Client("Mozilla/5.0 (Windows NT 10.0) Firefox/120.0");
		String chooser = open(c, "nodeid=MPI4");
		assertTrue(chooser.contains("<form action='runMediaChooser' method='post'>"));
		assertTrue(chooser.contains(">c1.m4a</input>"));
		assertFalse(chooser.contains(">s1.wav</input>"));
		String key = chooser.replaceAll("(?s).*name=\"key\" value=\"(\\d+)\".*", "$1");
		String chosen = c.request("runMediaChooser", "key=" + key + "&media=2");
		assertEquals("streaming", WebApp.jsVar(chosen, "mediaType"));
		assertTrue(chosen.contains("(c1.m4a)"));
		assertTrue(chosen.trim().endsWith("</html>"));
		assertFalse(chosen.contains("Error, could not continue"));

		// the master media of s1.eaf is a WAV: MediaLoader takes it as the audio for the waveform
		Client w = new Client(FIREFOX);
		String loaded = open(w, "nodeid=MPI3");
		assertEquals("none", WebApp.jsVar(loaded, "mediaType"));
		assertTrue(loaded.contains("<option value=\"waveform\">"));
		assertEquals(CORPUS + "s1.wav", WebApp.sessionData(w, key(loaded)).getAudioFile());
		assertNotNull(WebApp.sessionData(w, key(loaded)).getStreamingLinkID());
	}

	@Test
	public void dataFrameViews() throws Exception {
		Client c = new Client(FIREFOX);
		String key = key(open(c, "nodeid=MPI3"));
		String frame = "runGenerateIFHTML?key=" + key + "&tlWidth=600&tier=Anna&tieridx=0&type=";
		String grid = c.get(frame + "grid");
		assertTrue(grid.contains("select=\"1,400,700\""));
		assertTrue(grid.contains(">a big house</td><td class=\"cellTime\">00:00:00.400</td>"));
		assertTrue(grid.contains("body { font-family: sans-serif; font-size: 14px; background: #FDFDDA; margin: 4px; }"));
		String styled = c.get(frame + "grid&fontsize=" + URLEncoder.encode("9px;}</style><script>x()</script>", "UTF-8"));
		assertFalse(styled.contains("<script>x()"));
		assertTrue(styled.contains("font-size: 14px;"));
		String twoTiers = c.get("runGenerateIFHTML?key=" + key + "&type=grid&tier=Ben&tieridx=1");
		assertTrue(twoTiers.contains("tiername=Ben&annotationidx=0"));
		String text = c.get(frame + "text");
		assertTrue(text.contains("class=\"textTag\">house and garden</span>"));

		String timeline = c.get(frame + "timeline");
		String png = timeline.replaceAll("(?s).*src=\"(grfx_[^\"]+\\.png)\".*", "$1");
		assertTrue(new File("src/main/webapp/" + png).exists());
		assertTrue(timeline.contains(" onClick=\"timelineClick(event,'Anna4007000',400,700);return false\""));
		assertEquals("3", WebApp.jsVar(timeline, "selectedTiers"));
		for (String view : new String[] {"waveform", "combined"}) {
			String page = c.get(frame + view);
			png = page.replaceAll("(?s).*src=\"(grfx_[^\"]+\\.png)\".*", "$1");
			assertTrue(view, new File("src/main/webapp/" + png).length() > 0);
		}
		String tree = c.get(frame + "syntaxtree&sentenceid=s1.2");
		assertTrue(tree.contains("<img src=\"syntaxviewer?nodeid=MPI2&sentenceId=s1.2&type=png\" />"));
		c.get("syntaxviewer?nodeid=MPI2&sentenceId=s1.2&type=png");
		assertEquals(200, c.status);
		assertEquals("PNG", new String(c.bytes, 1, 3));
		c.get("syntaxviewer?nodeid=MPI2&sentenceId=s9&type=png");
		assertEquals(404, c.status);
		// the syntax viewer leaves the corpus structure database open for handles
		assertTrue(open(c, "urid=11142/00-0000-0003").contains("File: s1.eaf"));
		assertTrue(c.get(frame + "init").contains("var grfxType = \"init\";"));
		assertTrue(c.get(frame + "empty").trim().endsWith("<body onload=\"initialize();\" >\r\n</body></html>"));
	}

	/** Runs one timeline command and returns the shown span. */
	static String tl(Client c, String key, String cmd) throws Exception {
		String page = c.get("runGenerateIFHTML?key=" + key + "&tlWidth=600&type=timeline&tlCmd=" + cmd);
		return WebApp.jsVar(page, "intervalBeginTime") + "-" + WebApp.jsVar(page, "intervalEndTime");
	}

	@Test
	public void timelineCommands() throws Exception {
		Client c = new Client(FIREFOX);
		String key = key(open(c, "nodeid=MPI3"));
		assertEquals("0-10000", tl(c, key, "init"));
		assertEquals("2500-7500", tl(c, key, "half"));
		assertEquals("0-10000", tl(c, key, "dbl"));
		assertEquals("5000-15000", tl(c, key, "right"));
		assertEquals("0-10000", tl(c, key, "left"));
		assertEquals("0-10000", tl(c, key, "begin"));
		assertEquals("0-2000", tl(c, key, "end"));
		assertEquals("0-2000", tl(c, key, "reset"));
		assertEquals("600-2600", tl(c, key, "goto&tlGoto=1000"));
		c.request("runVarTrans", "key=" + key + "&qtSelB=400&qtSelE=800");
		assertEquals("300-900", tl(c, key, "gotosel"));
		String moved = c.get("runGenerateIFHTML?key=" + key + "&tlWidth=600&type=timeline&tlCmd=move&tier=Ben&pos=0");
		assertTrue(moved.contains("displayedTiers[0] = \"Ben\";"));
	}

	@Test
	public void snapshotCsvSelectionEditSubtitlesAndExit() throws Exception {
		Client c = new Client(FIREFOX);
		String key = key(open(c, "nodeid=MPI3"));
		c.get("runGenerateTL?key=" + key + "&width=400&tiers=1&tier0=Anna&file=snapshot_test.png");
		File snapshot = new File("src/main/webapp/snapshot_test.png");
		assertTrue(snapshot.delete());
		c.get("runGenerateTL?key=" + key + "&file=snapshot_test.html");
		assertTrue(c.location.endsWith("invalid.html"));
		assertFalse(new File("src/main/webapp/snapshot_test.html").exists());

		assertEquals("\"the small house\",00:00:00.000,00:00:00.300,0,300\n"
				+ "\"a big house\",00:00:00.400,00:00:00.700,400,700\n"
				+ "\"house and garden\",00:00:00.700,00:00:01.000,700,1000\n", c.get("runGenerateCSV?key=" + key));

		c.get("runVarTrans?key=" + key + "&annoid=a3");
		FrameData fd = WebApp.sessionData(c, key).getFrame("DF");
		assertEquals("700", fd.getTlSelB());
		assertEquals("1000", fd.getTlSelE());

		c.request("runAnnoMod", "key=" + key + "&nodeid=MPI3&tiername=Ben&annotationidx=0&newanno=" + URLEncoder.encode("No, the house", "UTF-8"));
		assertTrue(c.get("runGenerateIFHTML?key=" + key + "&type=grid&tier=Ben&tieridx=0").contains(">No, the house</td>"));

		String tv = c.get("runTelevision?key=" + key);
		assertEquals(3, tv.split("<table class=\"tier\"").length - 1);
		assertTrue(tv.contains("an=\"house and garden\" et=\"1000\" bt=\"700\""));
		c.request("runAnnoMod", "key=" + key + "&tiername=Ben&annotationidx=0&newanno=" + URLEncoder.encode("say \"hi\" <b>", "UTF-8"));
		assertTrue(c.get("runTelevision?key=" + key).contains("an=\"say &quot;hi&quot; &lt;b&gt;\""));
	}

	@Test
	public void aRequestWaitsForTheSessionLock() throws Exception {
		Client c = new Client(FIREFOX);
		String key = key(open(c, "nodeid=MPI3"));
		SessionData sd = WebApp.sessionData(c, key);
		sd.setLocked(true);
		String[] page = new String[1];
		Thread t = new Thread(() -> {
			try {
				page[0] = c.get("runGenerateIFHTML?key=" + key + "&tier=Anna&tieridx=0&type=grid");
			} catch (Exception e) {
			}
		});
		t.start();
		t.join(2600);
		assertTrue(t.isAlive());
		sd.setLocked(false);
		t.join(10000);
		assertTrue(page[0].contains(">a big house</td>"));

		// a session data without user data ends at the invalid page and leaves no lock
		sd.setUserData(null);
		c.get("runGenerateIFHTML?key=" + key + "&tier=Anna&tieridx=0&type=grid");
		assertTrue(c.location.endsWith("invalid.html"));
		// the servlet lets go after its answer is sent
		for (int i = 0; i < 50 && sd.getLocked(); i++) {
			Thread.sleep(100);
		}
		assertFalse(sd.getLocked());
	}

	@Test
	public void nestedTablesAreWritten() throws Exception {
		HTMLTable inner = new HTMLTable(1);
		inner.newRow().setElementAt(0, "inner cell");
		HTMLTable outer = new HTMLTable(1);
		outer.newRow().setElementAt(0, inner);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		outer.output(out);
		assertTrue(out.toString().contains("inner cell"));
	}

	@Test
	public void logoutEndsTheSessionAndDeletesItsImages() throws Exception {
		Client c = new Client(FIREFOX);
		String key = key(open(c, "nodeid=MPI3"));
		String page = c.get("runGenerateIFHTML?key=" + key + "&tlWidth=600&type=timeline");
		File png = new File("src/main/webapp/" + page.replaceAll("(?s).*src=\"(grfx_[^\"]+\\.png)\".*", "$1"));
		assertTrue(png.exists());
		assertTrue(c.get("runExit?key=" + key).contains("Logged out."));
		assertFalse(png.exists());
		c.get("runGenerateIFHTML?key=" + key + "&type=grid");
		assertTrue(c.location, c.location.endsWith("invalid.html"));
	}
}
