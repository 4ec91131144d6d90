// Stand-in for BridgeGate's DBUtils.
package com.oidev.bridgegate.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

public class DBUtils {
	private static final Pattern UPDATE_OR_DELETE = Pattern.compile("^\\s*(update|delete)\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern WHERE = Pattern.compile("\\bwhere\\b", Pattern.CASE_INSENSITIVE);

	/** Closes whichever of the objects are given, ignoring their errors. */
	public static void closeDBObjects(ResultSet rs, Statement stmt, Connection conn) {
		for (AutoCloseable closeable : new AutoCloseable[] {rs, stmt, conn}) {
			try {
				if (closeable != null) {
					closeable.close();
				}
			} catch (Exception e) {
				// nothing more to do
			}
		}
	}

	/** Refuses an UPDATE or DELETE that has no WHERE clause. */
	public static void protectAgainstNoWhereClause(String sql) throws SQLException {
		if (sql != null && UPDATE_OR_DELETE.matcher(sql).matches() && !WHERE.matcher(sql).find()) {
			throw new SQLException("UPDATE or DELETE without a WHERE clause refused: " + sql);
		}
	}
}
