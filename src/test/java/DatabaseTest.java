/*
 * Exercises BinaryFileDatabasePlugin against an H2 in-memory database in PostgreSQL mode. A file's
 * bytes go into a bytea column through the SQL's '?' placeholder. Argument errors come back as
 * STATUS and error messages, and the designer derives outbound names from the SQL. The table is
 * made once and shared by all tests, which reach it through PREDEFINED=BINDB, mapped to the URL by
 * a system property.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.oidev.bridgegate.Field;
import com.oidev.bridgegate.db.DBPool;
import com.oidev.bridgegate.plugin.Plugin;
import com.plugin.BinaryFileDatabasePlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@SuppressWarnings("rawtypes")
class DatabaseTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database, and so the table, alive after each
	 * connection closes; without it the table would vanish between connections.
	 */
	static final String URL = "jdbc:h2:mem:binary;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";

	@TempDir
	Path dir;

	@BeforeAll
	static void createTable() throws Exception {
		// PREDEFINED=BINDB is resolved through this property, so it is set before any test runs.
		System.setProperty("predefined.BINDB.url", URL);
		try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
			s.execute("create table docs(id serial primary key, name varchar(40), data bytea)");
		}
	}

	@Test
	void insertsTheFileBytesAndGivesTheInsertId() throws Exception {
		// Zero and 0xff bytes check that binary data round-trips unchanged.
		byte[] bytes = {0, 1, 2, (byte) 0xff};
		Path file = Files.write(dir.resolve("doc.bin"), bytes);
		Map out = PluginHarness.run(new BinaryFileDatabasePlugin(), "PREDEFINED=BINDB",
				"SQL=insert into docs(data, name) values (?, 'doc.bin')", "BINARY_FILENAME=" + file);
		assertEquals("SUCCESS", out.get("STATUS"));
		assertEquals("1", out.get("NUM_OF_ROWS"));
		try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select data from docs where id = " + out.get("INSERT_ID"))) {
			assertTrue(rs.next());
			assertArrayEquals(bytes, rs.getBytes(1));
		}

		BinaryFileDatabasePlugin updater = new BinaryFileDatabasePlugin();
		// Taking a pooled connection for the updater's session before the run lets the test check
		// afterwards that the run closed it.
		Connection pooled = DBPool.getConnection(PluginHarness.args("PREDEFINED=BINDB"), RunPlugin.wire(updater));
		Map update = PluginHarness.run(updater, "PREDEFINED=BINDB", "SQL=update docs set data = ? where name = 'doc.bin'", "BINARY_FILENAME=" + file);
		// An update creates no key, so there is no INSERT_ID entry.
		assertFalse(update.containsKey("INSERT_ID"));
		assertEquals("SUCCESS", update.get("STATUS"));
		assertTrue(pooled.isClosed(), "the connection goes back to the pool");
	}

	@Test
	void reportsMissingFileMissingSqlAndDeleteWithoutWhere() throws Exception {
		BinaryFileDatabasePlugin noFile = new BinaryFileDatabasePlugin();
		Map missing = PluginHarness.run(noFile, "PREDEFINED=BINDB", "SQL=update docs set data = ? where id = 0", "BINARY_FILENAME=" + dir.resolve("none"));
		assertEquals("ERROR", missing.get("STATUS"));
		assertEquals("Unable to find file " + dir.resolve("none"), noFile.getErrorMessages().get(0));

		BinaryFileDatabasePlugin noSql = new BinaryFileDatabasePlugin();
		Map none = PluginHarness.run(noSql, "PREDEFINED=BINDB", "BINARY_FILENAME=x");
		// Without SQL the plugin stops before running anything, so there is no STATUS at all,
		// unlike the ERROR status for a missing file.
		assertNull(none.get("STATUS"));
		assertTrue(noSql.getErrorMessages().get(0).startsWith("Required params are not found"));

		BinaryFileDatabasePlugin delete = new BinaryFileDatabasePlugin();
		// The file exists, so the refusal comes from the DELETE having no WHERE, not from the file
		// check.
		Map refused = PluginHarness.run(delete, "PREDEFINED=BINDB", "SQL=delete from docs", "BINARY_FILENAME=" + Files.write(dir.resolve("f"), new byte[1]));
		assertEquals("ERROR", refused.get("STATUS"));
		assertTrue(delete.getErrorMessages().get(0).contains("without a WHERE clause"), delete.getErrorMessages().toString());
	}

	@Test
	void designerListsSelectColumnsByParserOrRegexFallback() {
		// Each selected column gets an SQL_ prefix under its alias where it has one, so "name as
		// title" gives SQL_TITLE, followed by NUM_OF_ROWS and STATUS; an insert yields INSERT_ID
		// instead of columns.
		assertEquals(Arrays.asList("SQL_ID", "SQL_TITLE", "NUM_OF_ROWS", "STATUS"), outboundFor("select id, name as title from docs where id = %ID%"));
		// the parser rejects the ILIKE operator, so the regular expressions name the columns
		assertEquals(Arrays.asList("SQL_ID", "SQL_TITLE", "NUM_OF_ROWS", "STATUS"), outboundFor("select id, name as title from docs where name ilike 'a%'"));
		assertEquals(Arrays.asList("NUM_OF_ROWS", "STATUS", "INSERT_ID"), outboundFor("insert into docs(data) values (?)"));
	}

	/**
	 * Builds a designer configuration that holds only the SQL field.
	 */
	private static List outboundFor(String sql) {
		Plugin config = new Plugin();
		config.addInboundField(new Field("SQL", sql));
		return new BinaryFileDatabasePlugin().getOutboundMapNames(config);
	}
}
