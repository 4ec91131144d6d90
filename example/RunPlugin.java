/*
 * Runs one plugin from the command line. main loads the plugin class by name and turns the
 * remaining NAME=VALUE arguments into its inbound map. It calls wire before execute so the plugin
 * has a workflow session. wire builds a group, a workflow with one CallPlugin item under ITEM_ID,
 * and a session, then points the plugin at that item. After execute, main prints the result map
 * and the status and error messages that item holds.
 */
import com.google.common.collect.Lists;
import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.WorkflowGroup;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.workflow.CallPlugin;
import com.oidev.bridgegate.workflow.WFSession;
import com.oidev.bridgegate.workflow.Workflow;
import com.oidev.bridgegate.workflow.WorkflowItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Does the host's part for one plugin, as FTPPlugin.main does: wires it into a workflow session and runs it.
 * Usage: RunPlugin PLUGIN_CLASS NAME=VALUE ...
 */
public class RunPlugin {
	public static final String ACCOUNT = "regtest";
	public static final String WF_GROUP = "RunPlugin";
	public static final String WORKFLOW = "RunPlugin";
	public static final String ITEM_ID = "1234";

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			usage();
		}
		// The named class needs a no-argument constructor and must extend PluginBase, or this line
		// throws.
		PluginBase plugin = (PluginBase) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		HashMap<String, String> inbound = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			// Splitting at the first '=' lets a value hold '=' too: "KEY DELIMITER==" gives name
			// "KEY DELIMITER" and value "=".
			int eq = args[i].indexOf('=');
			if (eq < 0) {
				usage();
			}
			inbound.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		WFSession session = wire(plugin);
		System.out.println(plugin.execute(inbound));
		WorkflowItem item = session.getWorkflow().getWfItemById(ITEM_ID);
		item.getStatusMessages().forEach(m -> System.out.println("STATUS: " + m));
		item.getErrorMessages().forEach(m -> System.out.println("ERROR: " + m));
	}

	private static void usage() {
		System.err.println("Usage: RunPlugin PLUGIN_CLASS NAME=VALUE ...");
		// Exit status 2 ends the JVM, so main never goes past a bad argument list.
		System.exit(2);
	}

	/** Gives the plugin a session of account regtest whose workflow has one CallPlugin item, the plugin's. */
	public static WFSession wire(PluginBase plugin) {
		WorkflowGroup wfg = new WorkflowGroup();
		wfg.setAccountName(ACCOUNT);
		wfg.setName(WF_GROUP);
		// Each call to wire registers a new group with the instance getInstance returns.
		BridgeGateController.getInstance().addWfGroup(wfg);
		Workflow wf = new Workflow();
		wf.setName(WORKFLOW);
		wf.setWfGroup(wfg);
		CallPlugin callPlugin = new CallPlugin();
		callPlugin.setId(ITEM_ID);
		ArrayList<WorkflowItem> itemList = Lists.newArrayList();
		itemList.add(callPlugin);
		wf.setItemList(itemList);
		WFSession wfSession = new WFSession();
		wfSession.setWorkflow(wf);
		// Setting both the session and the item id ties the plugin's messages to the CallPlugin
		// item that main reads back.
		plugin.setWfSession(wfSession);
		plugin.setWfItemId(ITEM_ID);
		return wfSession;
	}
}
