package mpi.annex.search;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import mpi.annex.data.AnnexAnnotation;
import mpi.annex.data.AnnexTier;
import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;
import mpi.corpusstructure.CorpusStructureDB;

/**
 * A ingester for a PostgreSQL database for the search application of the corpus
 * annex.
 * This ingester must be called on a regular basis for refreshing the database.
 * A number of tables will be created or replaced:
 * <ul>
 * <li>tiers</li>
 * <li>annotations</li>
 * <li>prog_data</li>
 * </ul>
 * 
 */
public class SearchCorpusDB
{
	static
	{
		try
		{
			// A missing driver is only printed here. The failure then shows up in
			// DriverManager.getConnection.
			Class.forName("org.postgresql.Driver");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/** column index of tier_id in the prog_data table */
	private int TIER_ID = 2;

	/** column index of ann_id in the prog_data table */
	private int ANN_ID = 3;

	private static int rollbacks;

	private static int missedRollbacks;

	protected Connection con;

	private PreparedStatement stTier;

	private PreparedStatement stAnnotation;

	/** holds cdb paths */
	private ArrayList permissionDenied;

	/** holds cdb paths */
	private ArrayList notExisting;

	/** holds cdb paths */
	private ArrayList emptyTranscriptions;

	/** holds cdb paths */
	private ArrayList notParsable;

	/** db problems, holds cdb paths */
	private ArrayList dbProblem;

	/**
	 * Connects to the postgres database and prepares the insert statements.
	 * Throws an exception if the connection cannot be made or the statements
	 * cannot be prepared.
	 * 
	 * @param dbURL the url of the database.
	 * @param dbUserName the user name.
	 * @param password of the database.
	 * @throws java.lang.Exception 
	 */
	public SearchCorpusDB(String dbURL, String dbUserName, String password)
			throws  Exception {
		// Statements are prepared against the live tables, which is what addNode relies on. The
		// full run re-prepares them for the new_ tables.
		con = 
			DriverManager.getConnection(dbURL, dbUserName, password);
		// prepare probably the other tables have been created as well
		prepareStatements("search.annotations", "search.tiers");
	}

	/**
	 * Connects to the postgres database without preparing the insert statements.
	 * Throws an exception if the connection cannot be made.
	 * 
	 * @param dbURL the url of the database.
	 * @param dbUserName the user name.
	 * @param password of the database.
	 * @throws java.lang.Exception 
	 */
	public SearchCorpusDB(String dbURL, String dbUserName, String password, boolean skipPrepare)
		throws  Exception
	{
		// Used by main. ingest() prepares the statements itself against the new_ tables. The flag
		// is not read.
		con = 
			DriverManager.getConnection(dbURL, dbUserName, password);
	}

	/**
	  * Close the connection.
	  */
	public void close()
	{
		try
		{
			con.close();
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/**
	 * Prepares the two statements used by the ingest method.
	 * Can be used to change the table names at run time
	 * @param annTable name of the annotation table
	 * @param tierTable name of the tier table
	 * @throws java.lang.Exception db exception
	 */
	private void prepareStatements(String annTable, String tierTable) throws Exception 
	{
		// The INSERTs carry no column list, so the parameter order must match the column order in
		// CREATE TABLE: 8 columns for annotations and 9 for tiers.
		stAnnotation = con.prepareStatement(
				"INSERT INTO " + annTable + " VALUES(?, ?, ?, ?, ?, ?, ?, ?)");

		stTier = con.prepareStatement(
				"INSERT INTO " + tierTable + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");
	}
	
	/**
	 * Ingests previous processed data into a database. It fills three tables:
	 * tiers, annotations and prog_data
	 */
	private void ingest()
	{
		long start_stopwatch = start_stopwatch();
		AnnexUtil.debugLevel = 0;
		try
		{
			Statement stmt = con.createStatement();
			// These drops are expected to fail when the object is absent. They rely on autocommit
			// being on, so that in PostgreSQL a failed statement does not abort the statements
			// that follow.
			try
			{
				stmt.executeUpdate("CREATE SCHEMA search");
			}
			catch(Exception ex1)
			{
				// schema already exists
			}
			
			
			try
			{
				stmt.executeUpdate("DROP TABLE search.new_annotations CASCADE");	
			}
			catch(Exception ex1)
			{
				// table does not exist
			}
			
			try
			{
				stmt.executeUpdate("DROP TABLE search.new_tiers CASCADE");	
			}
			catch(Exception ex2)
			{
				// table does not exist
			}			
			

			try
			{
				stmt.executeUpdate("DROP TABLE search.new_prog_data CASCADE");	
			}
			catch(Exception ex3)
			{
				// table does not exist
			}

			// Everything is built in new_ tables, so the live tables keep serving searches until
			// the swap at the end.
			stmt.executeUpdate("CREATE TABLE search.new_tiers (tier_id INTEGER, tier_name "
					+ "TEXT, tier_type TEXT, default_locale TEXT, participant TEXT, "
					+ "n_annotations INTEGER, ref_tier_id INTEGER, transcription_type INTEGER, "
					+ "node_id TEXT)");
			
			stmt.executeUpdate("CREATE TABLE search.new_annotations (ann_id INTEGER, "
					+ "annotation TEXT, ann_position INTEGER, begin_time BIGINT, "
					+ "end_time BIGINT, ref_ann_id INTEGER, aligned BOOLEAN, "
					+ "ann_tier_id INTEGER)");
					
			stmt.executeUpdate("CREATE TABLE search.new_prog_data (label TEXT, "
					+ "tier_id INTEGER, ann_id INTEGER)");
					
			TIER_ID = 2;
			ANN_ID = 3;
			// A full rebuild numbers tiers and annotations from 0.
			stmt.executeUpdate("INSERT INTO search.new_prog_data "
					+ "VALUES ('indices', 0, 0)");
			
			// Inserts now go to the new_ tables.
			prepareStatements("search.new_annotations", "search.new_tiers");

			permissionDenied = new ArrayList();
			notExisting = new ArrayList();
			notParsable = new ArrayList();
			emptyTranscriptions = new ArrayList();
			dbProblem = new ArrayList();

			// These counters are static, so each run resets them.
			rollbacks = 0;
			missedRollbacks = 0;
			
			long start_temp;
			Stats statsEAF;
			Stats statsSHOEBOX;
			Stats statsCHAT;
			Stats statsText;
			Stats statsHtml;
			Stats statsXml;

			start_temp = start_stopwatch();
			statsEAF = process("text/x-eaf+xml");
			stop_stopwatch(start_temp);

			start_temp = start_stopwatch();
			statsSHOEBOX = process("text/x-shoebox-text");
			stop_stopwatch(start_temp);

			start_temp = start_stopwatch();
			statsCHAT = process("text/x-chat");
			stop_stopwatch(start_temp);

			start_temp = start_stopwatch();
			statsText = process("text/plain");
			stop_stopwatch(start_temp);

			start_temp = start_stopwatch();
			statsHtml = process("text/html");
			stop_stopwatch(start_temp);

			start_temp = start_stopwatch();
			statsXml = process("text/xml");
			stop_stopwatch(start_temp);

			System.out.println("Ready parsing...");
			
			//print missing files
			if (notExisting.size() > 0) {
				System.out.println("\n\nNot exisiting:\n");
			}
			for (int i = 0; i < notExisting.size(); i++) {
				System.out.println(notExisting.get(i));
			}

			//print unreadable files
			if (permissionDenied.size() > 0) {
				System.out.println("\n\nPermission denied:\n");
			}
			for (int i = 0; i < permissionDenied.size(); i++) {
				System.out.println(permissionDenied.get(i));
			}

			//print empty transcriptions
			if (emptyTranscriptions.size() > 0) {
				System.out.println("\n\nEmpty Transcriptions:\n");
			}
			for (int i = 0; i < emptyTranscriptions.size(); i++) {
				System.out.println(emptyTranscriptions.get(i));
			}

			//print not parsable files
			if (notParsable.size() > 0) {
				System.out.println("\n\nNot parsable:\n");
			}
			for (int i = 0; i < notParsable.size(); i++) {
				System.out.println(notParsable.get(i));
			}

			//print database problem files
			if (dbProblem.size() > 0) {
				System.out.println("\n\nDatabase problem:\n");
			}
			for (int i = 0; i < dbProblem.size(); i++) {
				System.out.println(dbProblem.get(i));
			}
			
			// create indices
			System.out.println("\n\ncreating annotation id index....");
			start_temp = start_stopwatch();
			stmt.executeUpdate("CREATE INDEX new_ann_id_index "
					+ "ON search.new_annotations( ann_id )");
			stop_stopwatch(start_temp);

			System.out.println("creating annotation tier id index....");
			start_temp = start_stopwatch();
			stmt.executeUpdate("CREATE INDEX new_ann_tier_id_index "
					+ "ON search.new_annotations( ann_tier_id )");
			stop_stopwatch(start_temp);

			System.out.println("\ncreating node id index....");
			start_temp = start_stopwatch();
			stmt.executeUpdate("CREATE INDEX new_node_id_index "
					+ "ON search.new_tiers( node_id )");
			stop_stopwatch(start_temp);

			System.out.println("creating tier id index....");
			start_temp = start_stopwatch();
			stmt.executeUpdate("CREATE INDEX new_tier_id_index "
					+ "ON search.new_tiers( tier_id )");
			stop_stopwatch(start_temp);

			System.out.println("creating tier name index....");
			start_temp = start_stopwatch();
			stmt.executeUpdate("CREATE INDEX new_tier_name_index "
					+ "ON search.new_tiers( tier_name )");
			stop_stopwatch(start_temp);

			System.out.println("creating tier type index....");
			start_temp = start_stopwatch();
			stmt.executeUpdate("CREATE INDEX new_tier_type_index "
					+ "ON search.new_tiers( tier_type )");
			stop_stopwatch(start_temp);

			System.out.println("creating default locale index....");
			start_temp = start_stopwatch();
			stmt.executeUpdate("CREATE INDEX new_default_locale_index "
					+ "ON search.new_tiers( default_locale )");
			stop_stopwatch(start_temp);

			System.out.println("creating participant index....");
			start_temp = start_stopwatch();
			stmt.executeUpdate("CREATE INDEX new_participant_index "
					+ "ON search.new_tiers( participant )");
			stop_stopwatch(start_temp);

			System.out.println("creating transcription type index....");
			start_temp = start_stopwatch();
			stmt.executeUpdate("CREATE INDEX new_transcription_type_index "
					+ "ON search.new_tiers( transcription_type )");
			stop_stopwatch(start_temp);

			printStats(statsEAF, "EAF");
			printStats(statsCHAT, "CHAT");
			printStats(statsSHOEBOX, "SHOEBOX");
			printStats(statsText, "PLAIN TEXT");
			printStats(statsHtml, "HTML TEXT");
			printStats(statsXml, "XML TEXT");
			
			System.out.println("Needed " + rollbacks + " rollbacks");
			System.out.println("Missed " + missedRollbacks + " rollbacks");
			// Exits before the live tables are dropped. The leftover new_ tables are dropped at
			// the start of the next run.
			if(missedRollbacks > 0) {
				System.out.println("DUE TO MISSED ROLLBACKS NO NEW DATABASE!!!!");
				System.out.println("The current search database is still usable");
				System.out.println("In the log info above the problematic rollbacks are marked with:");
				mentionRollbackProblem();
				System.out.println("The current search database is still usable");
				stop_stopwatch(start_stopwatch);
				System.exit(0);
			}
			
			System.out.println("\nReplacing tables...");
			start_temp = start_stopwatch();
			// Old tables and indices must be dropped before the renames, because the new names
			// would otherwise collide.
			try
			{
				stmt.executeUpdate("DROP TABLE search.annotations CASCADE");
			}
			catch(Exception ex1)
			{
				// table does not exist
			}
			
			try
			{
				stmt.executeUpdate("DROP INDEX search.ann_id_index CASCADE");
			}
			catch(Exception ex2)
			{
				// index does not exist
			}

			try
			{
				stmt.executeUpdate("DROP INDEX search.ann_tier_id_index CASCADE");
			}
			catch(Exception ex2)
			{
				// index does not exist
			}

			try
			{
				stmt.executeUpdate("DROP TABLE search.tiers CASCADE");
			}
			catch(Exception ex3)
			{
				// table does not exist
			}
			try
			{
				stmt.executeUpdate("DROP INDEX search.node_id_index CASCADE");
			}
			catch(Exception ex3)
			{
				// index does not exist
			}

			try
			{
				stmt.executeUpdate("DROP INDEX search.tier_id_index CASCADE");
			}
			catch(Exception ex3)
			{
				// index does not exist
			}

			try
			{
				stmt.executeUpdate("DROP INDEX search.tier_name_index CASCADE");
			}
			catch(Exception ex3)
			{
				// index does not exist
			}

			try
			{
				stmt.executeUpdate("DROP INDEX search.tier_type_index CASCADE");
			}
			catch(Exception ex3)
			{
				// index does not exist
			}

			try
			{
				stmt.executeUpdate("DROP INDEX search.default_locale_index CASCADE");
			}
			catch(Exception ex3)
			{
				// index does not exist
			}

			try
			{
				stmt.executeUpdate("DROP INDEX search.participant_index CASCADE");
			}
			catch(Exception ex3)
			{
				// index does not exist
			}

			try
			{
				stmt.executeUpdate("DROP INDEX search.transcription_type_index CASCADE");
			}
			catch(Exception ex3)
			{
				// index does not exist
			}

			try
			{
				stmt.executeUpdate("DROP TABLE search.prog_data CASCADE");
			}
			catch(Exception ex3)
			{
				// table does not exist
			}

			// These statements run under autocommit, so between the drops above and these renames
			// the live tables are briefly absent.
			stmt.executeUpdate("ALTER TABLE search.new_annotations "
					+ "RENAME TO annotations");
					
			
			// Renaming a table keeps its index names, so the indices are renamed separately. This
			// gives the next run the names it drops.
			stmt.executeUpdate("ALTER INDEX search.new_ann_id_index "
					+ "RENAME TO ann_id_index");

			stmt.executeUpdate("ALTER INDEX search.new_ann_tier_id_index "
					+ "RENAME TO ann_tier_id_index");

			stmt.executeUpdate("ALTER TABLE search.new_tiers RENAME TO tiers");

			stmt.executeUpdate("ALTER INDEX search.new_node_id_index "
					+ "RENAME TO node_id_index");

			stmt.executeUpdate("ALTER INDEX search.new_tier_id_index "
					+ "RENAME TO tier_id_index");

			stmt.executeUpdate("ALTER INDEX search.new_tier_name_index "
					+ "RENAME TO tier_name_index");

			stmt.executeUpdate("ALTER INDEX search.new_tier_type_index "
					+ "RENAME TO tier_type_index");

			stmt.executeUpdate("ALTER INDEX search.new_default_locale_index "
					+ "RENAME TO default_locale_index");

			stmt.executeUpdate("ALTER INDEX search.new_participant_index "
					+ "RENAME TO participant_index");
			
			stmt.executeUpdate("ALTER INDEX search.new_transcription_type_index "
					+ "RENAME TO transcription_type_index");


			stmt.executeUpdate("ALTER TABLE search.new_prog_data "
					+ "RENAME TO prog_data");
			
			stop_stopwatch(start_temp);
			System.out.print("\nReady!!, total ");
			stop_stopwatch(start_stopwatch);
			stmt.close();
			con.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retrieves all transcriptions of the type specified by the mimetype,
	 * processes them and sends them to the ingest method.
	 * Works only for mime-types with no children (a leaf has no children)
	 * @param mimeType the mime type of the transcriptions to ingest
	 * @return statistics
	 */
	private Stats process(String mimeType) {

		String cdbPath = null;

		CorpusStructureDB csdb = AnnexUtil.getCorpusStructureDB();
		
		String[] mimeTypes = new String[1];
		//get all leaf nodes from the corpus structure that have mime-type ....
		String[] nodeIds = new String[0];
		int cdbKeysType = 8;
		String parentNodeId = null;
		Stats stats = new Stats();

		//find the root of the corpus structure
		parentNodeId = csdb.getRootNodeId();

		//get nodes with the specified mime type
		mimeTypes[0] = mimeType;

		// Only leaf descendants of the corpus root with this mime type are returned.
		nodeIds = csdb.getDescendants(parentNodeId, cdbKeysType, mimeTypes, "ignore", true);
		//ok, now these ids are used to generate paths to the transcription files
		System.out.println(mimeType + " processing " + nodeIds.length + " files:");
		// Progress is printed about every 1 percent. The floor of 1 avoids a modulo by zero when
		// there are fewer than 100 files. For example, 250 files give a step of 2.
		int step = nodeIds.length / 100;
		if(step < 1) {
			step = 1;
		}
		for(int i = 0; i < nodeIds.length; i++) {
			if(i % step == 0) {
				// Prints the fraction done, from 0.00 up to below 1.00.
				System.out.printf("%.2f ", (float)i/nodeIds.length);
			}
			stats.nFiles++;
			// convert CDB key to abs pathname
			cdbPath = AnnexUtil.getFilePathFor(nodeIds[i]);
			File f = new File(cdbPath);
			if(f.exists() == false) {
				notExisting.add(mimeType + "  ne  " + cdbPath);
				continue;
			}
			stats.nExist++;

			if(f.canRead() == false) {
				permissionDenied.add(mimeType + "  pd  " + cdbPath);

				stats.nPermissionDenied++;

				continue;
			}
			// check file size
			long fileSize = f.length();
			// Files over 10,000,000 bytes are skipped without being added to any of the lists.
			if (fileSize > 10000000) {
								
				System.out.println("\nridiculous big file:");
				System.out.println("\t" + f.getAbsolutePath() + "\n");
				continue;
			}
			
			// parse the transcription
			AnnexTranscription transcription = null;
			// A constructor failure leaves transcription null, and the file is then recorded as
			// not parsable.
			try {
				transcription = new AnnexTranscription(nodeIds[i], f);
			} catch(Exception ex) {
				// invalid transcription
			}

			if(transcription != null && transcription.isValid()) {
				// ingest it!
				Stats localStats = ingest(transcription, false);
				if(localStats == null) {
					//db problems
					dbProblem.add(mimeType + "  db  " + cdbPath);
					System.out.println("Database problem with: " + cdbPath);
					stats.nDBProblems++;
				} else {
					// Empty transcriptions are listed, but they add nothing to the tier and
					// annotation totals.
					if (localStats.nEmpty > 0){
						stats.nEmpty++;
						//add empty trancriptions to skip list
						emptyTranscriptions.add(mimeType + "  em  " + cdbPath);
					} else {
						stats.nTiers += localStats.nTiers;
						stats.nAnnotations  += localStats.nAnnotations;
						stats.annotationsSize += localStats.annotationsSize;
					}
				}
			} else {
				//invalid transcription
				notParsable.add(mimeType + "  np  " + cdbPath);
				stats.nNotParsable++;
			}
		} 
		System.out.println();
		return stats;
	}

	/**
	 * Executes an SQL query on the Search corpus database.
	 * The result set of the query is scroll insensitive and read only.
	 *
	 * @param sqlQuery String the SQL query (prepared statements not supported)
	 * @return the result of the query
	 */
	public ResultSet executeSQLQuery(String sqlQuery) throws Exception
	{
		// Scroll-insensitive, so callers can move freely through the results.
		Statement s = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		ResultSet results = s.executeQuery(sqlQuery);
		return results;
	}

	/**
	 * Prepare statement for the connection for the transaction database
	 * @return the prepared statement
	 */
	public PreparedStatement getPreparedStatement(String sqlQuery) throws Exception
	{
		return con.prepareStatement(sqlQuery);
	}
	
	/**
	 * Test to see if this nodeId has already been ingested.
	 *
	 * @param node_id the node_id of the transcription
	 * @return true if the transcription is already in the database
	 */
	private boolean isIngested(String node_id) throws Exception {
		// True as soon as any tier row carries this node_id.
		PreparedStatement ps = con.prepareStatement("select node_id from "
									+ "search.tiers where node_id = ?");
		ps.setString(1, node_id);
		ResultSet rs = ps.executeQuery();
		boolean ingested = rs.next();
		ps.close();
		return ingested;
	}
	
	
	/**
	 * Process a new transcription and ingest it into the database. 
	 * Transcription must not already be in the database. Will throw an error if
	 * the transcription is already in the database.
	 *
	 * @param nodeId the NodeId
	 */
	public void addNode(String nodeId) throws Exception {
		
		// The check is by node_id in search.tiers, so a transcription that produced no tier rows
		// is never reported as ingested.
		if (isIngested(nodeId)) 
			throw new Exception("Already ingested first remove nodeID: " + nodeId);
		
		String cdbPath = AnnexUtil.getFilePathFor(nodeId);
		File f = new File(cdbPath);
		
		if(f.exists() == false) 
			throw new Exception("File does not exist for nodeID: " + nodeId + " => " + cdbPath);
		
		AnnexTranscription transcription = null;
		// Unlike in the full run, parse failures propagate to the caller here.
		transcription = new AnnexTranscription(nodeId, f);

		if(transcription == null || !transcription.isValid()) 
			throw new Exception("Invalid transcription for nodeID: " + nodeId + " => " + cdbPath);
		
		// True makes ingest continue from the live prog_data counters. This needs the statements
		// prepared by the three-argument constructor.
		Stats localStats = ingest(transcription, true);

		if(localStats == null) 
			throw new Exception("Database problem for nodeID: " + nodeId + " => " + cdbPath);		
		
	}
	
	
	/**
	 * Remove a transcription from the database (if present)
	 *
	 * @param nodeId the NodeId
	 */
	public void removeNode(String nodeId) throws Exception {		

		// Annotations, then tiers, are deleted in one transaction, so a failure leaves the node
		// either fully present or fully present again after rollback.
		con.setAutoCommit(false);		
		Statement stmt = con.createStatement();
		try {
			// First look up all the tier_ids of the transcription
			PreparedStatement selTiers = con.prepareStatement("SELECT tier_id FROM search.tiers WHERE node_id = ?");
			selTiers.setString(1, nodeId);
			ResultSet rset = selTiers.executeQuery();
			while(rset.next()) {
				int del_i_id = rset.getInt (1);
		
				// Now delete all the linked annotations
				stmt.executeUpdate("DELETE FROM search.annotations WHERE ann_tier_id = " + del_i_id );
			}

			// And finally delete the tiers	
			PreparedStatement delTiers = con.prepareStatement("DELETE FROM search.tiers WHERE node_id = ?");
			delTiers.setString(1, nodeId);
			delTiers.executeUpdate();
			selTiers.close();
			delTiers.close();
			con.commit();
		} catch(Exception ex) {	
			try {
				con.rollback();
			} catch (Exception rllbk) {;}
			throw ex;
		} finally {
			stmt.close();
		}
	}

	
	
	/**
	 * Ingests previous processed data into a database. Three things are written:
	 * <ol>
	 * <li>Tier records</li>
	 * <li>Annotation records</li>
	 * <li>Program data (tier_id and ann_id indices)</li>
	 * </ol>
	 * 
	 * @param aTranscription AnnexTranscription the transcription to be written.
	 * @param addingNode true if this is a new node (not during ingest)
	 * @return Stats a structure containing some usefull statistics, null
	 *         in case of a data base error
	 */
	private Stats ingest(AnnexTranscription aTranscription, boolean addingNode)
	{
		Stats stats = new Stats();
		HashMap tierAnnotationID = new HashMap();
		boolean oldAC = false;

		int size = aTranscription.getTiers().size();
		if(size == 0)
		{
			//empty transcription
			stats.nEmpty++;
			return stats;
		}
		
		String dbTable = "search.new_prog_data";
		// A single added node continues from the counters of the live table. A full run counts in
		// the table being built.
		if (addingNode)
			dbTable = "search.prog_data";
		
		try
		{
			oldAC = con.getAutoCommit();
			con.setAutoCommit(false);
			
			Statement stmt = con.createStatement();
			ResultSet rset = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE label = 'indices'");
			// Requires the 'indices' row. Without it getInt throws, the transaction is rolled back
			// and null is returned.
			rset.next();
			// TIER_ID and ANN_ID are positions in SELECT *, so they depend on the column order
			// label, tier_id, ann_id of prog_data.
			int i_id = rset.getInt(TIER_ID);
			int a_id = rset.getInt(ANN_ID);
            
			stats.nTiers = size;
			// first pass: assign ids to all tiers and annotations
			for(int i = 0; i < size; i++)
			{
				AnnexTier tier = (AnnexTier) aTranscription.getTiers().get(i);
				tierAnnotationID.put(tier, Integer.valueOf(i_id++));
				int sizeAnn = tier.annotations.size();
				stats.nAnnotations += sizeAnn;

				for(int n = 0; n < sizeAnn; n++)
				{
					AnnexAnnotation aa = (AnnexAnnotation) tier.annotations.get(n);
					tierAnnotationID.put(aa, Integer.valueOf(a_id++));
					stats.annotationsSize += ((String) aa.value).length();
				}
			}
			// second pass: write the records starting again from the stored indices
			rset = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE label = 'indices'");
			rset.next();
			i_id = rset.getInt(TIER_ID);
			a_id = rset.getInt(ANN_ID);
			for(int i = 0; i < size; i++)
			{
				AnnexTier tier = (AnnexTier) aTranscription.getTiers().get(i);
				int parentID = -1;

				if(tier.parentTier != null)
				{
					parentID = ((Integer) tierAnnotationID.get(tier.parentTier)).intValue();
				}

				int sizeAnn = tier.annotations.size();

				stTier.setInt(1, i_id);
				stTier.setString(2, tier.name);
				stTier.setString(3, tier.type);
				stTier.setString(4, tier.defaultLocale);
				stTier.setString(5, tier.participant);
				stTier.setInt(6, sizeAnn);
				// -1 marks a tier without a parent tier. The same applies to refID for
				// annotations.
				stTier.setInt(7, parentID);
				stTier.setInt(8, aTranscription.getType());
				stTier.setString(9, aTranscription.getNodeId());
				stTier.executeUpdate();

				for(int n = 0; n < sizeAnn; n++)
				{
					int refID = -1;
					AnnexAnnotation aa = (AnnexAnnotation) tier.annotations.get(n);

					if(aa.refAnnotation != null)
					{
						refID = ((Integer) tierAnnotationID.get(aa.refAnnotation)).intValue();
					}

					// Only reported; the full value is still inserted.
					if(((String) aa.value).length() > 2000)
					{
						String filename = AnnexUtil.getFilePathFor(aTranscription.getNodeId());
						System.out.println("Info: there is an annotation longer than 2000 characters in \n" + filename);
					}
					stAnnotation.setInt(1, a_id++);
					stAnnotation.setString(2, (String) aa.value);
					// ann_position is the index of the annotation within its tier.
					stAnnotation.setInt(3, n);
					stAnnotation.setLong(4, aa.beginTime);
					stAnnotation.setLong(5, aa.endTime);
					stAnnotation.setInt(6, refID);
					stAnnotation.setBoolean(7, aa.isTimeAligned);
					stAnnotation.setInt(8, i_id);
					stAnnotation.executeUpdate();
				}

				i_id++;
			}
			// this will be the (base number for the) id of the next tier and annotation
			stmt.executeUpdate("UPDATE " + dbTable + " SET tier_id = " + i_id + ", ann_id = "
					+ a_id + " WHERE label = 'indices'");
			stmt.close();
			con.commit();
			con.setAutoCommit(oldAC);
		}
		catch(Exception exc)
		{
			System.out.println("\ningest-e: " + exc.toString());
			try
			{
				rollbacks ++;
				con.rollback();
				con.setAutoCommit(oldAC);
			}
			catch(Exception rllbk)
			{
				// A failed rollback is counted, and the full run then exits before touching the
				// live tables.
				missedRollbacks++;
				mentionRollbackProblem();
				System.out.println("\ningest-ex: " + rllbk.toString());
			}
			// Null tells callers this was a database error, as distinct from an empty
			// transcription.
			return null;
		}

		return stats;
	}

	private void mentionRollbackProblem() {
		System.out.println("ROLLBACK PROBLEM");
		
	}

	/**
	 * Prints out the statistics of a particular mime type.
	 * 
	 * @param stats Stats the statistics structure.
	 * @param mime String the mime type.
	 */
	private void printStats(Stats stats, String mime)
	{
		float averageLen;
		int nIngested;
		
		// With no annotations this is 0f/0, which gives NaN rather than throwing.
		averageLen = (float)stats.annotationsSize / stats.nAnnotations;
		// Files that exist minus every failure kind. For example, 10 existing files with 1 denied,
		// 2 empty and 1 not parsable give 6.
		nIngested = stats.nExist - stats.nPermissionDenied - stats.nEmpty - stats.nNotParsable - stats.nDBProblems;

		System.out.println("Statistics for " + mime + " files:\n");
		System.out.printf("#files: %d    existing: %d   ingested: %d\n", stats.nFiles, stats.nExist, nIngested);
		System.out.printf("#permission denied: %d    empty: %d    not parsable: %d    database problem: %5d\n", 
				stats.nPermissionDenied, stats.nEmpty, stats.nNotParsable, stats.nDBProblems);
		System.out.printf("#tiers: %d    #annotations: %d    Average annotation length: %.2f\n", 
				stats.nTiers, stats.nAnnotations, averageLen);
		System.out.println("\n");
	}

	/**
	 * Replaces each ' with '' in the given string, to be allowed for database inserts.
	 * @param val String the original String, may be null
	 * @return String the input string with escaped quotes, null if the input was null
	 */
	private String escape(String val)
	{
		if(val == null)
		{
			return val;
		}
		return val.replaceAll("'", "''");
	}

	// stopwatch
	private long start_stopwatch()
	{
		return System.currentTimeMillis();
	}

	private void stop_stopwatch(long startTime)
	{		
		// For example, 3,723,456 ms prints as 01:02:03.456.
		long elapsed = System.currentTimeMillis() - startTime;
		long hrs = elapsed / 3600000;
		long rem = elapsed - hrs * 3600000;
		long mins = rem / 60000;
		rem = rem - mins * 60000;
		long secs = rem / 1000;
		rem = rem - secs * 1000;
		System.out.printf("duration: %02d:%02d:%02d.%03d\n\n", hrs, mins, secs, rem);
	}
	
	/** 
	 * Prints out command line usage. 
	 */
	private static void usage()
	{
		System.out.println("\nUsage:");
		System.out.println("java -jar SearchDBIngester.jar corpusdb-server:port " 
			+ "user password searchdb-server:port user password\n");
		System.out.println("Sample Usage:");
		System.out.println("java -jar SearchDBIngester.jar "  
			+ "corpusdb.example:5432 webuser xxxx localhost:5432 searchuser yyyy");
	}

	/**
	 * Starts a single run of ingesting all transcriptions from the database.
	 * @param args String[] the command line arguments, see usage
	 */
	public static void main( String[] args)
	{
		String dbWeb;
		String dbAnn;
		String userWeb;
		String userAnn;
		String passWeb;
		String passAnn;

		if (args.length < 6) {
			SearchCorpusDB.usage();
			System.exit(0);
		}

		// The first three arguments address the corpusstructure database and the last three the
		// annex database, and all six are required.
		dbWeb = "jdbc:postgresql://" + args[0] + "/corpusstructure";
		userWeb = args[1];
		passWeb = args[2];
		dbAnn = "jdbc:postgresql://" + args[3] + "/annex";
		userAnn =  args[4];
        passAnn = args[5];

        // set params for the corpustructuredb
        AnnexUtil.corpusDbURL = dbWeb;
        AnnexUtil.corpusDbUser = userWeb;
        AnnexUtil.corpusDbPassword = passWeb;
		
        try {
        	SearchCorpusDB csdb = new SearchCorpusDB( dbAnn, userAnn, passAnn, false);
        	csdb.ingest();
        } catch (Exception ex){
            ex.printStackTrace();
            SearchCorpusDB.usage();
        }
	}

}
