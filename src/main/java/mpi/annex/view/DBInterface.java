/*
 * Persistence contract for UserData stored under a user name: connection handling, storing,
 * updating and retrieving a user's data, and creating the backing table.
 */
package mpi.annex.view;

import java.sql.Connection;

public interface DBInterface {

    /**
     * @return the Connection
     */
    public Connection getConnection();

    public void open();

    public void close();

    public void store(String username, UserData ud);

    public void update(String username, UserData ud);

    /**
     * @param username
     * @return userdata
     */
    public UserData retrieve(String username);

    public void createTable();

}
