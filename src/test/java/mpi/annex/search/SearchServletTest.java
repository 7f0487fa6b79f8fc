/*
 * Drives the search servlet over HTTP, as the applet's mediator does. Each request is a block of
 * lines: domain id, query id, command, then arguments. Each reply is split back into lines. domain
 * opens the search page in a client session and reads the domain id from its hidden field. query
 * runs initCMD, createQueryCMD and doQueryCMD, then polls getStatisticsCMD until its fourth line
 * reads "100.0". Query specs are fields joined by a fixed separator token. The corpus is ingested
 * and the web application started once for the class, and each test uses its own client sessions.
 */
package mpi.annex.search;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mpi.annex.util.AnnexUtil;
import mpi.annex.view.WebApp;
import mpi.annex.view.WebApp.Client;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search servlet over its line protocol, as the applet's mediator talks to it.
 */
public class SearchServletTest {

	/**
	 * Every transcription type, as passed to doQueryCMD.
	 */
	static final String ALL = "eaf chat shoebox plaintext xmltext htmltext";
	/**
	 * Three mode settings joined by apostrophes: search unit, case handling and match type.
	 */
	static final String MODE = " Annotation' case insensitive' substring match";

	@BeforeClass
	public static void start() throws Exception {
		SearchCorpusDBTest.ingestSampleCorpus();
		WebApp.start();
	}

	/** A browser session with the search page open on the given nodes; returns its domain id. */
	static String domain(Client c, String nodes) throws Exception {
		String page = c.get("search.jsp?" + nodes);
		assertTrue(page.contains("<applet code=\"mpi.annex.search.SearchApplet\""));
		// If the hidden field is missing, the regex does not match and the whole page comes back,
		// which later requests would reject.
		return page.replaceAll("(?s).*name=\"domainId\" value=\"(\\d+)\".*", "$1");
	}

	static List send(Client c, String... lines) throws Exception {
		// Every line, including the last, ends with a newline.
		String reply = c.request("searchServlet", String.join("\n", lines) + "\n");
		assertEquals(200, c.status);
		// A limit of -1 keeps trailing empty lines, and the pattern accepts both CRLF and LF
		// endings.
		return new ArrayList(Arrays.asList(reply.split("\r?\n", -1)));
	}

	/** Runs a query to its end and returns its statistics lines. */
	static List query(Client c, String domain, String types, String spec) throws Exception {
		send(c, domain, "", "initCMD");
		String id = (String) send(c, domain, "", "createQueryCMD").get(0);
		// The reply line "0" means the query was accepted.
		assertEquals("0", send(c, domain, id, "doQueryCMD", types, spec).get(0));
		List stats = send(c, domain, id, "getStatisticsCMD");
		// Index 4 is the progress line. The loop polls up to 300 times at 50 ms, about 15 s.
		for (int i = 0; i < 300 && !"100.0".equals(stats.get(4)); i++) {
			Thread.sleep(50);
			stats = send(c, domain, id, "getStatisticsCMD");
		}
		assertEquals("100.0", stats.get(4));
		// The query id goes in front, so in the returned list every statistics line sits one index
		// higher than in the reply.
		stats.add(0, id);
		return stats;
	}

	static int hits(Client c, String domain, String spec) throws Exception {
		// Index 2 of the returned list is the second statistics line, the hit count.
		return Integer.parseInt((String) query(c, domain, ALL, spec).get(2));
	}

	static String simple(String pattern, String mode, String tiers) {
		// A one-layer spec: the numeric header, then pattern, mode, two "cns none" constraint
		// fields and the tier label.
		return "0, 0, 0, 0, 1, 1, 1jqzxw" + pattern + "jqzxw" + mode + "jqzxwcns nonejqzxwcns nonejqzxw" + tiers;
	}

	@Test
	public void initTellsTheDomain() throws Exception {
		Client c = new Client(null);
		String domain = domain(c, "nodeid=MPI1");
		List init = send(c, domain, "dummy query id", "initCMD");
		// The domain name comes first, followed by six "1" lines.
		assertEquals(Arrays.asList("SampleCorpus", "1", "1", "1", "1", "1", "1"), init.subList(0, 7));
		// eaf tier names, types and participants come first
		assertEquals("3", init.get(7));
		assertTrue(init.subList(8, 11).containsAll(Arrays.asList("Anna", "Anna-words", "Ben")));
		// a search page without nodes: no names, and the rest of the answer still comes
		Client none = new Client(null);
		List empty = send(none, domain(none, ""), "dummy query id", "initCMD");
		assertEquals("", empty.get(0));
		assertTrue(empty.size() > 7);
		// After the tier names come the counted type names and then the counted participants.
		assertEquals("2", init.get(11));
		assertTrue(init.subList(12, 14).containsAll(Arrays.asList("utterance", "words")));
		assertEquals("2", init.get(14));
		assertTrue(init.subList(15, 17).containsAll(Arrays.asList("Anna", "Ben")));
		// The last line of the reply is left out. The eleven lines before it are the three mode
		// lists, each preceded by its count.
		String modes = String.join("|", init.subList(init.size() - 12, init.size() - 1));
		assertEquals("3| Annotation| N-gram over annotations| N-gram within annotation|2| case insensitive| case sensitive"
				+ "|3| substring match| exact match| regular expression", modes);
	}

