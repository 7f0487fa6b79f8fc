/*
 * Runs the SearchCorpusDB main to fill the search schema of the local annex database with the
 * sample corpus, then checks the stored tiers and annotations with SQL and removes and re-adds a
 * node. ingestSampleCorpus is shared with the applet and servlet tests, which call it before
 * starting the web application.
 */
package mpi.annex.search;

import static org.junit.Assert.*;

import java.sql.ResultSet;

import mpi.annex.oldsearch.CommandLineToolsTest;

import org.junit.Test;

public class SearchCorpusDBTest {

	static final String ANNEX_DB = "jdbc:postgresql://127.0.0.1:5432/annex";

	/**
	 * Reads the first column of the first row, so the query must return at least one row.
	 */
	static int count(SearchCorpusDB db, String sql) throws Exception {
		ResultSet rs = db.executeSQLQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	/** Fills schema search with the sample corpus, as the main does from the command line. */
	public static void ingestSampleCorpus() {
		// Two groups of address, user and password, both pointing at the local server.
		SearchCorpusDB.main(new String[] {"127.0.0.1:5432", "webuser", "webuser", "127.0.0.1:5432", "webuser", "webuser"});
	}

	@Test
	public void mainIngestsTheCorpusAndNodesCanBeAddedAndRemoved() throws Exception {
		ingestSampleCorpus();
		// addNode reads the corpus structure database, so the corpus settings must be set first.
		CommandLineToolsTest.useLocalCorpus();
		SearchCorpusDB db = new SearchCorpusDB(ANNEX_DB, "webuser", "webuser");
		assertEquals(7, count(db, "select count(distinct node_id) from search.tiers"));
		// Joins each word on the Anna-words tier to its parent annotation through ref_ann_id,
		// ordered by position. The first word is "the", at position 0, ending at 100, under "the
		// small house".
		ResultSet rs = db.executeSQLQuery("select a.annotation, a.ann_position, a.begin_time, a.end_time, p.annotation "
				+ "from search.annotations a join search.tiers t on a.ann_tier_id = t.tier_id "
				+ "join search.annotations p on a.ref_ann_id = p.ann_id "
				+ "where t.node_id = 'MPI3' and t.tier_name = 'Anna-words' order by a.ann_position");
		assertTrue(rs.next());
		assertEquals("the", rs.getString(1));
		assertEquals(0, rs.getInt(2));
		assertEquals(100, rs.getLong(4));
		assertEquals("the small house", rs.getString(5));
		assertEquals(1, count(db, "select count(*) from search.tiers where node_id = 'MPI4' and tier_name = '*MOT' "
				+ "and participant = 'Mother' and transcription_type = 1"));

		// Counted before removal, so that after re-adding, the total must match again.
		int tiers = count(db, "select count(*) from search.tiers");
		db.removeNode("MPI3");
		assertEquals(0, count(db, "select count(*) from search.tiers where node_id = 'MPI3'"));
		db.addNode("MPI3");
		assertEquals(tiers, count(db, "select count(*) from search.tiers"));
		// The re-added node gets three tiers with ids of 21 or above.
		assertEquals(3, count(db, "select count(*) from search.tiers where node_id = 'MPI3' and tier_id >= 21"));
		// A second add of a node already present must throw.
		try {
			db.addNode("MPI3");
			fail("a node is ingested once");
		} catch (Exception expected) {
		}
		db.close();
	}
}
