/*
 * Stand-in for the archive's database connection helper, which is not available:
 * a "jdbc:" URL is opened through DriverManager, a "java:" name through JNDI.
 */
package mpi.util;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public class DBConnection {

	private Connection con;

	public DBConnection(String url, String user, String password, String options) throws Exception {
		if (url.startsWith("java:")) {
			DataSource ds = (DataSource) new InitialContext().lookup(url);
			con = ds.getConnection();
		} else {
			con = DriverManager.getConnection(url, user, password);
		}
	}

	public Connection getConnection() {
		return con;
	}
}
