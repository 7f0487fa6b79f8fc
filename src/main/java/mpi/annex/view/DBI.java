/*
 * Keeps per-user UserData as a serialized string in a "users" table, reached through a
 * DBConnection built from a JNDI data source name. The constructor opens the connection into
 * static fields, so every instance shares it, and open() builds a new one only when none exists.
 * retrieve selects a user's row and rebuilds UserData from its kv column, or inserts a fresh row
 * for a name it has not seen. store and update both run the UPDATE. Each successful write or
 * lookup also sets lastaccess, and createTable and dropTable manage the table itself.
 */
package mpi.annex.view;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import mpi.util.DBConnection;

import org.apache.log4j.Logger;

/**
 * Interface to an external db.
 * For now specific for a particular db and table.
 */

public class DBI implements DBInterface {

    // logger
    private static Logger logger = Logger.getLogger("ANNEX.DBI");

    /**
     * Bind order differs: insert takes id then kv, while update takes kv then id, which
     * sql_updatequery matches.
     */
    private static String sql_insert = "INSERT INTO users (id,kv) VALUES (?,?);";
    private static String sql_update = "UPDATE users SET kv=? where id=?";
    private static String sql_select = "SELECT * FROM users";
    /**
     * lastaccess is taken from the database clock, not the JVM clock.
     */
    private static String sql_tstamp = "UPDATE users SET lastaccess=NOW() where id=?";

    /**
     * JNDI name under which the container exposes the user database.
     */
    private static String url = "java:comp/env/jdbc/ANNEXUSERDB";

    /**
     * Static, so shared by all DBI instances: each new instance replaces the connection that all
     * of them use.
     */
    private static Connection con=null;
    private static DBConnection dbcon = null;

    private String db_username="webuser";
    private String db_password="DB_PASSWORD_PLACEHOLDER";

    /**
     * Failure here does not throw; con stays null, and each public method checks for that and
     * logs.
     */
    public DBI() {
        logger.info("Setting up connexion.");
        try {
            // Setting up connection.
            dbcon = new DBConnection(url, db_username, db_password, "");
            con = dbcon.getConnection();
            logger.info("New DBI.");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("No DB available.");
            con = null;
        }
    }

    /**
     *We may need this...
     * @param un
     * @param pw
     */
    public void setUsernamePassword(String un, String pw) {
        // New credentials are used only by a later open() that runs while con is null; an already
        // open connection is not affected.
        this.db_username = un;
        this.db_password = pw;
    }

    /**
     * @return the connection
     */
    public Connection getConnection() {
        return con;
    }

