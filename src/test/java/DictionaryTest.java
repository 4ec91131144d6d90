/*
 * Drives DictionaryPlugin through its ACTION values on one plugin wired to a session. After each
 * step it checks the PREVIOUS_VALUE and DICTIONARY_SIZE the plugin reports. It also fills a
 * dictionary from a database with INIT_SQL. Under JUnit's default lifecycle each test method gets
 * a new instance of this class, so a fresh plugin and session.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.plugin.DictionaryPlugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

@SuppressWarnings("rawtypes")
class DictionaryTest {
	private final DictionaryPlugin plugin = new DictionaryPlugin();

	DictionaryTest() {
		RunPlugin.wire(plugin);
	}

	/**
	 * Every call runs the same plugin, so dictionary contents from earlier steps are visible to
	 * later ones.
	 */
	private Map exec(String... nameValues) {
		return plugin.execute(PluginHarness.args(nameValues));
	}

	@Test
	void actionsKeepTheDictionaryBetweenExecutions() {
		// SET on a new key answers an empty previous value.
		assertEquals("", exec("DICTIONARY=d", "ACTION=SET", "KEY=k1", "VALUE=v1").get("PREVIOUS_VALUE"));
		Map lookup = exec("DICTIONARY=d", "ACTION=LOOKUP", "KEY=k1");
		assertEquals("v1", lookup.get("PREVIOUS_VALUE"));
		assertEquals("1", lookup.get("DICTIONARY_SIZE"));

		assertEquals("", exec("DICTIONARY=d", "ACTION=LOOKUP", "KEY=nokey").get("PREVIOUS_VALUE"));
		// RETURN_KEY_WHEN_NOT_FOUND makes a missed lookup answer the key itself instead of an
		// empty value.
		assertEquals("nokey", exec("DICTIONARY=d", "ACTION=LOOKUP", "KEY=nokey", "RETURN_KEY_WHEN_NOT_FOUND=TRUE").get("PREVIOUS_VALUE"));

		// LOOKUP OR SET answers the old value and stores the new one, here at the second value index
		assertEquals("", exec("DICTIONARY=d", "ACTION=LOOKUP OR SET", "KEY=k1", "VALUE=second", "VALUE_INDEX=2").get("PREVIOUS_VALUE"));
		assertEquals("second", exec("DICTIONARY=d", "ACTION=LOOKUP", "KEY=k1", "VALUE_INDEX=2").get("PREVIOUS_VALUE"));
		// Without VALUE_INDEX the first value is answered, still v1, even though the second value
		// was just changed.
		assertEquals("v1", exec("DICTIONARY=d", "ACTION=LOOKUP OR SET", "KEY=k1").get("PREVIOUS_VALUE"));

		// With key delimiter = and group delimiter ;, "k2=a=b" becomes key k2 with values a and b,
		// and "k3=c" becomes k3 with c; adding these two keys to k1 gives size 3.
		Map fill = exec("DICTIONARY=d", "ACTION=FILL", "KEY DELIMITER==", "GROUP DELIMITER=;", "SOURCE=k2=a=b;k3=c");
		assertEquals("3", fill.get("DICTIONARY_SIZE"));
		assertEquals("b", exec("DICTIONARY=d", "ACTION=LOOKUP", "KEY=k2", "VALUE_INDEX=2").get("PREVIOUS_VALUE"));
		// a key-only group answers an empty previous value
		Map solo = exec("DICTIONARY=d", "ACTION=FILL", "KEY DELIMITER==", "GROUP DELIMITER=;", "SOURCE=solo");
		assertEquals("", solo.get("PREVIOUS_VALUE"));
		assertEquals("4", solo.get("DICTIONARY_SIZE"));

		Map removed = exec("DICTIONARY=d", "ACTION=REMOVE", "KEY=k1");
		assertEquals("v1", removed.get("PREVIOUS_VALUE"));
		assertEquals("3", removed.get("DICTIONARY_SIZE"));
		assertEquals("0", exec("DICTIONARY=d", "ACTION=REMOVE ALL").get("DICTIONARY_SIZE"));
		assertEquals("", exec("DICTIONARY=d", "ACTION=LOOKUP", "KEY=k2").get("PREVIOUS_VALUE"));
	}

	@Test
	void emptyDictionaryNameIsAnError() {
		// A blank name counts as empty, and the run returns an empty map.
		assertTrue(exec("DICTIONARY= ", "ACTION=SET", "KEY=k", "VALUE=v").isEmpty());
		assertEquals("DICTIONARY value must be specified", plugin.getErrorMessages().get(0));
	}

	@Test
	void initSqlFillsTheDictionaryFromThePredefinedDatabase() throws Exception {
		String url = "jdbc:h2:mem:dictionary;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";
		System.setProperty("predefined.DICTDB.url", url);
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("create table countries(code varchar(2), name varchar(40), region varchar(20))");
			s.execute("insert into countries values ('US', 'United States', 'Americas'), ('FR', 'France', 'Europe')");
		}
		// The first column is the key and the later columns are values from index 1, so FR at
		// index 2 answers its region and US at the default index answers its name.
		Map init = exec("DICTIONARY=countries", "INIT_SQL=select code, name, region from countries", "PREDEFINED=DICTDB");
		assertEquals("2", init.get("DICTIONARY_SIZE"));
		assertTrue(plugin.getErrorMessages().isEmpty(), plugin.getErrorMessages().toString());
		assertEquals("Europe", exec("DICTIONARY=countries", "ACTION=LOOKUP", "KEY=FR", "VALUE_INDEX=2").get("PREVIOUS_VALUE"));
		assertEquals("United States", exec("DICTIONARY=countries", "ACTION=LOOKUP", "KEY=US").get("PREVIOUS_VALUE"));

		exec("DICTIONARY=countries", "INIT_SQL=select 1", "PREDEFINED=NODB");
		// An unknown PREDEFINED name is reported as the first error message.
		assertEquals("Unable to connect to database using PREDEFINED NODB", plugin.getErrorMessages().get(0));
	}
}
