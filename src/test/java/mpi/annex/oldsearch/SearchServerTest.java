/*
 * Starts SearchServer mains in daemon threads on free local ports and drives them through
 * SearchClient. start first runs the server in "init" mode, which builds the index from the corpus
 * database, so useLocalCorpus must come first. The test then checks tree-path lookups, tier data,
 * searches, hit paging and node updates. saveDB writes search-engine.dat in the working directory,
 * a second server started in "load" mode answers from that file, and the test then deletes it. The
 * last test checks that a client whose port has no server gets null back.
 */
package mpi.annex.oldsearch;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import mpi.annex.util.AnnexUtil;

import org.junit.Test;

/**
 * SearchServer mains on free local ports, and the SearchClient calls against them.
 */
public class SearchServerTest {

	/**
	 * Binding port 0 makes the system pick a free port, and closing the socket leaves that port
	 * for the server thread. A daemon thread keeps the server main from holding the JVM open. The
	 * loop polls up to 300 times at 100 ms, about 30 s, before the final assertion.
	 */
	static SearchClient start(final String mode) throws Exception {
		ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		Thread server = new Thread(() -> SearchServer.main(new String[] {mode, Integer.toString(port)}));
		server.setDaemon(true);
		server.start();
		SearchClient client = new SearchClient("localhost", port);
		for (int i = 0; i < 300 && !client.serverIsUp(); i++) {
			Thread.sleep(100);
		}
		assertTrue(client.serverIsUp());
		return client;
	}

	/**
	 * A raw ArrayList, because the client API takes and returns raw lists and equals compares the
	 * elements.
	 */
	static ArrayList list(String... items) {
		return new ArrayList(Arrays.asList(items));
	}

	@Test
	public void serverIndexesSearchesAndKeepsItsIndex() throws Exception {
		CommandLineToolsTest.useLocalCorpus();
		SearchClient client = start("init");
		assertEquals("SampleCorpus/session1/s1.eaf", client.getTreePathForNodeId("MPI3"));
		assertEquals("MPI3", client.getNodeIdForTreePath("SampleCorpus/session1/s1.eaf"));
		// The sub-nodes of MPI2 must include at least these six ids, whatever other ids are also
		// there.
		assertTrue(client.getAnnotationSubNodes("MPI2").containsAll(list("MPI3", "MPI4", "MPI5", "MPI6", "MPI7", "MPI8")));
		assertEquals(list("MPI13"), client.getAnnotationSubNodes("MPI12"));

		ArrayList eaf = list("MPI3");
		assertEquals(list("Anna", "Anna-words", "Ben"), client.getTierNames("MPI3"));
		assertEquals(list("Anna", "Ben"), client.getParticipantsIn(eaf));
		assertEquals(list("a big house", "house and garden", "the small house"), client.getTierContent("MPI3", "Anna"));
		// The reply holds two lists: index 0 has the nodes the server does not know, and index 1
		// has the indexed ones.
		ArrayList checked = client.checkNodes(list("MPI3", "MPI99"));
		assertEquals(list("MPI99"), checked.get(0));
		assertEquals(eaf, checked.get(1));

		// Element 0 of the reply is the SearchStatistics, and element 1 is the result id that
		// getHitInfo pages through, here hits 0 to 10.
		ArrayList found = client.find("s1", list(""), list("house"), list(""), null, null, eaf);
		assertEquals(4, ((SearchStatistics) found.get(0)).nHits);
		ArrayList hits = client.getHitInfo((Long) found.get(1), 0, 10);
		assertEquals(4, hits.size());
		AnnotationInfo big = null;
		// Hit order is not fixed, so the hit is picked out by its text.
		for (Object hit : hits) {
			if (((AnnotationInfo) hit).annotation.equals("a big house")) {
				big = (AnnotationInfo) hit;
			}
		}
		assertEquals("the small house", big.annotationBefore);
		assertEquals(400, big.beginTime);
		// hits in two nodes: the node ids, then the hits of one node alone
		Long twoNodes = (Long) client.find("s1", list(""), list("house"), list(""), null, null, list("MPI3", "MPI6")).get(1);
		// getHitNodeIds lists every node with hits, and getHitInfo given a node id returns only
		// that node's hits.
		ArrayList nodes = client.getHitNodeIds(twoNodes);
		assertEquals(2, nodes.size());
		assertTrue(nodes.containsAll(list("MPI3", "MPI6")));
		ArrayList inText = client.getHitInfo(twoNodes, "MPI6");
		assertEquals(1, inText.size());
		assertEquals("house", ((AnnotationInfo) inText.get(0)).annotation);
		assertEquals("MPI6", ((AnnotationInfo) inText.get(0)).nodeId);
		// tiers without participants; a selection with a node that is not indexed
		assertEquals(3, ((SearchStatistics) client.find("s1", list(""), list("house"), list(""), list("Anna"), null, eaf).get(0)).nHits);
		assertEquals(3, ((SearchStatistics) client.find("s1", list(""), list("house"), list(""), list("Anna"), list(),
				list("MPI3", "MPI99")).get(0)).nHits);
		assertEquals(0, ((SearchStatistics) client.find("s1", list(""), list("[MOR] house"), list(""), null, null,
				list("MPI3", "MPI99")).get(0)).nHits);
		ArrayList none = client.find("s1", list(""), list("castle"), list(""), null, null, eaf);
		assertEquals(0, ((SearchStatistics) none.get(0)).nHits);
		assertTrue(client.getHitInfo((Long) none.get(1), 0, 10).isEmpty());

		// Updating keeps the node indexed, removing moves it into the unknown list, and adding it
		// back restores the index for the statistics and for saveDB.
		client.update("MPI3");
		assertEquals(eaf, client.checkNodes(eaf).get(1));
		client.remove("MPI3");
		assertEquals(eaf, client.checkNodes(eaf).get(0));
		client.add("MPI3");
		// The statistics are printed only at a positive debug level, so the level is raised for
		// this one call and reset afterwards.
		AnnexUtil.debugLevel = 1;
		String stats = CommandLineToolsTest.output(() -> client.printSearchEngineStatistics());
		AnnexUtil.debugLevel = -1;
		assertTrue(stats, stats.contains("Number of added transcriptions      : 9"));
		assertEquals(Boolean.TRUE, client.saveDB().get(0));

		// A second server on a new port reads the saved file instead of rebuilding, and must
		// answer as the first one did.
		SearchClient loaded = start("load");
		assertEquals(list("Anna", "Anna-words", "Ben"), loaded.getTierNames("MPI3"));
		assertEquals("MPI3", loaded.getNodeIdForTreePath("SampleCorpus/session1/s1.eaf"));
		// The delete must succeed, which proves saveDB really wrote the file.
		assertTrue(new File("search-engine.dat").delete());
	}

	@Test(timeout = 10000)
	public void anEmptyTermAndAServerThatIsDown() throws Exception {
		// The test expects an empty term to count 3 hits in the three-character text.
		assertEquals(3, SearchUtil.countHits("abc", "", null, false, true));
		// The port is picked and then closed, so nothing listens there, and each call must return
		// null instead of throwing.
		ServerSocket free = new ServerSocket(0);
		SearchClient down = new SearchClient("localhost", free.getLocalPort());
		free.close();
		assertNull(down.saveDB());
		assertNull(down.loadDB());
		assertNull(down.getNodeIdForTreePath("SampleCorpus"));
	}
}
