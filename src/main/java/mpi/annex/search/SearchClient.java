package mpi.annex.search;

/**
 * The search servlet's connection to the search database, on the tables that
 * SearchCorpusDB fills.
 */
public class SearchClient extends SearchCorpusDB {

	public SearchClient(String dbURL, String user, String password) throws Exception {
		super(dbURL, user, password);
	}

	/**
	 * @return a new query on the search database of this client
	 */
	public PostgresQuery createQuery() {
		return new PostgresQuery(con);
	}
}
