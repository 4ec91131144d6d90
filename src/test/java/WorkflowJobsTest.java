/*
 * Covers CallWorkflowPlugin, DifferencePlugin and CreateTradingPartnerPlugin against the shared
 * BridgeGateController singleton and sessions wired by RunPlugin. register adds a one-step
 * workflow in a new group of RunPlugin.ACCOUNT, which CallWorkflowPlugin then finds by group and
 * workflow name. The difference tests write text files in the per-test temp folder and read back
 * the results file. The last of them inserts a finished SendData step into the wired workflow, so
 * the plugin compares that step's file with its GOLDEN_TEST copy. The trading partner test counts
 * the controller's saved user events before and after.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.Lists;
import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.WorkflowGroup;
import com.oidev.bridgegate.workflow.IWorkflowStatus;
import com.oidev.bridgegate.workflow.VariableItem;
import com.oidev.bridgegate.workflow.WFSession;
import com.oidev.bridgegate.workflow.Workflow;
import com.oidev.bridgegate.workflow.WorkflowItem;
import com.plugin.CallWorkflowPlugin;
import com.plugin.CreateTradingPartnerPlugin;
import com.plugin.DifferencePlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@SuppressWarnings("rawtypes")
class WorkflowJobsTest {
	@TempDir
	Path dir;

	/** Registers a workflow of the one step in a new group of the account. */
	private static void register(String groupName, String name, WorkflowItem step) {
		WorkflowGroup group = new WorkflowGroup();
		group.setAccountName(RunPlugin.ACCOUNT);
		group.setName(groupName);
		BridgeGateController.getInstance().addWfGroup(group);
		Workflow workflow = new Workflow();
		workflow.setName(name);
		workflow.setWfGroup(group);
		workflow.setItemList(Lists.newArrayList(step));
	}

	@Test
	void callWorkflowRunsACloneAndHandsBackTheGlobalVariable() {
		// The value refers to GREETING, which only the caller's session holds, so a RESULT of
		// hello world shows the caller's variables reach the called workflow.
		VariableItem setter = new VariableItem("CWF_ANSWER", "%GREETING% world", true);
		setter.setId("v1");
		register("called", "setter", setter);

		CallWorkflowPlugin plugin = new CallWorkflowPlugin();
		// Wired directly rather than through PluginHarness.run, so the session can be given
		// GREETING before execute.
		WFSession session = RunPlugin.wire(plugin);
		session.addSessionOnlyVariable("GREETING", "hello");
		Map out = plugin.execute(PluginHarness.args("WORKFLOW_GROUP=called", "WORKFLOW=setter"));

		assertEquals("hello world", out.get("RESULT"));
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, out.get("CWF_STATUS"));
		assertNotNull(out.get("TRANSACTION_ID"));
		// The called workflow runs under its own transaction id, not the caller's.
		assertNotEquals(session.getTransaction().getTransactionId(), out.get("TRANSACTION_ID"));
		// The global variable set inside the called workflow is visible in the caller's session
		// afterwards.
		assertEquals("hello world", session.expandWithSessionVars("", "%CWF_ANSWER%"));
		// The registered step keeps STATUS_NOT_RUN, so the plugin ran a copy of it.
		assertEquals(IWorkflowStatus.STATUS_NOT_RUN, setter.getStatus(), "the registered workflow itself does not run");
	}

	@Test
	void callWorkflowReportsUnknownGroupOrWorkflow() {
		// First an unknown group, then RunPlugin's own group with an unknown workflow. Both give
		// the same error key naming account, group and workflow.
		for (String[] names : new String[][] {{"nogroup", "setter"}, {"RunPlugin", "noflow"}}) {
			CallWorkflowPlugin plugin = new CallWorkflowPlugin();
			Map out = PluginHarness.run(plugin, "WORKFLOW_GROUP=" + names[0], "WORKFLOW=" + names[1]);
			assertEquals(IWorkflowStatus.STATUS_ERROR, out.get("CWF_STATUS"));
			assertEquals("ERR_ACC_WFGRP_WFNAME account=regtest wfg=" + names[0] + " workflow=" + names[1], plugin.getErrorMessages().get(0));
		}

		// a called workflow whose step fails ends in error
		register("failing", "fails", new WorkflowItem() {
			@Override
			public void execute(WFSession session) {
				throw new IllegalStateException("step failed");
			}
		});
		CallWorkflowPlugin plugin = new CallWorkflowPlugin();
		Map out = PluginHarness.run(plugin, "WORKFLOW_GROUP=failing", "WORKFLOW=fails");
		assertEquals(IWorkflowStatus.STATUS_ERROR, out.get("CWF_STATUS"));
		// On failure RESULT is empty rather than missing.
		assertEquals("", out.get("RESULT"));
		assertEquals("Exception executing Workflow step failed", plugin.getErrorMessages().get(0));
	}

	@Test
	void differenceComparesFilesLeavingOutExcludedLines() throws Exception {
		// The stamp lines differ but are excluded, so only old against new appears, as < and >
		// lines in the results file.
		Path one = Files.writeString(dir.resolve("one.txt"), "same\nstamp 1\nold\n");
		Path two = Files.writeString(dir.resolve("two.txt"), "same\nstamp 2\nnew\n");
		Path results = dir.resolve("results/diff.txt");
		Map out = PluginHarness.run(new DifferencePlugin(), "COMPARE_FILE_1=" + one, "COMPARE_FILE_2=" + two,
				"RESULTS_FILE=" + results, "EXCLUDE_STRING=stamp");
		assertEquals("TRUE", out.get("DIFFERENT"));
		assertEquals("", out.get("ERRORS"));
		String diff = Files.readString(results);
		assertTrue(diff.contains("< old") && diff.contains("> new") && !diff.contains("stamp"), diff);

		// Now only the stamp line differs, so with it excluded the files match.
		Files.writeString(two, "same\nstamp 3\nold\n");
		assertEquals("FALSE", PluginHarness.run(new DifferencePlugin(), "COMPARE_FILE_1=" + one, "COMPARE_FILE_2=" + two,
				"RESULTS_FILE=" + results, "EXCLUDE_STRING=stamp").get("DIFFERENT"));

		// No EXCLUDE_STRING, and a second file that does not exist.
		Map missing = PluginHarness.run(new DifferencePlugin(), "COMPARE_FILE_1=" + one, "COMPARE_FILE_2=" + dir.resolve("none"),
				"RESULTS_FILE=" + results);
		assertTrue(((String) missing.get("ERRORS")).startsWith("Unable to locate COMPARE_FILE_2"));
		assertEquals("TRUE", missing.get("DIFFERENT"), "a comparison that could not run is no match");
	}

	@Test
	void differenceDefaultsToPreviousSendDataAndItsGoldenFile() throws Exception {
		Files.createDirectories(dir.resolve("out"));
		Files.createDirectories(dir.resolve("GOLDEN_TEST"));
		Files.writeString(dir.resolve("out/data.txt"), "a\nb\n");
		Files.writeString(dir.resolve("GOLDEN_TEST/data.txt"), "a\nc\n");
		Path results = dir.resolve("diff.txt");

		DifferencePlugin plugin = new DifferencePlugin();
		// No COMPARE_FILE arguments and no SendData step in the workflow yet, so there is nothing
		// to compare.
		Map none = PluginHarness.run(plugin, "RESULTS_FILE=" + results);
		assertTrue(((String) none.get("ERRORS")).startsWith("Unable to locate Previous SendData"), (String) none.get("ERRORS"));

		// The same plugin is wired again, and the returned session's workflow is edited directly,
		// so the later execute calls see the added step.
		WFSession session = RunPlugin.wire(plugin);
		WorkflowItem sendData = new WorkflowItem(WorkflowItem.SEND_DATA);
		sendData.setId("sd");
		sendData.setStatus(IWorkflowStatus.STATUS_SUCCESS);
		// FILE_LOCATION and FILENAME on the step name the file it sent, out/data.txt.
		sendData.getStatusContainer().setWfItemVariable("FILE_LOCATION", dir.resolve("out").toString());
		sendData.getStatusContainer().setWfItemVariable("FILENAME", "data.txt");
		// Inserted at the front of the item list, ahead of any items already there.
		session.getWorkflow().getItemList().add(0, sendData);
		Map out = plugin.execute(PluginHarness.args("RESULTS_FILE=" + results));
		assertEquals("", out.get("ERRORS"));
		assertEquals("TRUE", out.get("DIFFERENT"));
		// For a location ending in out, the golden file comes from GOLDEN_TEST beside out.
		// Comparing a,b with a,c gives the line > c.
		assertTrue(Files.readString(results).contains("> c"));

		// a location not ending in "out" holds its GOLDEN_TEST folder itself
		Files.createDirectories(dir.resolve("data/GOLDEN_TEST"));
		Files.writeString(dir.resolve("data/data.txt"), "a\nb\n");
		Files.writeString(dir.resolve("data/GOLDEN_TEST/data.txt"), "a\nb\n");
		sendData.getStatusContainer().setWfItemVariable("FILE_LOCATION", dir.resolve("data").toString());
		Map golden = plugin.execute(PluginHarness.args("RESULTS_FILE=" + results));
		assertEquals("", golden.get("ERRORS"));
		assertEquals("FALSE", golden.get("DIFFERENT"));

		// With SUCCESS_NO_DATA the step sent no file, so the plugin reports this instead of
		// comparing.
		sendData.setStatus(IWorkflowStatus.STATUS_SUCCESS_NO_DATA);
		Map noData = plugin.execute(PluginHarness.args("RESULTS_FILE=" + results));
		assertTrue(((String) noData.get("ERRORS")).startsWith("No SendData File Created. Workflow Status=SUCCESS_NO_DATA"));
	}

	@Test
	void createTradingPartnerSavesUserEventAndRefusesDuplicates() {
		// The controller is shared by all tests, so the count is taken first and the new event is
		// looked up at that index.
		int events = BridgeGateController.getInstance().getUserEvents().size();
		Map out = PluginHarness.run(new CreateTradingPartnerPlugin(), "NEW_PARTNER_NAME=Acme", "ACCOUNT_NAME=acct1", "USER_NAME=jo");
		assertEquals("1", out.get("SUCCESS"));
		assertEquals("Successfully created trading partner: Acme", out.get("STATUS"));
		List<String[]> saved = BridgeGateController.getInstance().getUserEvents();
		assertEquals(events + 1, saved.size());
		// Element 2 holds the event key, and element 1 must not be 0.
		assertEquals("TRADING_PARTNED_ADDED_HISTORY_", saved.get(events)[2]);
		assertNotEquals("0", saved.get(events)[1]);

		// A second partner with the same name in the same account is refused.
		BridgeGateException e = assertThrows(BridgeGateException.class, () -> PluginHarness.run(new CreateTradingPartnerPlugin(),
				"NEW_PARTNER_NAME=Acme", "ACCOUNT_NAME=acct1", "USER_NAME=jo"));
		assertEquals("Cannot create Trading Partner for Account acct1", e.getMessage());
		// The same name under another account, and with no USER_NAME, must not throw.
		PluginHarness.run(new CreateTradingPartnerPlugin(), "NEW_PARTNER_NAME=Acme", "ACCOUNT_NAME=acct2");
	}
}
