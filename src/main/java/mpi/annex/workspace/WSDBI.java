/*
 * Stores workspace items as rows of the PostgreSQL table ws.annexws, one row per item keyed by
 * user id (uid), resource id (urid) and workspace index (wsidx), with the transcription kept as a
 * Java-serialized byte array in a bytea column. The constructor reads connection settings from
 * AnnexUtil, opens a connection and probes the table, creating it when it is missing. Data methods
 * follow one sequence: take the class-wide busy flag with waitUntilFree, open (which reuses the
 * static connection when set), run one prepared statement, close, then release the flag with
 * setLock(false). The connection and the flag are static, so all instances share one connection
 * and their operations run one at a time. Overloads without wsidx use workspace 0.
 */
package mpi.annex.workspace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;
import mpi.util.DBConnection;

import org.apache.log4j.Logger;

public class WSDBI {

    private static Logger logger = Logger.getLogger("ANNEX.WSDBI");

    // members
    private static Connection con = null;
    /**
     * con and dbcon are static, so every instance sees and replaces the same connection; close()
     * on any instance ends it for all.
     */
    private static DBConnection dbcon = null;
    private String url, db_username, db_password;
    private String pg_database;
    private String pg_schema;
    private String pg_table;

    private static String sql_insert = "INSERT INTO users (id,kv) VALUES (?,?);";
    private static String sql_update = "UPDATE users SET kv=? where id=?";
    private static String sql_select = "SELECT * FROM users";
    private static String sql_tstamp = "UPDATE users SET lastaccess=NOW() where id=?";

    /**
     * True while some thread is inside a database operation; read and written only under the
     * WSDBI.class monitor by waitUntilFree and setLock.
     */
    private static boolean busy = false;

    public WSDBI() {
        this.url = "";
        this.db_username = "";
        this.db_password = "";
        this.pg_database = "annex";
        this.pg_schema = "ws";
        this.pg_table = "annexws";

        // Reads at most one row; only whether the query throws matters, not what it returns.
        String checksql = "select idx from " + pg_schema + "."+pg_table+" limit 1";

        // When this is null no connection is made, and the data methods return early with an empty
        // or null result.
        url = AnnexUtil.getWorkspaceDbURL();
        
        // The flag is taken before close so that no operation of another instance is using the
        // shared connection when it is closed; close then drops any connection left from an
        // earlier instance.
        waitUntilFree();
        close();
        if(url != null) {
            logger.info("Setting up connexion.");
            try {
                db_username = AnnexUtil.getWorkspaceDbUser();
                db_password = AnnexUtil.getWorkspaceDbPassword();

                dbcon = new DBConnection(url, db_username, db_password, "");
                con = dbcon.getConnection();
                logger.info("New WSDBI.");
                try {
                    PreparedStatement pstmt = con.prepareStatement(checksql);
                    pstmt.executeQuery();
                    pstmt.close();
                } catch (SQLException ec) {
                    // only a missing table is made anew; any other error keeps the stored workspaces
                    if (!"42P01".equals(ec.getSQLState())) {
                        throw ec;
                    }
                    logger.error("No DB, creating");
                    // Runs on the connection opened here and takes no flag, because the flag is
                    // already held since the waitUntilFree call above.
                    createTableInternal();
                }

            } catch (Exception e) {
                // Exceptions without a message get a stack trace instead, so something is always
                // logged.
                if (e.getMessage() != null) {
                    logger.error(e.getMessage());
                } else {
                    e.printStackTrace();
                }
                logger.error("No WSDB available.");
                // With con null, a later open() tries to connect again with the stored settings.
                con = null;
            }
        }
        // Released on every path, including a failed setup, so later operations are not blocked.
        setLock(false);
    }

    public Connection getConnection() {
        return con;
    }