	@Test
	public void substringSearchGivesStatisticsHitsFrequenciesAndViewParameters() throws Exception {
		Client c = new Client(null);
		String domain = domain(c, "nodeid=MPI1");
		List stats = query(c, domain, ALL, "0, 0, 0, 0, 1, 1, 1jqzxwhousejqzxw" + MODE + "jqzxwjqzxwjqzxw All Tiers ");
		String id = (String) stats.get(0);
		// The second statistics line, 7, is the hit count that hits reads.
		assertEquals(Arrays.asList("5", "7", "7", "55"), stats.subList(1, 5));
		assertEquals("5", stats.get(6));

		List hits = send(c, domain, id, "getHitsCMD", "0", "100", "1");
		assertEquals("7", hits.get(0));
		// Finds the line index of the hit with id 13 in the reply. The number of lines before the
		// match, plus one, is one past that line, so the record starts at at - 1 and spans 18
		// lines.
		int at = String.join("\n", hits).indexOf("\n13\na big house\n");
		at = String.join("\n", hits).substring(0, at).split("\n").length + 1;
		assertEquals(Arrays.asList("13", "a big house", "true", "400", "700", "5", "1", "6", "1", "Anna", "utterance", "Anna",
				"MPI3", "s1.eaf", "1", "the small house", "1", "house and garden"), hits.subList(at - 1, at + 17));

		// The first line is the number of entries. For the first entry, "house" appears 3 times.
		List freq = send(c, domain, id, "getFreqInfo", "0", "2");
		assertEquals("2", freq.get(0));
		assertEquals(Arrays.asList("7", "5", "house", "3", "0", "5"), freq.subList(1, 7));
		// The first entry's eighth line is an annotation id, which getViewParameters turns into a
		// node and view settings.
		String annId = (String) freq.get(7);
		List view = send(c, domain, id, "getViewParameters", annId);
		assertEquals("4", view.get(0));
		assertTrue(Arrays.asList("MPI3", "MPI6", "MPI7").contains(view.get(1)));
	}

	@Test
	public void matchModesNGramsTiersLayersAndDurations() throws Exception {
		Client c = new Client(null);
		String domain = domain(c, "nodeid=MPI1");
		assertEquals(3, hits(c, domain, simple("house", " Annotation' case insensitive' exact match", " All Tiers ")));
		assertEquals(6, hits(c, domain, simple("^(house|garden)$", " Annotation' case insensitive' regular expression", " All Tiers ")));
		assertEquals(2, hits(c, domain, simple("The", " Annotation' case sensitive' substring match", " All Tiers ")));
		assertEquals(2, hits(c, domain, simple("NOT(garden)", MODE, " Tier Name: Anna")));
		assertEquals(1, hits(c, domain, simple("house", MODE, " Tier Name: Anna-words")));
		// In n-gram patterns, # stands in for a word, inside one annotation or across neighbouring
		// annotations.
		assertEquals(1, hits(c, domain, simple("# big #", " N-gram within annotation' case insensitive' exact match", " All Tiers ")));
		assertEquals(1, hits(c, domain, simple("the small #", " N-gram over annotations' case insensitive' exact match", " All Tiers ")));

		// Two layers, with %s filled in by the constraint between them: overlap gives 3, "bb=:300"
		// gives 1, and "bb>:350" gives 0.
		String twoLayers = "0, 0, 0, 0, 2, 1, 1, 1jqzxwhousejqzxw" + MODE + "jqzxwcns nonejqzxw%sjqzxw Tier Name: Anna"
				+ "jqzxwgardenjqzxw" + MODE + "jqzxwcns nonejqzxwcns nonejqzxw All Tiers ";
		assertEquals(3, hits(c, domain, String.format(twoLayers, "cns overlap")));
		assertEquals(1, hits(c, domain, String.format(twoLayers, "cns bb=:300")));
		assertEquals(0, hits(c, domain, String.format(twoLayers, "cns bb>:350")));
		// a later layer keeps its own tier when an earlier one searches all tiers
		String allTiersFirst = "0, 0, 0, 0, 2, 1, 1, 1jqzxwgardenjqzxw" + MODE + "jqzxwcns nonejqzxwcns overlapjqzxw All Tiers "
				+ "jqzxwhousejqzxw" + MODE + "jqzxwcns nonejqzxwcns nonejqzxw Tier Name: Ben";
		assertEquals(0, hits(c, domain, allTiersFirst));
		// at most one annotation between "the" and "house" on the words tier
		assertEquals(1, hits(c, domain, "0, 0, 0, 0, 1, 2, 1jqzxwthejqzxw" + MODE + "jqzxwcns an<:1jqzxwcns nonejqzxwhousejqzxw" + MODE
				+ "jqzxwcns nonejqzxwcns nonejqzxw Tier Name: Anna-words"));

		// Changing the first or the second header number cuts the 7 "house" hits to 3 or to 1.
		assertEquals(3, hits(c, domain, simple("house", MODE, " All Tiers ").replace("0, 0, 0, 0, 1", "500, 0, 0, 0, 1")));
		assertEquals(1, hits(c, domain, simple("house", MODE, " All Tiers ").replace("0, 0, 0, 0, 1", "0, 200, 0, 0, 1")));
	}

