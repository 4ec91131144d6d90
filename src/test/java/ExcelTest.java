/*
 * Runs ExcelUtilityPlugin's seven features against workbooks on disk in both xlsx and xls formats.
 * The features import delimited files, read, write and find cells, insert rows, export a sheet and
 * delete sheets. Each excel call makes a new plugin with FEATURE and EXCEL_FILE_PATH ahead of the
 * other arguments, so every step reads the workbook the previous step saved. Workbooks with gaps,
 * formulas and a large sheet are built directly with Apache POI. The last tests check validation
 * errors and the argument lists the designer shows per feature.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.oidev.bridgegate.Field;
import com.oidev.bridgegate.plugin.Plugin;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.plugin.ExcelUtilityPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

@SuppressWarnings("rawtypes")
class ExcelTest {
	@TempDir
	Path dir;

	/**
	 * A new plugin runs each step, so nothing but the workbook file carries state between steps.
	 */
	private Map excel(String feature, Path book, String... more) {
		return PluginHarness.run(new ExcelUtilityPlugin(), PluginHarness.concat(new String[] {"FEATURE=" + feature, "EXCEL_FILE_PATH=" + book}, more));
	}

	@ParameterizedTest
	@ValueSource(strings = {"xlsx", "xls"})
	void everyFeatureWorksOnTheWorkbook(String type) throws Exception {
		// The books folder does not exist yet, so the first import has to create it along with the
		// workbook, through CREATE_WORKBOOK_IF_NOT_EXIST.
		Path book = dir.resolve("books/book." + type);
		Files.createDirectories(dir.resolve("in"));
		Files.writeString(dir.resolve("in/items.csv"), "name,qty\nwidget,10\ngadget,3\n");
		String[] source = {"FILE_LOCATION=" + dir.resolve("in"), "FILE_NAME_MASK=*.csv", "RECORD_DELIMITER=LF", "FIELD_DELIMITER=,",
				"CREATE_SHEET_IF_NOT_EXIST=TRUE"};

		// IGNORE_FIRST_ROW drops the header, so widget lands in A1 and gadget in A2.
		Map imported = excel("Import to Sheet", book, PluginHarness.concat(source, "CREATE_WORKBOOK_IF_NOT_EXIST=TRUE", "SHEET=Data", "START_AT_ROW=1", "IGNORE_FIRST_ROW=TRUE"));
		assertEquals("TRUE", imported.get("DATA_FOUND"), String.valueOf(imported.get("ERROR")));
		// Each import into Other keeps the header, giving 3 rows. With APPEND the second import
		// follows the first in rows 4 to 6, so A6 is the second gadget.
		excel("Import to Sheet", book, PluginHarness.concat(source, "SHEET=Other", "APPEND=TRUE"));
		excel("Import to Sheet", book, PluginHarness.concat(source, "SHEET=Other", "APPEND=TRUE"));
		assertEquals("gadget", excel("Fetch Cell Value from Sheet", book, "SHEET=Other", "CELL_ID=A6").get("RESULTS"));

		Map fetched = excel("Fetch Cell Value from Sheet", book, "SHEET=Data", "CELL_ID=A1");
		assertEquals("widget", fetched.get("RESULTS"));
		assertEquals("TRUE", fetched.get("DATA_FOUND"));

		excel("Set Cell Value in Sheet", book, "SHEET=Data", "CELL_ID=C1", "CELL_VALUE=12.5", "CELL_TYPE=DOUBLE");
		excel("Set Cell Value in Sheet", book, "SHEET=Data", "CELL_ID=D1", "CELL_VALUE=true", "CELL_TYPE=BOOLEAN");
		excel("Set Cell Value in Sheet", book, "SHEET=Data", "CELL_ID=E1", "CELL_VALUE=2024-01-01", "CELL_TYPE=DATE", "CELL_PATTERN=yyyy-MM-dd");
		excel("Set Cell Value in Sheet", book, "SHEET=Data", "CELL_ID=B2", "CELL_VALUE=a,b", "CELL_TYPE=STRING");
		assertEquals("12.5", excel("Fetch Cell Value from Sheet", book, "SHEET=Data", "CELL_ID=C1").get("RESULTS"));
		assertEquals("TRUE", excel("Fetch Cell Value from Sheet", book, "SHEET=Data", "CELL_ID=D1").get("RESULTS"));
		// A DATE cell reads back as its serial day number, not as the text that was given.
		assertEquals("45292", excel("Fetch Cell Value from Sheet", book, "SHEET=Data", "CELL_ID=E1").get("RESULTS"));

		// This find runs before the insert below, so gadget is still in row 2.
		assertEquals("A2", excel("Find Cell in Sheet By Value", book, "SHEET=Data", "CELL_VALUE=gadget").get("RESULTS"));

		// Inserting one row above row 1 pushes every row down by one, so widget moves to A2.
		excel("Insert Row in Sheet", book, "SHEET=Data", "START_AT_ROW=1", "ABOVE_OR_BELOW=ABOVE", "NUMBER_OF_ROWS=1");
		assertEquals("widget", excel("Fetch Cell Value from Sheet", book, "SHEET=Data", "CELL_ID=A2").get("RESULTS"));

		String[] export = {"SHEET=Data", "FILE_LOCATION=" + dir.resolve("out"), "FILE_NAME_MASK=data.txt", "FIELD_DELIMITER=;", "RECORD_DELIMITER=LF", "APPEND=TRUE"};
		excel("Export Sheet", book, export);
		Map exported = excel("Export Sheet", book, export);
		// The empty inserted row gives an empty first record. The a,b written to B2 moved down
		// with the gadget row and comes out quoted. APPEND and two exports put the text in the
		// file twice.
		String records = "\nwidget;10;12.5;TRUE;45292\ngadget;\"a,b\"\n";
		assertEquals(records + records, Files.readString(dir.resolve("out/data.txt")));
		assertEquals(dir.resolve("out/data.txt").toString(), exported.get("RESULTS"));

		excel("Delete Sheet", book, "SHEET=Data");
		try (Workbook wb = WorkbookFactory.create(book.toFile())) {
			assertNull(wb.getSheet("Data"));
			assertNotNull(wb.getSheet("Other"));
		}
	}

	@Test
	void findAndInsertRowReachPastEmptyCellsAndRows() throws Exception {
		Path book = dir.resolve("gaps.xlsx");
		try (Workbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
			org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet("Data");
			// Row 1 lacks B1 and row 2 is missing entirely, so find and insert have to step over
			// both gaps.
			sheet.createRow(0).createCell(0).setCellValue("a");
			sheet.getRow(0).createCell(2).setCellValue("c");
			sheet.createRow(2).createCell(0).setCellValue("x");
			sheet.createRow(3).createCell(0).setCellValue("last");
			try (java.io.OutputStream out = Files.newOutputStream(book)) {
				wb.write(out);
			}
		}
		assertEquals("C1", excel("Find Cell in Sheet By Value", book, "SHEET=Data", "CELL_VALUE=c").get("RESULTS"));
		assertEquals("A4", excel("Find Cell in Sheet By Value", book, "SHEET=Data", "CELL_VALUE=last").get("RESULTS"));

		// BELOW the next-to-last row shifts the last one down; ABOVE the last row is allowed
		excel("Insert Row in Sheet", book, "SHEET=Data", "START_AT_ROW=3", "ABOVE_OR_BELOW=BELOW", "NUMBER_OF_ROWS=1");
		assertEquals("last", excel("Fetch Cell Value from Sheet", book, "SHEET=Data", "CELL_ID=A5").get("RESULTS"));
		Map above = excel("Insert Row in Sheet", book, "SHEET=Data", "START_AT_ROW=5", "ABOVE_OR_BELOW=ABOVE", "NUMBER_OF_ROWS=1");
		assertNull(above.get("ERROR"));
		assertEquals("last", excel("Fetch Cell Value from Sheet", book, "SHEET=Data", "CELL_ID=A6").get("RESULTS"));
		assertEquals("x", excel("Fetch Cell Value from Sheet", book, "SHEET=Data", "CELL_ID=A3").get("RESULTS"));
	}

	@Test
	void cellTextKeepsEmptyFieldsQuotesAndFractions() throws Exception {
		Path book = dir.resolve("new/book.xlsx");
		Files.createDirectories(dir.resolve("in"));
		Files.writeString(dir.resolve("in/row.csv"), "a,,c\n");
		excel("Import to Sheet", book, "FILE_LOCATION=" + dir.resolve("in"), "FILE_NAME_MASK=row.csv", "RECORD_DELIMITER=LF",
				"CREATE_WORKBOOK_IF_NOT_EXIST=TRUE", "SHEET=Data", "START_AT_ROW=1");
		// The folder created for the new workbook must not be writable by others; this check needs
		// a POSIX file system.
		assertFalse(Files.getPosixFilePermissions(book.getParent()).contains(PosixFilePermission.OTHERS_WRITE));
		// The empty middle field still takes column B, so c lands in C1.
		assertEquals("c", excel("Fetch Cell Value from Sheet", book, "SHEET=Data", "CELL_ID=C1").get("RESULTS"));
		excel("Set Cell Value in Sheet", book, "SHEET=Data", "CELL_ID=D1", "CELL_VALUE=say \"hi\"", "CELL_TYPE=STRING");
		// A text holding quotes comes back wrapped in quotes, with each inner quote doubled.
		assertEquals("\"say \"\"hi\"\"\"", excel("Fetch Cell Value from Sheet", book, "SHEET=Data", "CELL_ID=D1").get("RESULTS"));

		// a formula's fraction as it shows, in fetch, find and export
		Path formulas = dir.resolve("formula.xlsx");
		try (Workbook wb = new XSSFWorkbook()) {
			wb.createSheet("Data").createRow(0).createCell(0).setCellFormula("1/10");
			// evaluateAll stores the formula's result in the file, so the plugin reads 0.1 without
			// evaluating the formula.
			wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
			try (OutputStream out = Files.newOutputStream(formulas)) {
				wb.write(out);
			}
		}
		assertEquals("0.1", excel("Fetch Cell Value from Sheet", formulas, "SHEET=Data", "CELL_ID=A1").get("RESULTS"));
		assertEquals("A1", excel("Find Cell in Sheet By Value", formulas, "SHEET=Data", "CELL_VALUE=0.1").get("RESULTS"));
		excel("Export Sheet", formulas, "SHEET=Data", "FILE_LOCATION=" + dir, "FILE_NAME_MASK=formula.txt", "RECORD_DELIMITER=LF");
		assertEquals("0.1\n", Files.readString(dir.resolve("formula.txt")));

		// a row number given as a session variable
		ExcelUtilityPlugin insert = new ExcelUtilityPlugin();
		// Wiring first and adding ROW to that session lets %ROW% in START_AT_ROW resolve to 1
		// during execute.
		RunPlugin.wire(insert).addSessionOnlyVariable("ROW", "1");
		insert.execute(PluginHarness.args("FEATURE=Insert Row in Sheet", "EXCEL_FILE_PATH=" + formulas, "SHEET=Data", "START_AT_ROW=%ROW%",
				"ABOVE_OR_BELOW=ABOVE", "NUMBER_OF_ROWS=1"));
		assertEquals(Arrays.asList(), insert.getErrorMessages());
		assertEquals("0.1", excel("Fetch Cell Value from Sheet", formulas, "SHEET=Data", "CELL_ID=A2").get("RESULTS"));
	}

	@Test
	void deletesASheetOfAWorkbookOverOneMegabyte() throws Exception {
		Path book = dir.resolve("large.xlsx");
		Random random = new Random(7);
		try (Workbook wb = new XSSFWorkbook()) {
			Sheet keep = wb.createSheet("Keep");
			for (int i = 0; i < 60000; i++) {
				// Two random base-36 longs per row, seeded so each run writes the same bytes, make
				// 60000 rows exceed the 1048576 bytes checked below.
				keep.createRow(i).createCell(0).setCellValue(Long.toString(random.nextLong(), 36) + Long.toString(random.nextLong(), 36));
			}
			wb.createSheet("Old");
			try (OutputStream out = Files.newOutputStream(book)) {
				wb.write(out);
			}
		}
		assertTrue(Files.size(book) > 1024 * 1024);
		Map out = excel("Delete Sheet", book, "SHEET=Old");
		assertNull(out.get("ERROR"));
		try (Workbook wb = WorkbookFactory.create(Files.newInputStream(book))) {
			assertNull(wb.getSheet("Old"));
			// Last row index 59999 means all 60000 rows survived the delete.
			assertEquals(59999, wb.getSheet("Keep").getLastRowNum());
		}
	}

	@Test
	void missingSheetOrCellIdAreValidationErrors() {
		Path book = dir.resolve("book.xlsx");
		assertTrue(((String) excel("Fetch Cell Value from Sheet", book, "CELL_ID=A1").get("ERROR")).contains("SHEET_NAME_REQUIRED"));
		Map noCell = excel("Set Cell Value in Sheet", book, "SHEET=Data", "CELL_VALUE=1", "CELL_TYPE=DOUBLE");
		// Fetch reports its error under ERROR, while set reports under ERRORS.
		assertTrue(((String) noCell.get("ERRORS")).contains("CELL_ID_REQUIRED"));
	}

	@Test
	void designerListsEachFeaturesArguments() {
		assertEquals(Arrays.asList("FEATURE", "EXCEL_FILE_PATH", "SHEET", "CELL_ID", "CELL_VALUE", "CELL_TYPE", "CELL_PATTERN"),
				inboundFor("Set Cell Value in Sheet"));
		assertEquals(Arrays.asList("FEATURE", "EXCEL_FILE_PATH", "SHEET", "FILE_LOCATION", "FILE_NAME_MASK", "RECORD_DELIMITER",
				"FIELD_DELIMITER", "APPEND"), inboundFor("Export Sheet"));
		List<String> features = Arrays.asList("Import to Sheet", "Insert Row in Sheet", "Fetch Cell Value from Sheet", "Set Cell Value in Sheet",
				"Export Sheet", "Delete Sheet", "Find Cell in Sheet By Value");
		// The FEATURE choice list is the same with or without a configuration.
		assertEquals(features, ((PluginInboundArg) new ExcelUtilityPlugin().getInboundArgumentNames().get(0)).getChoices());
		assertEquals(features, ((PluginInboundArg) new ExcelUtilityPlugin().getInboundArgumentNames(newConfig("Export Sheet")).get(0)).getChoices());
	}

	private static Plugin newConfig(String feature) {
		Plugin config = new Plugin();
		config.addInboundField(new Field("FEATURE", feature));
		return config;
	}

	/**
	 * Maps each PluginInboundArg to its name and keeps other entries as they are, so the list
	 * compares against plain strings.
	 */
	private static List<Object> inboundFor(String feature) {
		List<Object> names = new ArrayList<Object>();
		for (Object arg : new ExcelUtilityPlugin().getInboundArgumentNames(newConfig(feature))) {
			names.add(arg instanceof PluginInboundArg ? ((PluginInboundArg) arg).getName() : arg);
		}
		return names;
	}
}
