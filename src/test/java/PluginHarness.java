import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.workflow.WorkflowItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Runs plugins in tests through RunPlugin's wiring, on NAME=VALUE arguments as a user gives them. */
final class PluginHarness {
	private PluginHarness() {
	}

	static HashMap<String, String> args(String... nameValues) {
		HashMap<String, String> args = new HashMap<String, String>();
		for (String nameValue : nameValues) {
			// Splits at the first '=', so a value may itself hold '='. An argument with no '='
			// makes substring(0, -1) throw, and a repeated name keeps its last value.
			int eq = nameValue.indexOf('=');
			args.put(nameValue.substring(0, eq), nameValue.substring(eq + 1));
		}
		return args;
	}

	static String[] concat(String[] first, String... more) {
		List<String> all = new ArrayList<String>(Arrays.asList(first));
		all.addAll(Arrays.asList(more));
		return all.toArray(new String[0]);
	}

	@SuppressWarnings("rawtypes")
	static HashMap run(PluginBase plugin, String... nameValues) {
		// Every run wires the plugin again before it executes.
		RunPlugin.wire(plugin);
		return plugin.execute(args(nameValues));
	}

	/** The plugin's workflow item, which holds its status and error messages. */
	static WorkflowItem item(PluginBase plugin) {
		return plugin.getWfSession().getWorkflow().getWfItemById(RunPlugin.ITEM_ID);
	}
}