	/** A browser session of alice, signed in through the container's login. */
	static Client alice() throws Exception {
		Client c = new Client(null);
		c.login = "alice:alice";
		c.get("protected/auth.jsp?nodeid=MPI13");
		return c;
	}

	@Test
	public void multipleLayerHitOnTheFirstAnnotation() throws Exception {
		// The hit must come from the annotation whose id is 0.
		java.sql.ResultSet first = new SearchCorpusDB(SearchCorpusDBTest.ANNEX_DB, "webuser", "webuser")
				.executeSQLQuery("select annotation from search.annotations where ann_id = 0");
		assertTrue(first.next());
		assertEquals("a private house", first.getString(1));
		Client c = alice();
		String domain = domain(c, "nodeid=MPI13");
		String id = (String) query(c, domain, ALL, "0, 0, 0, 0, 2, 1, 1, 1jqzxwprivatejqzxw" + MODE + "jqzxwcns nonejqzxwcns overlap"
				+ "jqzxw Tier Name: Annajqzxwhousejqzxw" + MODE + "jqzxwcns nonejqzxwcns nonejqzxw Tier Name: Anna-words").get(0);
		List freq = send(c, domain, id, "getFreqInfo", "0", "2");
		assertEquals("1", freq.get(0));
		// The frequency entry must show the matched text "a private house" as its first hit.
		assertTrue(freq.toString(), ((String) freq.get(3)).contains("#1 |a private house|"));
	}

	@Test
	public void persistentValuesAreKeptPerUser() throws Exception {
		String value = "jqzxw case insensitive=jqzxwhouseqzbxvgarden";
		// Each call signs in a new session, so the value is kept per user, not per session.
		send(alice(), "", "dummy queryId", "putPersistentCMD", "multipleTierHistory", value);
		assertEquals(value, send(alice(), "", "dummy queryId", "getPersistentMD", "multipleTierHistory").get(0));
		// This is the reply the test expects when nothing is stored: here for an anonymous client,
		// and below after the delete.
		assertEquals("zywNULL STRINGqqx", send(new Client(null), "", "dummy queryId", "getPersistentMD", "multipleTierHistory").get(0));
		send(alice(), "", "dummy queryId", "deletePersistentCMD", "multipleTierHistory");
		assertEquals("zywNULL STRINGqqx", send(alice(), "", "dummy queryId", "getPersistentMD", "multipleTierHistory").get(0));
	}

	@Test
	public void badQueriesEmptyDomainsAndCancelledQueries() throws Exception {
		Client c = new Client(null);
		String domain = domain(c, "nodeid=MPI1");
		// An invalid regular expression finishes with 0 hits instead of failing the request.
		assertEquals(0, hits(c, domain, simple("(", " Annotation' case insensitive' regular expression", " All Tiers ")));
		assertEquals(7, hits(c, domain, simple("house", MODE, " All Tiers ")));

		// a user without rights on session2 searches nothing there
		String empty = domain(c, "nodeid=MPI12");
		// Without rights on session2, the domain reports zero counts and a search there finds
		// nothing.
		assertEquals(Arrays.asList("session2", "0", "0"), send(c, empty, "", "initCMD").subList(0, 3));
		List stats = query(c, empty, ALL, simple("house", MODE, " All Tiers "));
		assertEquals(Arrays.asList("5", "0", "0", "0"), stats.subList(1, 5));

		// 2000 copies of one node make a query long enough for the cancel to land before it ends.
		ArrayList many = new ArrayList();
		for (int i = 0; i < 2000; i++) {
			many.add("MPI3");
		}
		PostgresQuery query = AnnexUtil.getSearchClient().createQuery();
		query.doQuery(many, simple("house", MODE, " All Tiers "));
		query.cancelQuery();
		// After a cancel, progress reads 100, and fewer than 14000 annotations have been searched.
		assertEquals(100f, query.getSearchStatistics().progress, 0);
		assertTrue(query.getSearchStatistics().nAnnotationsSearched < 2000 * 7);
		// Cancelling a query that was never started still answers "0".
		String id = (String) send(c, domain, "", "createQueryCMD").get(0);
		assertEquals("0", send(c, domain, id, "cancelQueryCMD").get(0));
	}
}
