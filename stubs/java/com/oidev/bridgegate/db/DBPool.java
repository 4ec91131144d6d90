// Stand-in for BridgeGate's DBPool: one open JDBC connection per predefined connection, opened with DriverManager.
package com.oidev.bridgegate.db;

import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.workflow.WFSession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DBPool {
	private static DBPool instance;

	private final Map<String, Connection> connections = new HashMap<String, Connection>();

	public static synchronized DBPool createInstance() {
		if (instance == null) {
			instance = new DBPool();
		}
		return instance;
	}

	/** The pool's connection for the PREDEFINED argument, in the ACCOUNT argument's account or the session's. */
	public static Connection getConnection(Map<String, String> args, WFSession session) throws SQLException {
		String name = args.get("PREDEFINED");
		String account = args.get("ACCOUNT");
		if (account == null && session != null && session.getAccount() != null) {
			account = session.getAccount().getAccountName();
		}
		HashMap<String, String> settings = BridgeGateController.getInstance().getPredefinedSettings(account, name, "");
		if (settings == null) {
			throw new SQLException("No predefined connection named " + name);
		}
		return createInstance().open(name, settings);
	}

	private synchronized Connection open(String name, HashMap<String, String> settings) throws SQLException {
		Connection connection = connections.get(name);
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(settings.get("URL"), settings.get("USER"), settings.get("PASSWORD"));
			connections.put(name, connection);
		}
		return connection;
	}
}