    public void open() { // In case things go wrong...
        try {
            // Builds a connection only when none exists; otherwise this method does nothing.
            if (con == null) {
                dbcon = new DBConnection(url, db_username, db_password, "");
                con = dbcon.getConnection();
                logger.info("Opened DB connexion.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("No DB available.");
        }
    }

    public void close() {
        try {
            if (con != null) {
                con.close();
                logger.error("Closed DB connexion");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Needed when an anonymous session user decides to store something.
     *
     * @param un
     * @param ud
     */
    public void store(String un, UserData ud) {
        // An empty or null name falls back to the shared "ANONYMOUS" row; "".equals(un) cannot
        // throw on null.
        if ("".equals(un) || un == null) {
            un = "ANONYMOUS";
        }
        if (con != null) {
            // UPDATE changes only an existing row; for a name that was never retrieved it affects
            // zero rows, which JDBC does not treat as an error.
            sql_updatequery(un, ud);
            logger.info("Userdata stored.");
        } else {
            logger.error("con was null.");
        }
    }

    /**
     * SessionData changes.
     *
     * @param un
     * @param ud
     */
    public void update(String un, UserData ud) {
        if ("".equals(un) || un == null) {
            un = "ANONYMOUS";
        }
        if (con != null) {
            // Runs the same query as store; only the log message differs.
            sql_updatequery(un, ud);
            logger.info("Userdata updated.");
        } else {
            logger.error("con was null.");
        }
    }

    /**
     * Retrieves userdata.
     * If the user is not stored, empty userdata is returned with the given name.
     *
     * @param un
     * @return UserData
     */
    public UserData retrieve(String un) {
        if ("".equals(un)) {
            un = "ANONYMOUS";
        }

        UserData ud = null;

        logger.info("Retrieve: " + un);

        if (con == null) {
            logger.error("con was null. Returning default UserData.");
            // With no database, a fresh UserData is returned and nothing is persisted.
            return new UserData(un);
        }

        // create the statement, execute the SELECT query
        // and retrieve the query result
        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st = con.prepareStatement("SELECT * FROM users where id=?");
            st.setString(1, un);
            rs = st.executeQuery();
            // get data from ResultSet
            boolean found = false;
            // If several rows share an id, the last row's kv wins, because each pass replaces ud.
            while (rs.next()) {
                found = true;
                ud = new UserData(un);
                ud.fromString(rs.getString("kv"));
                logger.info(rs.getString("lastaccess"));
            }
            if (found) {
                logger.info("User retrieved.");
                // A successful lookup also sets that user's lastaccess.
                sql_simplequery(sql_tstamp, un);
            } else {
                logger.info("User not found.");
                ud = new UserData(un);
                logger.info("Userdata (" + un + ") created.");
                // The first retrieval of a name creates its row with the empty UserData's string,
                // so later store and update calls have a row to UPDATE.
                sql_insertquery(un, ud);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            logger.info("Release.");
            // The result set is closed before its statement, and close errors are ignored.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    rs = null;
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    st = null;
                }
            }

        }
        // This should not happen.
        if (ud == null) {
            ud = new UserData(un);
        }
        return ud;
    }

    /**
     * Updates the last access timestamp of a user.
     *
     * @param sql
     * @param un
     */
    private void sql_simplequery(String sql, String un) {
        if ("".equals(un) || un == null) {
            un = "ANONYMOUS";
        }
        try {
            // Sets lastaccess to NOW() for the row of un; errors are printed, not rethrown.
            PreparedStatement ps = con.prepareStatement(sql_tstamp);
            ps.setString(1, un);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Helper function: updates datbase with a prepared statement.
     *
     * @param un
     * @param ud
     */
    private void sql_updatequery(String un, UserData ud) {
        if ("".equals(un) || un == null) {
            un = "ANONYMOUS";
        }
        try {
            // kv goes in as parameter 1 and id as parameter 2, following the order of sql_update.
            PreparedStatement ps = con.prepareStatement(sql_update);
            ps.setString(2, un);
            ps.setString(1, ud.toString());
            ps.executeUpdate();
            ps.close();
            // lastaccess is set only after the update succeeds; an earlier exception skips it.
            sql_simplequery(sql_tstamp, un);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts userdata into database with prepared statement.
     *
     * @param un
     * @param ud
     */
    private void sql_insertquery(String un, UserData ud) {
        if ("".equals(un) || un == null) {
            un = "ANONYMOUS";
        }
        try {
            // id then kv, in the column order of sql_insert.
            PreparedStatement ps = con.prepareStatement(sql_insert);
            ps.setString(1, un);
            ps.setString(2, ud.toString());
            ps.executeUpdate();
            ps.close();
            sql_simplequery(sql_tstamp, un);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Drop table.
     */
    public void dropTable() {
        Statement s = null;
        String sql = "DROP TABLE users";
        try {
            s = con.createStatement();
            // Any failure, for example a table that is not there, is printed and not rethrown.
            s.executeUpdate(sql);
            s.close();
            logger.info("DROP TABLE executed.");
        } catch (Exception e) {
            // table did not exist
            e.printStackTrace();
        }
    }

    /**
     * Create table.
     */
    public void createTable() {
        Statement s = null;
        String table = "users";
        // idx is an auto-incremented serial key, id holds the user name of up to 32 characters,
        // firstaccess defaults to the time of insertion, and kv holds the UserData string.
        String sql = "CREATE TABLE " + table +
                " (idx serial NOT NULL," +
                " id varchar(32)," +
                " firstaccess timestamp default now()," +
                " lastaccess timestamp," +
                " kv text)";

        // The four statements run in order in one try, so if one fails the rest are skipped; when
        // the table already exists, neither the grants nor the owner change run.
        try {//This should succeed
            s = con.createStatement();
            s.executeUpdate(sql);
            s.close();
            sql = "grant all on " + table + " to annex";
            s = con.createStatement();
            s.executeUpdate(sql);
            s.close();
            // The serial column creates the sequence users_idx_seq, and the grant lets that role
            // draw new idx values when inserting.
            sql = "grant all on " + table + "_idx_seq to annex";
            s = con.createStatement();
            s.executeUpdate(sql);
            s.close();
            sql = "alter table " + table + " owner to webuser";
            s = con.createStatement();
            s.executeUpdate(sql);
            s.close();

            logger.info("CREATE TABLE executed.");

        } catch (Exception e) {
            // table already exists
            e.printStackTrace();

        }
    }

}
