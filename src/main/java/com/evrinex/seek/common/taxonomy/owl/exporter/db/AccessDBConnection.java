package com.evrinex.seek.common.taxonomy.owl.exporter.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.evrinex.framework.util.PropertiesManager;

import org.apache.log4j.Logger;

/**
 * @description  Used to establish a connection to an Microsoft Access database
 * through the Jdbc-Odbc Bridge.
 */
public class AccessDBConnection
{
	static Logger LOGGER = Logger.getLogger(AccessDBConnection.class);

	/** The active DB connection */
	private Connection dbconnection = null;

	/** These two parameters is the prefix and  postfix of the  Database url to Access. */
    // The JDBC-ODBC bridge left the JDK in Java 8: the driver and the URL around the file name can be set
    // (e.g. net.ucanaccess.jdbc.UcanaccessDriver, "jdbc:ucanaccess://", ";memory=false").
    private final static String accessDBURLPrefix = PropertiesManager.getProperties().getProperty("taxonomy.access.jdbc.url.prefix", "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=");
    private final static String accessDBURLSuffix = PropertiesManager.getProperties().getProperty("taxonomy.access.jdbc.url.suffix", ";DriverID=22;READONLY=true}");

 static {
		// Load the jdbc Bridge to Access: if it is not already loaded
		try {
			// Runs once when the class loads. If the bridge class is missing, the JVM exits with
			// status 1 before any connection can be made.
			Class.forName(PropertiesManager.getProperties().getProperty("taxonomy.access.jdbc.driver", "sun.jdbc.odbc.JdbcOdbcDriver"));
		} catch (java.lang.ClassNotFoundException e) {
			LOGGER.error("JdbcOdbc Bridge Driver not found!", e);
			System.exit(1);
		}
	}

    public AccessDBConnection() {}

    public AccessDBConnection(String connstr) throws SQLException
    {
        dbconnection = getAccessDBConnection( connstr);
    }

    /**
     * Connects to the specified access database, unless a connection is already open
     * @param filename the path to the access database mdb file.
     * @return the Connection object
     */
    public Connection getAccessDBConnection(String filename) throws SQLException
    {	if (dbconnection == null || dbconnection.isClosed()) {
    		// Backslashes become forward slashes and outer spaces are dropped before the path goes
    		// between the prefix and suffix, e.g. " C:\db\tax.mdb" gives "C:/db/tax.mdb".
    		filename = filename.replace('\\', '/').trim();
    		String databaseURL = accessDBURLPrefix + filename +  accessDBURLSuffix;
    		dbconnection = DriverManager.getConnection(databaseURL, "", "");
    	}
        // Later calls ignore their argument and return the open connection; after
        // closeConnection a new one is made.
        return dbconnection;
    }

    /*
     *  Use only after  getAccessDBConnection(String filename);
     */
    public Connection getAccessDBConnection() {
    	return dbconnection;
    }

    public void closeConnection() throws SQLException
    {
        // Requires a connection opened earlier. A second call skips the close because the
        // connection is already closed.
        if (!dbconnection.isClosed())
            dbconnection.close();
    }

}
