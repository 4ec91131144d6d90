/*
 * Runs the file-handling plugins on files in a temporary folder. They cover Base64 encoding and
 * decoding, 80-column record splitting, file sorting, waiting for a file, splitting EDI files by
 * ISA envelope, splitting delimited files by a key field, and pausing processing. Each test builds
 * its inputs with write, runs a plugin, and checks the returned map, the files left behind and the
 * messages recorded on the plugin's workflow item.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.BridgeGateException;
import com.plugin.Base64DecodingPlugin;
import com.plugin.Base64EncodingPlugin;
import com.plugin.Create80LengthColumnsPlugin;
import com.plugin.EDISplitFileByISA;
import com.plugin.FileSortPlugin;
import com.plugin.FileWaitPlugin;
import com.plugin.SplitFilePlugin;
import com.plugin.StopRealtimeAndSchedulesPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@SuppressWarnings("rawtypes")
class FileJobsTest {
	@TempDir
	Path dir;

	/**
	 * Creates any missing parent folders, so names with subfolders work.
	 */
	private Path write(String name, String content) throws Exception {
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		return Files.write(p, content.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void base64EncodesFileAndDeletesIt() throws Exception {
		// These bytes encode to "+/9hYg==" in the standard alphabet and to "-_9hYg" in the URL
		// alphabet without padding, so the two methods give different text.
		byte[] bytes = {(byte) 0xfb, (byte) 0xff, 'a', 'b'};
		Path file = Files.write(dir.resolve("in.bin"), bytes);
		Map out = PluginHarness.run(new Base64EncodingPlugin(), "FILE=" + file, "METHOD=BASE64URL", "DELETE_FILE=TRUE");
		assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes), out.get("RESULT"));
		assertFalse(Files.exists(file));

		Files.write(file, bytes);
		assertEquals(Base64.getEncoder().encodeToString(bytes), PluginHarness.run(new Base64EncodingPlugin(), "FILE=" + file).get("RESULT"));
		assertTrue(Files.exists(file));
		// A missing file gives no RESULT entry.
		assertFalse(PluginHarness.run(new Base64EncodingPlugin(), "FILE=" + dir.resolve("missing")).containsKey("RESULT"));

		// a source that cannot be read is an error, and is not deleted
		Path unreadable = Files.createDirectories(dir.resolve("folder"));
		Base64EncodingPlugin failed = new Base64EncodingPlugin();
		// A folder exists but cannot be read as a file.
		assertFalse(PluginHarness.run(failed, "FILE=" + unreadable, "DELETE_FILE=TRUE").containsKey("RESULT"));
		assertTrue(PluginHarness.item(failed).getErrorMessages().get(0).startsWith("Could not encode file " + unreadable));
		assertTrue(Files.isDirectory(unreadable));
	}

	@Test
	void base64DecodesToTargetFile() throws Exception {
		Path target = dir.resolve("sub/out.bin");
		// The sub folder does not exist yet, so decoding has to create it; -_9hYg decodes to the
		// four bytes encoded in the test above.
		PluginHarness.run(new Base64DecodingPlugin(), "DATA=-_9hYg", "TARGET_FILE=" + target, "METHOD=BASE64URL");
		assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff, 'a', 'b'}, Files.readAllBytes(target));

		Base64DecodingPlugin invalid = new Base64DecodingPlugin();
		PluginHarness.run(invalid, "DATA=*not base64*", "TARGET_FILE=" + target);
		assertTrue(PluginHarness.item(invalid).getErrorMessages().get(0).startsWith("Could not decode data: "));
	}

	@Test
	void create80LengthColumnsRewritesFileAsRecords() throws Exception {
		String a = "a".repeat(80), b = "b".repeat(80);
		Path file = write("80.in", a + b + "ccc");
		// Every 80-character chunk, the short last one too, is followed by INSERT_STRING: 80 a's,
		// |, 80 b's, |, ccc, |.
		PluginHarness.run(new Create80LengthColumnsPlugin(), "FILE_LOCATION=" + file, "INSERT_STRING=|");
		assertEquals(a + "|" + b + "|ccc|", Files.readString(file));

		write("80.in", a + "c");
		// An empty INSERT_STRING puts a newline after each chunk.
		PluginHarness.run(new Create80LengthColumnsPlugin(), "FILE_LOCATION=" + file, "INSERT_STRING=");
		assertEquals(a + "\nc\n", Files.readString(file));
	}

	@Test
	void fileSortPicksByNameOrDateInEitherDirection() throws Exception {
		write("b.txt", "");
		write("a.txt", "");
		write("c.log", "");
		// c.txt is 100 seconds older than the others, so it sorts first by date; c.log falls
		// outside the mask.
		write("c.txt", "").toFile().setLastModified(System.currentTimeMillis() - 100000);
		Map byName = PluginHarness.run(new FileSortPlugin(), "FILE_LOCATION=" + dir, "FILE_NAME_MASK=*.txt", "SORT_BY=FILE_NAME", "SORT_DIRECTION=DESC");
		assertEquals("c.txt", byName.get("FILE_NAME"));
		// NUMBER_OF_FILES is an Integer here but the string "0" in the error case below.
		assertEquals(3, byName.get("NUMBER_OF_FILES"));
		assertEquals("a.txt", PluginHarness.run(new FileSortPlugin(), "FILE_LOCATION=" + dir, "FILE_NAME_MASK=*.txt", "SORT_BY=FILE_NAME").get("FILE_NAME"));
		// With ASC and no SORT_BY, the oldest file, c.txt, comes first, so the default sorts by
		// date. The line above shows the default direction is ascending, giving a.txt first by
		// name.
		assertEquals("c.txt", PluginHarness.run(new FileSortPlugin(), "FILE_LOCATION=" + dir, "FILE_NAME_MASK=*.txt", "SORT_DIRECTION=ASC").get("FILE_NAME"));

		FileSortPlugin notDir = new FileSortPlugin();
		Map none = PluginHarness.run(notDir, "FILE_LOCATION=" + dir.resolve("a.txt"), "FILE_NAME_MASK=*");
		assertEquals("0", none.get("NUMBER_OF_FILES"));
		assertEquals(Arrays.asList("ERR_LOCATION_NOT_DIR"), PluginHarness.item(notDir).getErrorMessages());
	}

	@Test
	void fileSortRunsFromItsOwnMain() throws Exception {
		write("x.dat", "");
		java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
		java.io.PrintStream old = System.err;
		// stderr is captured and restored in finally, so a failing main does not leave it
		// redirected for later tests.
		System.setErr(new java.io.PrintStream(err, true));
		try {
			FileSortPlugin.main(new String[] {dir.toString(), "\\*.dat", "FILE_NAME", "ASC"});
			// no match, and a location that is no folder, end normally
			FileSortPlugin.main(new String[] {dir.toString(), "*.none", "FILE_NAME", "ASC"});
			FileSortPlugin.main(new String[] {dir.resolve("x.dat").toString(), "*", "FILE_NAME", "ASC"});
		} finally {
			System.setErr(old);
		}
		assertTrue(err.toString().contains("Found file: x.dat"), err.toString());
	}

	@Test
	void fileWaitFindsFileThereOrAppearingOrTimesOut() throws Exception {
		write("ready.csv", "");
		Map there = PluginHarness.run(new FileWaitPlugin(), "FILE_LOCATION=" + dir, "FILE_NAME_MASK=*.csv", "TIMEOUT=1");
		assertEquals("TRUE", there.get("DATA_FOUND"));
		assertEquals("ready.csv", there.get("FILENAME"));

		// The file appears 700 ms after the wait starts, well inside TIMEOUT=5; join ensures the
		// writer has finished before the asserts.
		Thread writer = new Thread(() -> {
			try {
				Thread.sleep(700);
				write("late.xml", "");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		Map appeared = PluginHarness.run(new FileWaitPlugin(), "FILE_LOCATION=" + dir, "FILE_NAME_MASK=*.xml", "TIMEOUT=5");
		writer.join();
		assertEquals("late.xml", appeared.get("FILENAME"));

		Map timedOut = PluginHarness.run(new FileWaitPlugin(), "FILE_LOCATION=" + dir, "FILE_NAME_MASK=*.none", "TIMEOUT=1");
		assertEquals("FALSE", timedOut.get("DATA_FOUND"));
		assertEquals("", timedOut.get("FILENAME"));
	}

	@Test
	void fileWaitRejectsBadTimeoutAndMissingFolder() {
		BridgeGateException bad = assertThrows(BridgeGateException.class,
				() -> PluginHarness.run(new FileWaitPlugin(), "FILE_LOCATION=" + dir, "FILE_NAME_MASK=*", "TIMEOUT=soon"));
		assertTrue(bad.getMessage().contains("Bad time out parameter <soon>"), bad.getMessage());
		// This run has no FILE_NAME_MASK and a zero TIMEOUT.
		assertThrows(BridgeGateException.class, () -> PluginHarness.run(new FileWaitPlugin(), "FILE_LOCATION=" + dir, "TIMEOUT=0"));
		BridgeGateException missing = assertThrows(BridgeGateException.class,
				() -> PluginHarness.run(new FileWaitPlugin(), "FILE_LOCATION=" + dir.resolve("nope"), "FILE_NAME_MASK=*", "TIMEOUT=1"));
		assertTrue(missing.getMessage().startsWith("ERR_INVALID_DIR_FOR_FILE_WAIT_PLUGIN"), missing.getMessage());
	}

	@Test
	void ediSplitWritesOneFilePerIsaEnvelope() throws Exception {
		String isa1 = "ISA*00*          *00*          *ZZ*SENDER1        *ZZ*RECEIVER       *240101*1200*U*00401*000000001*0*P*>~GS*PO*S*R*20240101*1200*1*X*004010~IEA*1*000000001~\n";
		// Changing the control number in both ISA and IEA makes the second envelope distinct from
		// the first.
		String isa2 = isa1.replace("000000001", "000000002");
		write("batch.edi", isa1 + isa2);
		write("single.edi", isa1);
		Map out = PluginHarness.run(new EDISplitFileByISA(), "FILE_LOCATION=" + dir, "FILE_NAME_MASK=*.edi");
		// batch.edi is replaced by batch-1.edi and batch-2.edi, one envelope each, while
		// single.edi with one envelope is left as it was.
		assertEquals("2", out.get("ISA_COUNT"));
		assertFalse(Files.exists(dir.resolve("batch.edi")));
		assertEquals(isa1, Files.readString(dir.resolve("batch-1.edi")));
		assertEquals(isa2, Files.readString(dir.resolve("batch-2.edi")));
		assertTrue(Files.exists(dir.resolve("single.edi")));
	}

	@Test
	void splitFileWritesAFilePerKeyAndSplitsAfterXRecords() throws Exception {
		// Keying on field 1 gives A for records 1, 3 and 4 and B for record 2. At two records per
		// file, A fills A_0 and spills A|4 into A_1, so three files.
		Path in = write("in.txt", "A|1\r\nB|2\r\nA|3\r\nA|4\r\nnodelimiter\r\n");
		Path out = dir.resolve("out");
		Map result = PluginHarness.run(new SplitFilePlugin(), "IN_FILE_LOCATION=" + in, "RECORD_DELIMITER=CRLF", "FIELD_DELIMITER=|",
				"UNIQUE_FIELD_NUMBER=1", "SPLIT_AFTER_X_RECORDS=2", "OUT_FILE_LOCATION=" + out, "OUT_FILE_EXTENSION=dat");
		assertEquals("TRUE", result.get("SUCCESS"), String.valueOf(result.get("ERRORS")));
		assertEquals("3", result.get("FILES_PRODUCED"));
		assertEquals("A|1\r\nA|3\r\n", Files.readString(out.resolve("A_0.dat")));
		assertEquals("A|4\r\n", Files.readString(out.resolve("A_1.dat")));
		assertEquals("B|2\r\n", Files.readString(out.resolve("B_0.dat")));

		// numbers given as session variables; another run keeps the default extension
		SplitFilePlugin byVariable = new SplitFilePlugin();
		// N is 2 for both the key field and the split count; keyed on field 2, record A|3 goes to
		// 3_0 with the default txt extension.
		RunPlugin.wire(byVariable).addSessionOnlyVariable("N", "2");
		Map second = byVariable.execute(PluginHarness.args("IN_FILE_LOCATION=" + in, "RECORD_DELIMITER=CRLF", "FIELD_DELIMITER=|",
				"UNIQUE_FIELD_NUMBER=%N%", "SPLIT_AFTER_X_RECORDS=%N%", "OUT_FILE_LOCATION=" + out));
		assertEquals("TRUE", second.get("SUCCESS"), String.valueOf(second.get("ERRORS")));
		assertEquals("A|3\r\n", Files.readString(out.resolve("3_0.txt")));
	}

	@Test
	void splitFileReportsMissingArguments() {
		// All problems are gathered into one ERRORS text, rather than the first one stopping the
		// run.
		Map result = PluginHarness.run(new SplitFilePlugin(), "IN_FILE_LOCATION=" + dir.resolve("in.txt"), "SPLIT_AFTER_X_RECORDS=x");
		assertEquals("FALSE", result.get("SUCCESS"));
		String errors = (String) result.get("ERRORS");
		for (String expected : new String[] {"OUT_FILE_LOCATION is Required", "UNIQUE_FIELD_NUMBER is Required",
				"SPLIT_AFTER_X_RECORDS must be a valid number"}) {
			assertTrue(errors.contains(expected), errors);
		}
	}

	@Test
	void stopRealtimeAndSchedulesPausesProcessing() {
		// The controller instance is shared by all tests; clearing the flag first makes the
		// assertion prove the plugin set it.
		BridgeGateController.getInstance().setProcessingPaused(false);
		HashMap out = PluginHarness.run(new StopRealtimeAndSchedulesPlugin());
		assertEquals("TRUE", out.get("SUCCESS"));
		assertEquals("", out.get("ERROR"));
		assertTrue(BridgeGateController.getInstance().isProcessingPaused());
	}
}