    /**
     * Does not take the busy flag; callers take it first. Returns true only when a connection
     * exists after the attempt, and false at once when url is null.
     */
    public boolean open() {
        if(url == null) {
            return(false);
        }
        boolean ok = false;
        try {
            if (con == null) {
                dbcon = new DBConnection(url, db_username, db_password, "");
                con = dbcon.getConnection();
                logger.info("Opened WSDB connexion.");
            } else {
                logger.info("Connexion already open.");
            }
            if (con != null) ok = true;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                logger.error(e.getMessage());
            } else {
                e.printStackTrace();
            }
            logger.error("No WSDB available.");
            ok = false;
        }
        return(ok);
    }

    /**
     * If con.close() throws, con stays set, because the reset to null is skipped; the error is
     * only logged.
     */
    public void close() {
        if(url == null) return;
        try {
            if (con != null) {
                con.close();
                con = null;
                logger.info("Closed WSDB connexion");
            }
        } catch (Exception e) {
            logger.error("Error closing WSDB.");
        }
    }

    /**
     * If open fails, con is null and createStatement throws, which the catch prints; close still
     * runs afterwards.
     */
    public void dropTable() {
        Statement statement = null;
        String cmd = "DROP TABLE " + pg_schema + "." + pg_table;
        try {
            open();
            statement = con.createStatement();
            statement.executeUpdate(cmd);
            statement.close();
            logger.info("DROP TABLE executed.");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        close();
    }

    /*
     * Table creation method that gets called within the constructor.
     * It neither opens nor closes the connection, since we're in the constructor here.
     */
    public void createTableInternal()
    {
        // The column layout must match the column lists used by addItem, updateItem and
        // RSToWSItem; idx is the serial column that the constructor's probe selects.
        String cmd = "CREATE TABLE ws.annexws (";
        cmd+="idx        serial,";
        cmd+="uid        varchar(32),";
        cmd+="atrans     bytea,";
        cmd+="urid       varchar(32),";
        cmd+="wsidx      int,";
        cmd+="type       int,";
        cmd+="version    int,";
        cmd+="dt_created timestamp,";
        cmd+="dt_lastmod timestamp,";
        cmd+="comment    text,";
        cmd+="notes      text,";
        cmd+="filename   text,";
        cmd+="scr_info   varchar(64)";
        cmd+=");";
        try
        {
            Statement statement = con.createStatement();
            // Errors from CREATE SCHEMA (schema already there) and DROP TABLE (table absent) are
            // ignored, so the create always starts from no table; CASCADE also drops objects that
            // depend on the table.
            try {  statement.executeUpdate("CREATE SCHEMA ws"); } catch (Exception sse) {}
            try {  statement.executeUpdate("DROP TABLE ws.annexws CASCADE"); } catch (Exception tse) {}
            statement.executeUpdate(cmd);
            logger.info("CREATE TABLE executed.");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Same steps as createTableInternal, but opens and closes the connection itself.
     */
    public void createTable()
    {
        String cmd = "CREATE TABLE ws.annexws (";
        cmd+="idx        serial,";
        cmd+="uid        varchar(32),";
        cmd+="atrans     bytea,";
        cmd+="urid       varchar(32),";
        cmd+="wsidx      int,";
        cmd+="type       int,";
        cmd+="version    int,";
        cmd+="dt_created timestamp,";
        cmd+="dt_lastmod timestamp,";
        cmd+="comment    text,";
        cmd+="notes      text,";
        cmd+="filename   text,";
        cmd+="scr_info   varchar(64)";
        cmd+=");";
        try
        {
            open();
            Statement statement = con.createStatement();
            try {  statement.executeUpdate("CREATE SCHEMA ws"); } catch (Exception sse) {}
            try {  statement.executeUpdate("DROP TABLE ws.annexws CASCADE"); } catch (Exception tse) {}
            statement.executeUpdate(cmd);
            logger.info("CREATE TABLE executed.");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        close();
    }

    public void deleteWS(String uid) {
        if(url == null) return;
        deleteWS(uid, 0);
    }
    
    /**
     * Removes every row of workspace wsidx for the user, i.e. the whole workspace.
     */
    public void deleteWS(String uid, int wsidx) {
        if(url == null) return;
        String cmd = "DELETE FROM " +pg_schema +"."+pg_table+" WHERE uid = ? AND wsidx = ?";
        logger.info(cmd);
        waitUntilFree();
        try
        {
            open();
            PreparedStatement stmt = con.prepareStatement(cmd);
            stmt.setString(1, uid);
            stmt.setInt(2, wsidx);
            stmt.executeUpdate();
            stmt.close();
            close();
        }
        catch(Exception e)
        {
            logger.error("deleteWS error");
            e.printStackTrace();
        }
        setLock(false);
    }

    public void addItem(AnnexWSItem awsi, String uid) {
        if(url == null) return;
        addItem(awsi,uid,0);
    }
    
    /**
     * Always inserts a new row and does not check whether the urid is already stored, so calling
     * it twice for one item leaves two rows; containsUrid can check first.
     */
    public void addItem(AnnexWSItem awsi, String uid, int wsidx) {
        if(url == null) return;
        if (awsi == null) {
            logger.info("Not adding null item.");
            return;
        }

        // Vars to write in the DB
        String readfields = " (uid,atrans,urid,wsidx,type,version,dt_created,dt_lastmod,comment,notes,filename,scr_info) ";
        String askfields  = " (?,?,?,?,?,?,?,?,?,?,?,?) ";
        String cmd = "INSERT INTO " + pg_schema + "." + pg_table  ;
        cmd = cmd + readfields;
        cmd = cmd + " VALUES " + askfields;
        logger.info(cmd);

        String urid = awsi.getURID();
        int type = awsi.getType();
        // the version number should be stocked within the WSItem
        int version = 0;
        String comment = awsi.getComment();
        String notes = awsi.getNotes();
        // Both Calendars must be non-null; a null one throws when it is turned into a Timestamp
        // below, the catch logs it, and no row is written.
        Calendar dcreated = awsi.getAdded();
        Calendar dmod = awsi.getLastModified();
        File f = awsi.getFile();
        String scr_info = awsi.getScrInfo();
        AnnexTranscription at = awsi.getAnnexTranscription();
        waitUntilFree();
        boolean isopen = open();
        if (isopen) {
            try {
                // annextrans to byte array to save in db
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(at);
                oos.flush();
                oos.close();

                // A missing file is stored as an empty string, which RSToWSItem later reads back
                // as new File("") rather than null.
                String filename = "";
                if (f != null) {
                    filename = f.getPath();
                }

                PreparedStatement stmt = con.prepareStatement(cmd);
                stmt.setString(1, uid);
                stmt.setBytes(2, baos.toByteArray());
                stmt.setString(3, urid);
                stmt.setInt(4, wsidx);
                stmt.setInt(5, type);
                stmt.setInt(6, version);
                stmt.setTimestamp(7, new java.sql.Timestamp(dcreated.getTimeInMillis()));
                stmt.setTimestamp(8, new java.sql.Timestamp(dmod.getTimeInMillis()));
                stmt.setString(9, comment);
                stmt.setString(10, notes);
                stmt.setString(11, filename);
                stmt.setString(12, scr_info);
                stmt.executeUpdate();
                stmt.close();
            } catch (Exception e3) {
                logger.error("addItem error");
                e3.printStackTrace();
            }
        } else {
            logger.error("Could not open DB.");
        }

        setLock(false);
        close();
    }

    public void updateItem(AnnexWSItem awsi, String uid) {
        updateItem(awsi,uid,0);
    }
    
    /**
     * Matches rows by uid and urid only, so every row of that urid for the user, in any workspace,
     * is overwritten and moved into wsidx. An item with no row is not inserted: the update count
     * is not checked, so nothing happens.
     */
    public void updateItem(AnnexWSItem awsi, String uid, int wsidx) {
        if(url == null) return;
        if (awsi == null) {
            logger.info("Not updating null item.");
            return;
        }

        String urid = awsi.getURID();

        // Vars to write in the DB
        String cmd = "UPDATE " + pg_schema + "." + pg_table + " SET ";
        cmd += "atrans = ?";
        cmd += ",type = ?";
        cmd += ",dt_created = ?";
        cmd += ",dt_lastmod = ?";
        cmd += ",comment = ?";
        cmd += ",notes = ?";
        cmd += ",filename = ?";
        cmd += ",wsidx = ?";
        cmd += ",scr_info = ?";
        // what about version ?

        cmd += " WHERE uid = ? AND urid = ?";

        int type = awsi.getType();

        String comment = awsi.getComment();
        String notes = awsi.getNotes();

        Calendar dcreated = awsi.getAdded();
        Calendar dmod = awsi.getLastModified();
        File f = awsi.getFile();
        String scr_info = awsi.getScrInfo();
        AnnexTranscription at = awsi.getAnnexTranscription();
        waitUntilFree();
        boolean isopen = open();
        if (isopen) {
            try {
                // annextrans to byte array to save in db
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(at);
                oos.flush();
                oos.close();
                String filename = "";
                if (f != null) {
                    filename = f.getPath();
                }
                // Indices 1 to 9 follow the SET columns in order; 10 and 11 fill the WHERE clause.
                PreparedStatement stmt = con.prepareStatement(cmd);
                stmt.setBytes(1, baos.toByteArray());
                stmt.setInt(2, type);
                stmt.setTimestamp(3, new java.sql.Timestamp(dcreated.getTimeInMillis()));
                stmt.setTimestamp(4, new java.sql.Timestamp(dmod.getTimeInMillis()));
                stmt.setString(5, comment);
                stmt.setString(6, notes);
                stmt.setString(7, filename);
                stmt.setInt(8, wsidx);
                stmt.setString(9, scr_info);
                stmt.setString(10, uid);
                stmt.setString(11, urid);

                stmt.executeUpdate();
                stmt.close();
            } catch (Exception e3) {
                logger.error("updateItem error");
                e3.printStackTrace();
            }
            // Closed only when open succeeded; on failure there is no connection to close.
            close();
        } else {
            logger.error("Could not open DB.");
        }
        setLock(false);
    }

    /**
     * Fills the given AnnexWSItem from the current row of the result set;
     * the AnnexTranscription is only read when loadAtrans is set.
     */
    public void RSToWSItem(ResultSet rs, AnnexWSItem awsi, boolean loadAtrans) {
        try {
            // Set to -1 first so that a failure anywhere below leaves the item marked with type
            // -1. Example: a NULL dt_created makes getTime throw a NullPointerException, the catch
            // prints it, and the caller still gets the item with type -1.
            awsi.setType(-1);
            AnnexTranscription at;
            // annextrans
            if(loadAtrans) {
                // Requires the atrans column in the result set; loadWS does not select it and
                // passes false, while loadWSItem selects it and passes true.
                InputStream atrans = rs.getBinaryStream("atrans");
                ObjectInputStream ois = new ObjectInputStream(atrans);
                at = (AnnexTranscription) ois.readObject();
                awsi.setAnnexTranscription(at);
            }
            awsi.setURID(rs.getString("urid"));
            // The table has no node id column, so the field is cleared.
            awsi.setNodeID(null);
            awsi.setVersion(rs.getInt("version"));

            java.sql.Timestamp dcreated = rs.getTimestamp("dt_created");
            java.sql.Timestamp dlastmod = rs.getTimestamp("dt_lastmod");

            awsi.setAddedInMillis((dcreated).getTime());
            awsi.setLastModifiedInMillis((dlastmod).getTime());

            awsi.setComment(rs.getString("comment"));
            awsi.setNotes(rs.getString("notes"));
            // A NULL filename column makes new File(null) throw, which leaves type at -1.
            awsi.setFile(new File(rs.getString("filename")));
            awsi.setScrInfo(rs.getString("scr_info"));

            // (must stay last for now) set the type from DB, overriding direct pointing when applicable.
            awsi.setType(rs.getInt("type"));

        }
        catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    /**
     * Saves the passed in annexws, a kind of snapshot copy
     */
    public void saveWS(AnnexWorkspace aws, String uid)
    {
        saveWS(aws,uid,0);
    }
    
    /**
     * Each item is updated by its own updateItem call, which takes and releases the flag itself;
     * saveWS must not hold the flag, because waitUntilFree is not reentrant. Items that have no
     * row yet are not added, since updateItem only changes existing rows.
     */
    public void saveWS(AnnexWorkspace aws, String uid, int wsidx)
    {
        if(url == null) return;
        if (aws==null) return;

        // go thru dat arraylist of annexwsitems and update them
        ArrayList ai = aws.getWSItems();
        int size = ai.size();
        for (int i = 0; i < size; i++)
        {
            AnnexWSItem item = (AnnexWSItem)ai.get(i);
            updateItem(item,uid,wsidx);
        }
    }

    //////// Load workspace
    public AnnexWorkspace loadWS(String uid)
    {
        return(loadWS(uid,0));
    }
    
    /**
     * Items come back without their transcription because atrans is not selected; loadWSItem
     * fetches one item in full. Rows are ordered by creation time. uid is bound as a parameter,
     * while wsidx is appended as text, e.g. 2 gives "AND wsidx = 2".
     */
    public AnnexWorkspace loadWS(String uid, int wsidx)
    {
        // the following line holds the SQL command for loading the items that we want.
        String cmd = "SELECT"
                +" uid,urid,wsidx,type,version,dt_created,dt_lastmod,comment,notes, filename, scr_info "
                +"FROM " + pg_schema + "." + pg_table;

        cmd += " WHERE uid = ?";
        cmd += " AND wsidx = " + wsidx;
        cmd += " ORDER BY dt_created";
        logger.info(cmd);
        
        // Created before the url check so that callers get an empty workspace, never null, when no
        // database is set up or reachable.
        AnnexWorkspace aws = new AnnexWorkspace(uid);
        if(url == null) return(aws);
        
        waitUntilFree();
        boolean isopen = open();
        if (isopen) {
            try {
                PreparedStatement pstmt = con.prepareStatement(cmd);
                pstmt.setString(1, uid);
                ResultSet rs = pstmt.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        String id = rs.getString("urid");
                        logger.info(id);

                        // The constructor stamps the current time, but RSToWSItem then replaces
                        // both times with the stored ones.
                        AnnexWSItem awsi = new AnnexWSItem(id);
                        RSToWSItem(rs,awsi,false);
                        aws.addWSItem(awsi);
                    }
                    rs.close();
                }
                pstmt.close();
            } catch (Exception e5) {
                logger.error("loadWS error");
                e5.printStackTrace();
            }
            close();
        } else {
            logger.error("Could not open DB.");
        }
        setLock(false);
        return aws;
    }

    public AnnexWSItem loadWSItem(String uid, String urid)
    {
        return(loadWSItem(uid,urid,0));
    }
    
    /**
     * Returns null when url is null, the database cannot be opened or no row matches; when several
     * rows match, only the first is used, and with no ORDER BY which one that is depends on the
     * database.
     */
    public AnnexWSItem loadWSItem(String uid, String urid, int wsidx)
    {
        if(url == null) return null;
        // Here we should choose what we load
        String cmd = "SELECT"
                +" urid,atrans,wsidx,type,version,dt_created,dt_lastmod,comment,notes,filename,scr_info "
                +"FROM " + pg_schema + "." + pg_table;
        cmd += " WHERE uid = ? AND urid=?";
        cmd += " AND wsidx = " + wsidx;
        logger.info(cmd);

        AnnexWSItem awsi = null;
        waitUntilFree();
        boolean isopen = open();
        if (isopen) {
            try {
                PreparedStatement pstmt = con.prepareStatement(cmd);
                pstmt.setString(1, uid);
                pstmt.setString(2, urid);
                ResultSet rs = pstmt.executeQuery();
                if (rs != null) {
                    if (rs.next()) {
                        awsi = new AnnexWSItem(urid);
                        RSToWSItem(rs,awsi,true); // we DO load the AnnexTranscription
                    }
                    rs.close();
                }
                pstmt.close();
            } catch (Exception e5) {
                logger.error("loadWSItem error");
                e5.printStackTrace();
            }
            close();
        } else {
            logger.error("Could not open DB.");
        }
        setLock(false);
        return awsi;
    }


    /**
     * Returns a list of available WS for this user
     * As a list of int at the moment, may be strings or another type of Object in the future.
     */
    public ArrayList getWSList(String uid)
    {
        String cmd = "SELECT DISTINCT wsidx FROM " + pg_schema + "." + pg_table;
        cmd += " WHERE uid = ?";
        cmd += " ORDER BY wsidx";
        logger.info(cmd);
        waitUntilFree();
        ArrayList aList = new ArrayList();
        boolean isopen = open();
        if (isopen) {
            try {
                PreparedStatement pstmt = con.prepareStatement(cmd);
                pstmt.setString(1, uid);
                ResultSet rs = pstmt.executeQuery();
                if (rs != null) {

                    while(rs.next()) {
                        aList.add(rs.getInt("wsidx"));
                    }
                }
            } catch (Exception e) {
                logger.error("getWSList error");
                e.printStackTrace();
            }
            close();
        }
        setLock(false);
        return aList;
    }


    /**
     * Checks if given urid is found in the db in a ws belonging to given uid
     */
    public boolean containsUrid(String uid, String urid)
    {
        return(containsUrid(uid,urid,0));
    }
    
    /**
     * True only when a row exists and its urid equals the argument exactly; a null url or a failed
     * open gives false.
     */
    public boolean containsUrid(String uid, String urid, int wsidx)
    {
        if(url == null) return false;
        // Here we should choose what we load
        String cmd = "SELECT"
                +" urid "
                +"FROM " + pg_schema + "." + pg_table;
        cmd += " WHERE uid = ? AND urid=?";
        cmd += " AND wsidx = " + wsidx;
        logger.info(cmd);

        waitUntilFree();
        boolean found = false;
        boolean isopen = open();
        if (isopen) {
            try {
                PreparedStatement pstmt = con.prepareStatement(cmd);
                pstmt.setString(1, uid);
                pstmt.setString(2, urid);
                ResultSet rs = pstmt.executeQuery();
                if (rs != null) {
                    if (rs.next()) {
                        String dbURID = rs.getString("urid");
                        // check explicit, can't trust db lookup that much (?)
                        if (urid.equals(dbURID)) {
                            found = true;
                        }
                    }
                    rs.close();
                }
                pstmt.close();
            } catch (Exception e5) {
                e5.printStackTrace();
            }
            close();
        } else {
            logger.error("Could not open DB.");
        }
        setLock(false);
        return found;
    }

    
    /**
     * Deletes a WSItem from the db
     */
    public void deleteWSItem(String uid, String urid) {
        deleteWSItem(uid,urid,0);
    }
    
    /**
     * Deletes every matching row in that workspace, so duplicates left by repeated addItem calls
     * all go.
     */
    public void deleteWSItem(String uid, String urid, int wsidx) {
        if(url == null) return;
        String cmd = "DELETE FROM " +pg_schema +"."+pg_table;
        cmd += " WHERE uid = ? AND urid=? AND wsidx = " + wsidx;
        logger.info(cmd);
        waitUntilFree();
        boolean isopen = open();
        if (isopen) {
            try {
                PreparedStatement statement = null;
                statement = con.prepareStatement(cmd);
                statement.setString(1, uid);
                statement.setString(2, urid);
                statement.executeUpdate();
                statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            close();
        } else {
            logger.error("Could not open DB.");
        }
        setLock(false);
    }

    /**
     * Static synchronized, so the check and the set of busy happen under one monitor and only one
     * thread gets through at a time. wait(1000) releases the monitor so that setLock can run in
     * another thread; the loop wakes on notifyAll or after one second and checks again. Interrupts
     * are swallowed and the wait goes on. A thread that already holds the flag and calls this
     * again loops forever.
     */
    private static synchronized void waitUntilFree() {
        while (busy == true) {
            try {
                WSDBI.class.wait(1000);
            } catch (Exception e) {
            }
            logger.info("waitUntilFree()");
        }
        setLock(true);
    }

    /**
     * notifyAll wakes every waiting thread; the first to get the monitor sees busy false and takes
     * the flag, and the others find it set and wait again.
     */
    private static synchronized void setLock(boolean b) {
        busy = b;
        WSDBI.class.notifyAll();
    }


    /**
     * Returns the urid and uid of every stored item, one item per
     * line, the lines separated by "<br>".
     */
    public String showWS() {
        String cmd = "SELECT"
                +" uid,atrans,urid,wsidx,type,version,dt_created,dt_lastmod,comment,notes, filename "
                +"FROM " + pg_schema + "." + pg_table;
        cmd += " ORDER BY dt_created";
        logger.info(cmd);
        waitUntilFree();
        String result = "";
        boolean isopen = open();
        if (isopen) {
            try {
                PreparedStatement pstmt = con.prepareStatement(cmd);
                ResultSet rs = pstmt.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        String id = rs.getString("urid");
                        logger.info(id);
                        result = result +rs.getString("urid") + rs.getString("uid");
                        result = result + "<br>";
                    }
                    rs.close();
                }
                pstmt.close();
            } catch (Exception e5) {
                logger.error("showWS error");
                e5.printStackTrace();
            }
            close();
        } else {
            logger.error("Could not open DB.");
        }
        setLock(false);
        return result;
    }


}
