/*
 * Checks JavaScriptPlugin through PluginHarness. A script defines functions, FUNCTION picks one,
 * and the other NAME=VALUE arguments become its parameters. The output map returns the result, the
 * console text and any values the script sets with setPluginOutValue. Other tests check the error
 * messages for a script that does not parse or has no FUNCTION, and the designer lists built from
 * the script text.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.oidev.bridgegate.Field;
import com.oidev.bridgegate.plugin.Plugin;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.plugin.JavaScriptPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

@SuppressWarnings("rawtypes")
class JavaScriptTest {
	/**
	 * Two functions with different parameter lists, so each run must pick up only the chosen
	 * function's parameters and out-values.
	 */
	static final String SCRIPT = "var greet = function(first, last) {\n"
			+ "    appendConsole(\"called with \" + first);\n"
			+ "    setPluginOutValue(\"FULL\", first + \" \" + last);\n"
			+ "    return \"Hi \" + first;\n"
			+ "}\n"
			+ "var shout = function(text) { return text.toUpperCase(); }\n";

	@Test
	void runsTheFunctionWithItsParameters() {
		Map out = PluginHarness.run(new JavaScriptPlugin(), "JAVASCRIPT=" + SCRIPT, "FUNCTION=greet", "first=Ann", "last=Lee");
		assertEquals("Hi Ann", out.get("RESULT"));
		assertEquals("Ann Lee", out.get("FULL"));
		assertTrue(((String) out.get("CONSOLE")).contains("called with Ann"));
		// a later function gets its own parameters
		assertEquals("ABC", PluginHarness.run(new JavaScriptPlugin(), "JAVASCRIPT=" + SCRIPT, "FUNCTION=shout", "text=abc").get("RESULT"));
		// a later piece that only names the function again keeps its parameters
		String fact = "var fact = function(n) { var k = Number(n); return k <= 1 ? 1 : k * fact(k - 1); }";
		// String.valueOf lets the check pass whatever type the engine returns for the number; 5
		// traces as 5*4*3*2*1 = 120.
		assertEquals("120", String.valueOf(PluginHarness.run(new JavaScriptPlugin(), "JAVASCRIPT=" + fact, "FUNCTION=fact", "n=5").get("RESULT")));
		// names holding the letters "var"
		String variance = "var variance = function(values) { return \"of \" + values; }";
		assertEquals("of 3", PluginHarness.run(new JavaScriptPlugin(), "JAVASCRIPT=" + variance, "FUNCTION=variance", "values=3").get("RESULT"));
		// The list must hold variance once, although the name starts with the letters of the var
		// keyword.
		assertEquals(Arrays.asList("variance"), new JavaScriptPlugin().getFunctionNames(variance));
	}

	@Test
	void reportsUnparsableScriptAndMissingFunction() {
		JavaScriptPlugin broken = new JavaScriptPlugin();
		PluginHarness.run(broken, "JAVASCRIPT=var f = function(a) { return a +; }", "FUNCTION=f", "a=1");
		// Messages are checked by prefix, and the full list is shown when the check fails.
		assertTrue(broken.getErrorMessages().get(0).startsWith("ScriptException(): Error while eval()"), broken.getErrorMessages().toString());

		JavaScriptPlugin noFunction = new JavaScriptPlugin();
		PluginHarness.run(noFunction, "JAVASCRIPT=" + SCRIPT);
		assertEquals(Arrays.asList("The given FUNCTION is not valid"), noFunction.getErrorMessages());
	}

	@Test
	void designerListsFunctionsParametersAndOutValues() {
		Plugin config = new Plugin();
		config.addInboundField(new Field("JAVASCRIPT", SCRIPT));
		config.addInboundField(new Field("FUNCTION", "greet"));
		List inbound = new JavaScriptPlugin().getInboundArgumentNames(config);
		// Index 1 is the FUNCTION argument, whose choices are the two function names found in
		// SCRIPT.
		assertEquals(Arrays.asList("greet", "shout"), ((PluginInboundArg) inbound.get(1)).getChoices());
		// Indices 3 and 4 are greet's parameters, because FUNCTION names greet.
		assertEquals(Arrays.asList("first", "last"), inbound.subList(3, 5));
		// CONSOLE and RESULT come first, then FULL, taken from greet's setPluginOutValue call.
		assertEquals(Arrays.asList("CONSOLE", "RESULT", "FULL"), new JavaScriptPlugin().getOutboundMapNames(config));
	}
}
