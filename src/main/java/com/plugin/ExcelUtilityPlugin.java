/*
 * Runs one of seven spreadsheet operations on an Excel workbook, chosen by the FEATURE argument:
 * export a sheet to delimited text, delete a sheet, import a delimited file into a sheet, insert
 * empty rows, read a cell, set a cell, or find the first cell matching a value. execute resets the
 * per-run fields, expands session variables in the workbook path, dispatches to a doFeature_
 * method and then publishes the results map, plus an ERROR entry built from the accumulated error
 * messages, as workflow item variables. Each feature checks its arguments with
 * validateInboundArgs, loads the workbook into the shared workbook, sheet and inputStream fields,
 * and releases them through close(). Import, Insert Row and Set Cell set processedWorkbook and
 * rewrite the whole file at the same path; Delete rewrites it after removing the sheet. Import
 * also keeps a row cursor and per-column styles taken from a reference row, so init must run
 * before fillData is called.
 */
package com.plugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pjfanning.xlsx.StreamingReader;
import com.google.common.base.Joiner;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.Field;
import com.oidev.bridgegate.WildcardFileFilter;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.Plugin;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.bridgegate.util.TextUtil;
import com.oidev.util.FileUtil;
import com.oidev.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.commons.compress.utils.Lists;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.tools.ant.DirectoryScanner;

/**
 * Holds its working state in instance fields rather than locals, so one instance handles one
 * execute call at a time, and initValues clears that state at the start of each run.
 */
public class ExcelUtilityPlugin extends PluginBase {
    private static final long serialVersionUID = 1L;

    /**
     * Symbolic names CRLF, LF and TAB are turned into the characters they name when used; any
     * other value is used as given. Export writes that value literally, but Import passes it to
     * Scanner.useDelimiter, which reads it as a regular expression.
     */
    private String recordDelimiter = "CRLF";
    /**
     * TAB is turned into a tab character; any other value is used literally, both when Export
     * joins fields and when fillData splits a record, since fillData quotes it with Pattern.quote.
     */
    private String fieldDelimiter = ",";

    /**
     * results of the current execution
     */
    private HashMap<String, String> results = new HashMap<String, String>();

    /**
     * Display names of the features; these are the FEATURE choices offered to the user, and
     * getKeyForFeature maps both them and their upper-case underscore keys (such as EXPORT) back
     * to these constants.
     */
    private static final String EXPORT = "Export Sheet";
    private static final String DELETE = "Delete Sheet";
    private static final String IMPORT_TO_SHEET = "Import to Sheet";
    private static final String SELECT_CELL_IN_SHEET = "Fetch Cell Value from Sheet";
    private static final String FIND_CELL_IN_SHEET_BY_VALUE = "Find Cell in Sheet By Value";
    private static final String SET_CELL_VALUE_IN_SHEET = "Set Cell Value in Sheet";
    private static final String INSERT_ROW_IN_SHEET = "Insert Row in Sheet";

    /**
     * Stream the current workbook was loaded from; several methods reassign it, and close() closes
     * whatever it holds at the end of a feature.
     */
    private InputStream inputStream = null;

    /**
     * Workbook and sheet the current feature works on; exportCellValue reads sheet to resolve
     * merged regions and fillData writes imported records into it.
     */
    private Workbook workbook = null;
    private Sheet sheet = null;
    /**
     * Import cursor: currentRowIdx is the zero-based row the next record goes to, with -1 meaning
     * not set; a START_AT_ROW of 5 puts the first record at index 4, and the import loop advances
     * it once per record.
     */
    private Row currentRow = null;
    private int currentRowIdx = -1;
    /**
     * Row whose cell styles are copied into masterCellStyles: the START_AT_ROW row, or the last
     * existing row when appending.
     */
    private int masterRowIdx = -1;

    /**
     * Becomes true once a change has been made; the write-back in Import, Insert Row and Set Cell
     * depends on it, so a run that changed nothing leaves the file on disk as it was.
     */
    private boolean processedWorkbook = false;
    /**
     * Per-column styles applied to imported cells, built on the first non-empty record; a null
     * entry means no style is known for that column, and the list is replaced, not changed in
     * place, because it is kept unmodifiable.
     */
    private List<CellStyle> masterCellStyles = null;

    /**
     * Values of CELL_TYPE that Set Cell Value converts; validateInboundArgs also uses DATE to
     * decide whether CELL_PATTERN is required.
     */
    private enum CellTypes {
        BOOLEAN, DATE, DOUBLE, STRING;

        /**
         * Gives the constant names in declaration order, BOOLEAN, DATE, DOUBLE, STRING, for use as
         * the CELL_TYPE choice list.
         */
        public static String[] names() {
            LinkedList<String> list = new LinkedList<String>();

            for (CellTypes s : CellTypes.values()) {
                list.add(s.name());
            }

            return list.toArray(new String[list.size()]);
        }
    }

    public String getPluginDescription() {
        // The description text is looked up by key in the localization bundle, so it follows the
        // configured language.
        return LocalizedText.getLocalizedString("PLUGIN_DESC_EXCEL_UTILITY_PLUGIN");
    }

    /**
     * Plugin entry point
     */
    public HashMap execute(HashMap<String, String> args) throws BridgeGateException {
        // Exceptions from any feature become an error message here instead of leaving the method,
        // so the results built so far and the ERROR entry are still published below.
        try {
            // Must run first: the per-run state lives in fields, and without this reset the
            // delimiters, results, row cursor or styles of an earlier run would carry into this
            // one.
            initValues();

            Log.debug(getWfKey(), this.getClass(), "<ExcelUtilityPlugin> Executing Plugin Logic");
            String feature = args.get("FEATURE");
            String excelFilePath = args.get("EXCEL_FILE_PATH");

            // Session variables are expanded before the path is normalised; an absent argument
            // stays null here, and the feature's validation reports it as required.
            excelFilePath = wfSession.expandWithSessionVars(wfItemId, excelFilePath);

            excelFilePath = (excelFilePath != null ? FileUtil.makePathConsistant(excelFilePath) : excelFilePath);

            appendStatusMessage("ExcelUtilityPlugin FEATURE: " + feature);
            appendStatusMessage("ExcelUtilityPlugin EXCEL_FILE_PATH: " + excelFilePath);

            // getKeyForFeature turns null or unknown FEATURE values into Import to Sheet, so one
            // of these seven branches runs on every call.
            if (EXPORT.equalsIgnoreCase(getKeyForFeature(feature))) {
                doFeature_Export(excelFilePath, args);
            } else if (DELETE.equalsIgnoreCase(getKeyForFeature(feature))) {
                doFeature_DeleteSheet(excelFilePath, args);
            } else if (IMPORT_TO_SHEET.equalsIgnoreCase(getKeyForFeature(feature))) {
                doFeature_ImportToSheet(excelFilePath, args);
            } else if (INSERT_ROW_IN_SHEET.equalsIgnoreCase(getKeyForFeature(feature))) {
                doFeature_InsertRowInSheet(excelFilePath, args);
            } else if (SELECT_CELL_IN_SHEET.equalsIgnoreCase(getKeyForFeature(feature))) {
                doFeature_SelectCellInSheet(excelFilePath, args);
            } else if (SET_CELL_VALUE_IN_SHEET.equalsIgnoreCase(getKeyForFeature(feature))) {
                doFeature_SetCellValueInSheet(excelFilePath, args);
            } else if (FIND_CELL_IN_SHEET_BY_VALUE.equalsIgnoreCase(getKeyForFeature(feature))) {
                doFeature_FindCellInSheetByValue(excelFilePath, args);
            }
        } catch (Exception e) {
            appendErrorMessage("ExcelUtilityPlugin: Error executing plugin:\n\n " + e.getMessage());
            Log.error(getWfKey(), this.getClass(), "Exception: ", e);
        }

        // Messages gathered by appendErrorMessage are published under ERROR as a JSON array, for
        // example ["a","b"]; if Jackson cannot serialise them, they are joined with a bar instead,
        // giving a|b.
        if (!getErrorMessages().isEmpty()) {
            String errors;

            try {
                errors = new ObjectMapper().writeValueAsString(getErrorMessages());
            } catch (JsonProcessingException e) {
                errors = Joiner.on("|").join(getErrorMessages());
            }
            results.put("ERROR", errors);
        }

        // Every result entry is copied into the workflow item variables under the same key; a
        // failure here is only logged, so the map is still returned.
        if (!results.isEmpty()) {
            try {
                for (String key : results.keySet()) {
                    wfSession.addWfItemVar(wfItemId, key, results.getOrDefault(key, ""));
                }
            } catch (Exception e) {
                Log.exception(this.getClass(), e);
            }
        }

        // The returned map is the same one whose entries were just copied into the workflow
        // session.
        Log.debug(this.getClass(), results.toString());
        return results;
    } // end execute()

    /**
     * Removes the named sheet and rewrites the workbook file at the same path; the RESULTS,
     * DATA_SIZE and DATA_FOUND entries keep their empty defaults whatever happens.
     */
    private void doFeature_DeleteSheet(String excelFilePath, Map<String, String> args)
            throws BridgeGateException {
        /**
         * declare result fields
         */
        results.put("RESULTS", "");
        // Result entries are set to their empty defaults before any check, so callers see them
        // even when validation fails.
        results.put("DATA_SIZE", "0");
        results.put("DATA_FOUND", "FALSE");

        /**
         * set inputs
         */
        String sheetName = args.get("SHEET");

        appendStatusMessage("ExcelUtilityPlugin SHEET: " + sheetName);

        /**
         * validate inputs
         */
        List<String> validationErrs = validateInboundArgs(args);

        // Each validation message becomes an error message and is also joined, with a \n\r
        // separator, into ERRORS; the workbook is not opened in that case.
        if (validationErrs != null && !validationErrs.isEmpty()) {
            StringBuilder errorsSB = new StringBuilder();

            for (String err : validationErrs) {
                appendErrorMessage("ExcelUtilityPlugin:" + err);
                errorsSB.append(err + "\n\r");
            }

            results.put("ERRORS", errorsSB.toString());
        } else {
            try {
                File excelFile = new File(excelFilePath);

                // A missing workbook is an error here; this feature never creates one.
                if (!(excelFile.exists())) {
                    appendErrorMessage("ExcelUtilityPlugin:" + LocalizedText.getLocalizedString("ERR_EXCEL_WB_NOT_FOUND") + " " + excelFilePath);
                    return;
                } else {
                    try (FileInputStream inputStream = new FileInputStream(new File(excelFilePath))) {

                        // With the streaming reader disallowed, initWorkbook always loads through
                        // WorkbookFactory, which gives a workbook that supports removing a sheet
                        // and writing back.
                        initWorkbook(excelFile, false);

                        if (workbook != null) {
                            sheet = workbook.getSheet(sheetName);

                            if (sheet == null && workbook.getNumberOfSheets() > 0) {
                                for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                                    if (sheetName.equalsIgnoreCase(workbook.getSheetName(i))) {
                                        sheet = workbook.getSheetAt(i);
                                    }
                                }
                            }

                            sheet = workbook.getSheet(sheetName);

                            if (sheet != null) {
                                // The sheet is removed by the index getSheetIndex reports for it,
                                // and the remaining sheets move up to fill the gap.
                                workbook.removeSheetAt(workbook.getSheetIndex(sheet));
                                if (workbook != null) {
                                    // Write the output to a file
                                    try (FileOutputStream outputStream = new FileOutputStream(excelFilePath)) {
                                        workbook.write(outputStream);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        appendErrorMessage("ExcelUtilityPlugin: Error: " + ex.getMessage());
                                    }
                                }
                            } else {
                                // A sheet name that matches nothing is reported with the workbook
                                // path, and the file is left unchanged.
                                appendErrorMessage("ExcelUtilityPlugin:" + LocalizedText.getLocalizedString("ERR_EXCEL_NOT_FOUND") + " "
                                        + excelFilePath);
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        appendErrorMessage("ExcelUtilityPlugin: Error: " + ex.getMessage());
                        return;
                    } finally {
                        // Runs on every exit from the try, including the early returns, so the
                        // shared stream and workbook are always released.
                        close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes one sheet as delimited text: rows become records and cells become fields, encoded as
     * UTF-8 into the file FILE_NAME_MASK under FILE_LOCATION; here the mask is used directly as a
     * file name, not matched against existing files.
     */
    private void doFeature_Export(String excelFilePath, Map<String, String> args)
            throws BridgeGateException {
        /**
         * declare result fields
         */
        results.put("RESULTS", "");
        results.put("DATA_SIZE", "0");
        results.put("DATA_FOUND", "FALSE");

        /**
         * set inputs
         */
        String sheetName = wfSession.expandWithSessionVars(wfItemId, args.get("SHEET"));

        // The location is expanded and normalised; the file name is only expanded.
        String fileLocation = wfSession.expandWithSessionVars(wfItemId, args.get("FILE_LOCATION"));
        fileLocation = (fileLocation != null ? FileUtil.makePathConsistant(fileLocation) : fileLocation);

        String fileName = wfSession.expandWithSessionVars(wfItemId, args.get("FILE_NAME_MASK"));

        // A delimiter argument replaces the default only when present, so with neither given the
        // output uses CRLF records and comma fields.
        String recDelim = args.get("RECORD_DELIMITER");
        if (recDelim != null)
            recordDelimiter = recDelim;

        String fldDelim = args.get("FIELD_DELIMITER");
        if (fldDelim != null)
            fieldDelimiter = fldDelim;

        // Only the text TRUE, in any case, opens the output file in append mode; anything else,
        // including null, overwrites it.
        String append = wfSession.expandWithSessionVars(wfItemId, args.get("APPEND"));

        appendStatusMessage("ExcelUtilityPlugin SHEET: " + sheetName);
        appendStatusMessage("ExcelUtilityPlugin FILE_LOCATION: " + (fileLocation == null ? "" : fileLocation));
        appendStatusMessage("ExcelUtilityPlugin FILE_NAME_MASK: " + (fileName == null ? "" : fileName));
        appendStatusMessage("ExcelUtilityPlugin RECORD_DELIMITER: " + recordDelimiter);
        appendStatusMessage("ExcelUtilityPlugin FIELD_DELIMITER: " + fieldDelimiter);
        appendStatusMessage("ExcelUtilityPlugin APPEND: " + (append == null ? "FALSE" : append));

        /**
         * validate inputs
         */
        List<String> validationErrs = validateInboundArgs(args);

        // Validation failures are collected into ERRORS and nothing is read or written.
        if (validationErrs != null && !validationErrs.isEmpty()) {
            StringBuilder errorsSB = new StringBuilder();

            for (String err : validationErrs) {
                appendErrorMessage("ExcelUtilityPlugin:" + err);
                errorsSB.append(err + "\n\r");
            }

            results.put("ERRORS", errorsSB.toString());
        } else if (!new File(excelFilePath).exists()) {
            appendErrorMessage("ExcelUtilityPlugin:" + LocalizedText.getLocalizedString("ERR_INVALID_EXCEL_FILE_PATH") + " "
                    + excelFilePath);
        } else {
            // Example: RECORD_DELIMITER LF gives a newline, TAB gives a tab, and a custom value
            // such as ~ is written as is; fields get the same TAB mapping.
            String recDel = "CRLF".equals(recordDelimiter) ? "\r\n" : "LF".equals(recordDelimiter) ? "\n"
                    : "TAB".equals(recordDelimiter) ? "\t" : recordDelimiter;
            String fldDel = "TAB".equals(fieldDelimiter) ? "\t" : fieldDelimiter;

            try {
                inputStream = new FileInputStream(new File(excelFilePath));

                initWorkbookUsingWorkbookFactory(inputStream);

                // A workbook that failed to load leaves workbook null, which is reported the same
                // way as a sheet that was not found.
                sheet = workbook != null ? workbook.getSheet(sheetName) : null;

                if (sheet == null) {
                    appendErrorMessage("ExcelUtilityPlugin: Sheet required");
                    return;
                }

                StringBuilder data = new StringBuilder();

                // The i >= 0 condition ends the loop at once when the sheet reports a negative
                // first row number, so no row is read.
                for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum() && i >= 0; i++) {
                    // A missing row still gets a record delimiter, which keeps row positions: rows
                    // 0 and 2 present with row 1 absent give a, an empty line, then c.
                    Row row = sheet.getRow(i);

                    // getLastCellNum is one past the last cell, so columns run from 0 to that
                    // minus one; a missing cell leaves an empty field, so cells in columns A and C
                    // give x,,z.
                    for (int j = 0; row != null && j < row.getLastCellNum(); j++) {
                        Cell cell = row.getCell(j);

                        data.append(j > 0 ? fldDel : "").append(cell == null ? "" : exportCellValue(cell));
                    }

                    data.append(recDel);
                }

                // Parent directories of the output file are created if needed; mkdirs gives no
                // error when they already exist.
                File exportFile = new File(fileLocation, fileName);
                exportFile.getParentFile().mkdirs();

                // The output stream is closed before the results are set, so RESULTS names a file
                // that has been fully written.
                try (FileOutputStream outputStream = new FileOutputStream(exportFile, "TRUE".equalsIgnoreCase(append))) {
                    outputStream.write(data.toString().getBytes("UTF-8"));
                }

                // DATA_SIZE counts characters of the text, not bytes; DATA_FOUND is TRUE whenever
                // any text was produced, even when that text is only delimiters.
                results.put("RESULTS", exportFile.getAbsolutePath());
                results.put("DATA_SIZE", "" + data.length());
                results.put("DATA_FOUND", data.length() > 0 ? "TRUE" : "FALSE");
            } catch (Exception e) {
                e.printStackTrace();
                appendErrorMessage("ExcelUtilityPlugin: Error: " + e.getMessage());
            } finally {
                // Releases the shared stream and workbook on every path out of the try, including
                // the early return when the sheet is missing.
                close();
            }
        }
    }

    /**
     * The text of a cell as Fetch Cell Value gives it: strings quoted, numbers without a trailing ".0",
     * formulas by their cached result, a blank cell of a merged region by the region's first cell.
     */
    private String exportCellValue(Cell cell) {
        // A formula cell is classified by its cached result type, so the value is the one last
        // saved in the file and no formula is evaluated here.
        boolean formula = cell.getCellType() == CellType.FORMULA;

        switch (formula ? cell.getCachedFormulaResultType() : cell.getCellType()) {
            case STRING:
                return quote(cell.getStringCellValue());
            case BOOLEAN:
                // Booleans come out as TRUE or FALSE in upper case.
                return ("" + cell.getBooleanCellValue()).toUpperCase();
            case NUMERIC:
                // Numbers: 42.0 becomes 42 and 3.5 stays 3.5; a value whose double text uses an
                // exponent, such as 1.0E10, is printed from the double itself, giving 10000000000.
                double d = cell.getNumericCellValue();
                String numText = String.valueOf(d);

                // A NaN value gives an empty field instead of the text NaN.
                if (Double.isNaN(d))
                    return "";
                // Formula results use formulaNumber instead of the stripping below, so a cached
                // 100.0 prints as 100 and 2.50 as 2.5.
                if (formula)
                    return formulaNumber(d);
                if (numText.indexOf("E") > 0)
                    return new BigDecimal(d).toString();

                return new BigDecimal(numText.endsWith(".0") ? numText.substring(0, numText.length() - 2) : numText).toString();
            case BLANK:
                // A blank cell inside a merged region takes the text of the region's top-left
                // cell; the top-left cell itself, when blank, gives an empty string, which keeps
                // the recursion from calling itself forever.
                CellRangeAddress range = getMergedRegion(sheet, cell);

                if (range != null && (range.getFirstRow() != cell.getRowIndex() || range.getFirstColumn() != cell.getColumnIndex()))
                    return exportCellValue(sheet.getRow(range.getFirstRow()).getCell(range.getFirstColumn()));

                return "";
            default:
                return "";
        }
    }

    /**
     * A formula's numeric result as the cell shows it: the shortest decimal of the double, without trailing zeros.
     */
    private static String formulaNumber(double d) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1; stripTrailingZeros
        // turns 100 into 1E+2, and toPlainString turns that back into 100.
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    /**
     * Imports the first file that FILE_NAME_MASK matches in FILE_LOCATION: the file is split into
     * records and fields, each record fills one row starting at START_AT_ROW or just after the
     * last row when appending, and the workbook is rewritten if any record was stored.
     */
    private void doFeature_ImportToSheet(String excelFilePath, Map<String, String> args)
            throws BridgeGateException {
        String[] files = null;
        String sourceFileLoc = "";
        /**
         * declare result fields
         */
        results.put("RESULTS", "");
        results.put("DATA_SIZE", "0");
        results.put("DATA_FOUND", "FALSE");

        /**
         * set inputs
         */
        String createWB = args.get("CREATE_WORKBOOK_IF_NOT_EXIST");

        // The source directory is expanded and normalised; the mask is only normalised.
        String fileLocation = args.get("FILE_LOCATION");
        fileLocation = wfSession.expandWithSessionVars(wfItemId, fileLocation);
        fileLocation = (fileLocation != null ? FileUtil.makePathConsistant(fileLocation) : fileLocation);

        String fileMask = args.get("FILE_NAME_MASK");
        fileMask = (fileMask != null ? FileUtil.makePathConsistant(fileMask) : fileMask);

        String recDelim = args.get("RECORD_DELIMITER");
        if (recDelim != null)
            recordDelimiter = recDelim;

        String fldDelim = args.get("FIELD_DELIMITER");
        if (fldDelim != null)
            fieldDelimiter = fldDelim;

        String hasHeader = args.get("HAS_HEADER_ROW");
        hasHeader = wfSession.expandWithSessionVars(wfItemId, hasHeader);

        // When TRUE, the first record of the source file is read and discarded.
        String ignoreFirstRow = args.get("IGNORE_FIRST_ROW");
        ignoreFirstRow = wfSession.expandWithSessionVars(wfItemId, ignoreFirstRow);

        String append = args.get("APPEND");
        append = wfSession.expandWithSessionVars(wfItemId, append);

        String sheetName = args.get("SHEET");
        sheetName = wfSession.expandWithSessionVars(wfItemId, sheetName);

        String createSheet = args.get("CREATE_SHEET_IF_NOT_EXIST");
        createSheet = wfSession.expandWithSessionVars(wfItemId, createSheet);

        // START_AT_ROW is one-based, as rows are numbered in a spreadsheet; init converts it to a
        // zero-based index.
        String startAtRow = args.get("START_AT_ROW");
        startAtRow = wfSession.expandWithSessionVars(wfItemId, startAtRow);

        appendStatusMessage(
                "ExcelUtilityPlugin CREATE_WORKBOOK_IF_NOT_EXIST: " + (createWB == null ? "FALSE" : createWB));
        appendStatusMessage("ExcelUtilityPlugin START_AT_ROW: " + (startAtRow == null ? "" : startAtRow));
        appendStatusMessage("ExcelUtilityPlugin FILE_LOCATION: " + (fileLocation == null ? "" : fileLocation));
        appendStatusMessage("ExcelUtilityPlugin FILE_NAME_MASK: " + (fileMask == null ? "" : fileMask));
        appendStatusMessage("ExcelUtilityPlugin RECORD_DELIMITER: " + recordDelimiter);
        appendStatusMessage("ExcelUtilityPlugin FIELD_DELIMITER: " + fieldDelimiter);
        appendStatusMessage("ExcelUtilityPlugin HAS_HEADER_ROW: " + (hasHeader == null ? "FALSE" : hasHeader));
        appendStatusMessage("ExcelUtilityPlugin IGNORE_FIRST_ROW: " + (ignoreFirstRow == null ? "FALSE" : ignoreFirstRow));
        appendStatusMessage("ExcelUtilityPlugin SHEET: " + sheetName);
        appendStatusMessage(
                "ExcelUtilityPlugin CREATE_SHEET_IF_NOT_EXIST: " + (createSheet == null ? "FALSE" : createSheet));
        appendStatusMessage("ExcelUtilityPlugin APPEND: " + (append == null ? "FALSE" : append));

        /**
         * validate inputs
         */
        List<String> validationErrs = validateInboundArgs(args);

        // Validation failures are collected into ERRORS, and neither the workbook nor the source
        // file is opened.
        if (validationErrs != null && !validationErrs.isEmpty()) {
            StringBuilder errorsSB = new StringBuilder();

            for (String err : validationErrs) {
                appendErrorMessage("ExcelUtilityPlugin:" + err);
                errorsSB.append(err + "\n\r");
            }

            results.put("ERRORS", errorsSB.toString());
        } else {
            try {
                File excelFile = new File(excelFilePath);

                // A missing workbook is created, holding just this sheet, only when
                // CREATE_WORKBOOK_IF_NOT_EXIST is TRUE; otherwise opening the path below fails,
                // and the outer catch reports it.
                if (!(excelFile.exists()) && "TRUE".equalsIgnoreCase(createWB)) {
                    createWorkbook(excelFile, sheetName);
                }

                try {
                    inputStream = new FileInputStream(new File(excelFilePath));

                    // The full workbook is loaded because cells are written into it and the file
                    // is rewritten afterwards.
                    initWorkbookUsingWorkbookFactory(inputStream);

                    if (workbook != null) {
                        sheet = workbook.getSheet(sheetName);

                        if (sheet == null && workbook.getNumberOfSheets() > 0) {
                            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                                if (sheetName.equalsIgnoreCase(workbook.getSheetName(i))) {
                                    sheet = workbook.getSheetAt(i);
                                }
                            }
                        }

                        // A missing sheet is created only when CREATE_SHEET_IF_NOT_EXIST is TRUE;
                        // otherwise the sheet stays null and the import stops with Sheet required.
                        if (sheet == null && "TRUE".equalsIgnoreCase(createSheet)) {
                            workbook.createSheet(sheetName);
                        }

                        // Reading the sheet again by name picks up a sheet created just above.
                        sheet = workbook.getSheet(sheetName);

                        if (sheet != null) {

                            // Sets currentRowIdx and masterRowIdx from APPEND and START_AT_ROW; it
                            // must come before the first fillData call, which writes at
                            // currentRowIdx.
                            init(append, startAtRow);

                            File dir = new File(fileLocation);

                            // FILE_LOCATION must be a readable directory; a file path or an
                            // unreadable directory stops the import with an error.
                            if (dir.isDirectory() && dir.canRead()) {

                                try {
                                    // A scan failure is only printed, which leaves files null and
                                    // leads to the no file found branch below.
                                    files = getScannedFileList(fileLocation, fileMask);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (files != null && files.length > 0) {
                                    results.put("DATA_FOUND", "TRUE");
                                    // Only files[0] is imported in one run; HAS_MORE_DATA is TRUE
                                    // when the mask matched two or more files, so a workflow can
                                    // loop until it turns FALSE.
                                    results.put("HAS_MORE_DATA", (files.length > 1 ? "TRUE" : "FALSE"));

                                    // Names from the directory scanner can be relative paths in
                                    // subfolders, such as sub/a.csv, so they are joined to the
                                    // location with a slash.
                                    File sourceFile = new File(fileLocation + "/" + files[0]);

                                    if (sourceFile.exists() && sourceFile.canRead()) {

                                        sourceFileLoc = sourceFile.getAbsolutePath();
                                        results.put("SOURCE_FILE_LOCATION", sourceFileLoc);

                                        // Counts every record read, including a skipped first
                                        // record, so the value 1 always means the first record of
                                        // the file.
                                        long scannerCount = 0;
                                        // The Scanner reads the file with the platform's default
                                        // character set.
                                        try (Scanner scanner = new Scanner(sourceFile)) {

                                            String recDel = recordDelimiter;

                                            if ("CRLF".equals(recDel))
                                                recDel = "\r\n";

                                            if ("LF".equals(recDel))
                                                recDel = "\n";

                                            if ("TAB".equals(recDel))
                                                recDel = "\t";

                                            // Scanner takes the delimiter as a regular expression,
                                            // so CRLF splits on carriage return plus newline and a
                                            // custom value is taken as a pattern, not as literal
                                            // text; an empty record between two delimiters reaches
                                            // fillData as an empty string.
                                            scanner.useDelimiter(recDel);

                                            String line;

                                            String fldDel = fieldDelimiter;
                                            if ("TAB".equals(fldDel))
                                                fldDel = "\t";

                                            while (scanner.hasNext()) {
                                                scannerCount++;
                                                line = scanner.next();

                                                // The skip uses continue before the try, so the
                                                // finally below does not run and the cursor does not
                                                // move: the first kept record lands on the starting
                                                // row.
                                                if (scannerCount == 1 && "TRUE".equalsIgnoreCase(ignoreFirstRow))
                                                    continue;

                                                try {
                                                    // processedWorkbook becomes true after the first
                                                    // record that fillData stores without throwing,
                                                    // which later allows the write-back.
                                                    fillData(line, fldDel);
                                                    processedWorkbook = true;
                                                } catch (Exception e) {
                                                    appendErrorMessage("ExcelUtilityPlugin: Error:" + e.getMessage());
                                                } finally {
                                                    // The cursor advances even when a record fails, so
                                                    // later records keep their positions: with
                                                    // START_AT_ROW 3 the records go to indexes 2, 3 and
                                                    // 4.
                                                    currentRowIdx++;
                                                }
                                            } // while
                                        } catch (Exception e) {
                                            // Covers failures while opening or scanning the source
                                            // file; rows already filled stay in the workbook and
                                            // are still written out by the finally below.
                                            appendErrorMessage("ExcelUtilityPlugin: Error:" + e.getMessage());
                                        }
                                    }
                                } else { // no file
                                    appendErrorMessage("ExcelUtilityPlugin: no file found to import");
                                    results.put("DATA_FOUND", "FALSE");
                                    results.put("HAS_MORE_DATA", "FALSE");
                                }

                            } else { // check file location
                                // The directory problem is reported together with the location
                                // that was tried.
                                appendErrorMessage("ExcelUtilityPlugin:"
                                        + LocalizedText.getLocalizedString("ERR_INVALID_DIR_FOR_EXCEL_UTILITY_PLUGIN") + " "
                                        + fileLocation);
                                return;
                            }
                        } else { // sheet
                            appendErrorMessage("ExcelUtilityPlugin: Sheet required");
                            return;
                        }
                    } else { // workbook
                        appendErrorMessage("ExcelUtilityPlugin: workbook required");
                        return;
                    }
                } finally {
                    // The write-back sits in a finally so rows already imported are saved even
                    // when a later step returns early or throws; it runs before the outer
                    // finally's close(), since writing needs the workbook still open.
                    if (workbook != null && processedWorkbook) {
                        // Write the output to a file
                        try (FileOutputStream outputStream = new FileOutputStream(excelFilePath)) {
                            workbook.write(outputStream);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            appendErrorMessage("ExcelUtilityPlugin: Error: " + ex.getMessage());
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                appendErrorMessage("ExcelUtilityPlugin: Error: " + ex.getMessage());
                return;
            } finally {
                close();
            }
        }
    }

    /**
     * Inserts NUMBER_OF_ROWS empty rows above or below the one-based START_AT_ROW, shifting the
     * rows that follow down, then evaluates formulas and rewrites the file.
     */
    private void doFeature_InsertRowInSheet(String excelFilePath, Map<String, String> args)
            throws BridgeGateException {
        /**
         * set inputs
         */
        String sheetName = args.get("SHEET");
        sheetName = wfSession.expandWithSessionVars(wfItemId, sheetName);
        String startAtRow = args.get("START_AT_ROW");
        startAtRow = wfSession.expandWithSessionVars(wfItemId, startAtRow);

        // Compared case-insensitively with Above; every other value, including BELOW, takes the
        // below branch.
        String aboveOrBelow = args.get("ABOVE_OR_BELOW"); // Above or Below
        aboveOrBelow = wfSession.expandWithSessionVars(wfItemId, aboveOrBelow);

        String numberOfRows = args.get("NUMBER_OF_ROWS");
        numberOfRows = wfSession.expandWithSessionVars(wfItemId, numberOfRows);

        appendStatusMessage("ExcelUtilityPlugin SHEET: " + sheetName);
        appendStatusMessage("ExcelUtilityPlugin START_AT_ROW: " + (startAtRow == null ? "" : startAtRow));
        appendStatusMessage("ExcelUtilityPlugin ABOVE_OR_BELOW: " + (aboveOrBelow == null ? "" : aboveOrBelow));
        appendStatusMessage("ExcelUtilityPlugin NUMBER_OF_ROWS: " + (numberOfRows == null ? "" : numberOfRows));

        // Defaults to one row when NUMBER_OF_ROWS is absent or not a whole number; parsing null
        // throws, and that case falls back to 1 as well.
        int numOfRowsToInsert = 1;

        try {
            numOfRowsToInsert = Integer.parseInt(numberOfRows);
        } catch (Exception ex) {
            numOfRowsToInsert = 1;
            ex.printStackTrace();
        }

        /**
         * validate inputs
         */
        List<String> validationErrs = validateInboundArgs(args);

        if (validationErrs != null && !validationErrs.isEmpty()) {
            StringBuilder errorsSB = new StringBuilder();

            for (String err : validationErrs) {
                appendErrorMessage("ExcelUtilityPlugin:" + err);
                errorsSB.append(err + "\n\r");
            }

            results.put("ERRORS", errorsSB.toString());
        } else {
            try {
                File excelFile = new File(excelFilePath);

                if (!(excelFile.exists())) {
                    appendErrorMessage("ExcelUtilityPlugin:" + LocalizedText.getLocalizedString("ERR_INVALID_EXCEL_FILE_PATH") + " "
                            + excelFilePath);
                    return;
                } else {
                    try {
                        inputStream = new FileInputStream(new File(excelFilePath));

                        initWorkbookUsingWorkbookFactory(inputStream);

                        if (workbook != null) {
                            sheet = workbook.getSheet(sheetName);

                            if (sheet != null) {
                                // validateInboundArgs has already checked that START_AT_ROW is a
                                // whole number of at least 1, and the target row, at zero-based
                                // index START_AT_ROW minus 1, must exist.
                                int startAtRowNum = Integer.parseInt(startAtRow);

                                Row row = sheet.getRow(startAtRowNum - 1);

                                if (row != null) {
                                    // startAtRowNum is also the zero-based index of the row just
                                    // below the target: START_AT_ROW 5 is index 4, so inserting
                                    // below starts at index 5.
                                    int startRow = startAtRowNum;

                                    // Above starts the shift at the target itself: with
                                    // START_AT_ROW 5 and two rows, rows from index 4 move to 6 and
                                    // empty rows are created at 4 and 5.
                                    if ("Above".equalsIgnoreCase(aboveOrBelow)) {
                                        if (sheet.getFirstRowNum() == startAtRowNum) {
                                            startRow = 0;
                                        } else
                                            startRow = startAtRowNum - 1;

                                        // shiftRows moves the rows from startRow through the last
                                        // row down by the count, and createRow then puts fresh
                                        // empty rows in the freed indexes.
                                        sheet.shiftRows(startRow, sheet.getLastRowNum(), numOfRowsToInsert);

                                        // Create Rows to insert into
                                        for (int i = 0; i < numOfRowsToInsert; i++) {
                                            sheet.createRow(startRow + i);
                                        }

                                    } else {
                                        // Rows are shifted only when some exist below the target;
                                        // when the target is the last row, say index 4 with
                                        // START_AT_ROW 5, new rows are simply created from index
                                        // 5.
                                        if (sheet.getLastRowNum() >= startAtRowNum) {
                                            sheet.shiftRows(startRow, sheet.getLastRowNum(), numOfRowsToInsert);

                                            // Create Rows to insert into
                                            for (int i = 0; i < numOfRowsToInsert; i++) {
                                                sheet.createRow(startRow + i);
                                            }
                                        } else {
                                            // Create Rows to insert into
                                            for (int i = 0; i < numOfRowsToInsert; i++) {
                                                sheet.createRow(startRow + i);
                                            }
                                        }
                                    }

                                    // Reached only after the rows were inserted, so the finally
                                    // below writes the file only when the sheet changed.
                                    processedWorkbook = true;
                                } else {
                                    appendErrorMessage("ExcelUtilityPlugin: " + LocalizedText.getLocalizedString("START_AT_ROW_POS_NUM"));
                                    return;
                                }
                            } else { // sheet
                                appendErrorMessage("ExcelUtilityPlugin: Sheet required");
                                return;
                            }
                        } else { // workbook
                            appendErrorMessage("ExcelUtilityPlugin: workbook required");
                            return;
                        }
                    } finally {
                        if (workbook != null && processedWorkbook) {
                            try {
                                // Evaluating every formula refreshes the cached results after
                                // references moved with the shifted rows; a failure here is
                                // ignored, because the flag set next makes the spreadsheet program
                                // recalculate when it opens the file.
                                workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                // To force formula recalculation wherever present
                                workbook.setForceFormulaRecalculation(true);
                            }

                            // Write the output to a file
                            try (FileOutputStream outputStream = new FileOutputStream(excelFilePath)) {
                                // The rewritten workbook replaces the original file at the same
                                // path while the input stream is still open; close() runs
                                // afterwards in the outer finally.
                                workbook.write(outputStream);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                appendErrorMessage("ExcelUtilityPlugin: Error: " + ex.getMessage());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                appendErrorMessage("ExcelUtilityPlugin: Error: " + e.getMessage());
                return;
            } finally {
                close();
            }
        }
    }

    /**
     * Scans the sheet row by row, and each row left to right, formatting each cell as Fetch Cell
     * Value does and comparing it with CELL_VALUE; the first match's A1-style reference goes into
     * RESULTS.
     */
    private void doFeature_FindCellInSheetByValue(String excelFilePath, Map<String, String> args)
            throws BridgeGateException {
        /**
         * declare result fields
         */
        results.put("DATA_SIZE", "0");
        results.put("DATA_FOUND", "FALSE");

        /**
         * set inputs
         */
        String sheetName = args.get("SHEET");
        sheetName = wfSession.expandWithSessionVars(wfItemId, sheetName);

        String cellCompareValue = args.get("CELL_VALUE");
        cellCompareValue = wfSession.expandWithSessionVars(wfItemId, cellCompareValue);

        appendStatusMessage("ExcelUtilityPlugin SHEET: " + sheetName);
        appendStatusMessage("ExcelUtilityPlugin CELL_VALUE: " + cellCompareValue);

        /**
         * validate inputs
         */
        List<String> validationErrs = validateInboundArgs(args);
        // Stays null until a match is found; since RESULTS is set from it in the finally, RESULTS
        // holds null when nothing matched.
        String cellId = null;

        if (validationErrs != null && !validationErrs.isEmpty()) {
            StringBuilder errorsSB = new StringBuilder();

            for (String err : validationErrs) {
                appendErrorMessage("ExcelUtilityPlugin:" + err);
                errorsSB.append(err + "\n\r");
            }

            results.put("ERRORS", errorsSB.toString());
        } else {
            try {
                File excelFile = new File(excelFilePath);

                if (!(excelFile.exists())) {
                    appendErrorMessage("ExcelUtilityPlugin:" + LocalizedText.getLocalizedString("ERR_INVALID_EXCEL_FILE_PATH") + " "
                            + excelFilePath);
                    return;
                } else {
                    // The full workbook is loaded here, not the streaming reader; inputStream is
                    // released by close() in the finally.
                    inputStream = new FileInputStream(new File(excelFilePath));

                    initWorkbookUsingWorkbookFactory(inputStream);

                    if (workbook != null) {
                        sheet = workbook.getSheet(sheetName);

                        if (sheet != null) {
                            String cellValue = "";

                            Row row = null;
                            Cell cell = null;

                            // Rows are visited from index 0 through getLastRowNum; missing rows
                            // are skipped.
                            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                                row = sheet.getRow(i);

                                if (row != null) {

                                    for (int j = 0; j < row.getLastCellNum(); j++) {
                                        cell = row.getCell(j);

                                        if (cell != null) {
                                            if (Log.isDebug(this.getClass()))
                                                Log.debug(getWfKey(), this.getClass(), "Cell #" + cell.getColumnIndex());

                                            switch (cell.getCellType()) {
                                                case STRING:
                                                    // Strings are compared in their quoted form: a cell
                                                    // holding a,b matches only when CELL_VALUE includes
                                                    // the surrounding double quotes.
                                                    cellValue = quote(cell.getStringCellValue());

                                                    if (Log.isDebug(this.getClass()))
                                                        Log.debug(getWfKey(), this.getClass(), "value=" + cell.getStringCellValue());

                                                    break;
                                                case NUMERIC:
                                                    // Numbers are formatted as in Fetch Cell Value, so a
                                                    // cell holding 42.0 matches CELL_VALUE 42 but not
                                                    // 42.0.
                                                    double d = cell.getNumericCellValue();
                                                    String numText = String.valueOf(d);
                                                    BigDecimal dd = new BigDecimal(numText);

                                                    if (numText.endsWith(".0")) {
                                                        numText = numText.substring(0, numText.length() - 2);
                                                        dd = new BigDecimal(numText);
                                                    }

                                                    if (numText.indexOf("E") > 0) {
                                                        dd = new BigDecimal(d);
                                                    }

                                                    cellValue = dd.toString();

                                                    if (Log.isDebug(this.getClass()))
                                                        Log.debug(getWfKey(), this.getClass(), "value=" + cell.getNumericCellValue());

                                                    break;
                                                case BOOLEAN:
                                                    cellValue = ("" + cell.getBooleanCellValue()).toUpperCase();
                                                    break;
                                                case FORMULA:
                                                    switch (cell.getCachedFormulaResultType()) {
                                                        case STRING:
                                                            cellValue = quote(cell.getStringCellValue());

                                                            break;
                                                        case NUMERIC:
                                                            if (!Double.isNaN(cell.getNumericCellValue())) {
                                                                // A formula's number is matched by its cached result
                                                                // formatted with formulaNumber, so a cached 100.0
                                                                // matches 100.
                                                                cellValue = formulaNumber(cell.getNumericCellValue());
                                                            }

                                                            break;
                                                        case BOOLEAN:
                                                            cellValue = ("" + cell.getBooleanCellValue()).toUpperCase();
                                                            break;
                                                    }

                                                    break;
                                            }

                                            // The comparison ignores case, so CELL_VALUE true
                                            // matches a boolean cell shown as TRUE.
                                            if (cellValue.equalsIgnoreCase(cellCompareValue)) {
                                                CellReference cellRef = new CellReference(cell);
                                                // formatAsString(false) leaves out the sheet name
                                                // and the dollar signs, giving a plain reference
                                                // such as C7.
                                                cellId = cellRef.formatAsString(false);

                                                // DATA_SIZE is the length of the reference text, for
                                                // example 2 for C7 and 3 for AA1.
                                                results.put("DATA_SIZE", "" + cellId.length());
                                                results.put("DATA_FOUND", "TRUE");

                                                // Ends the column loop; the row loop stops at the
                                                // check after it, so only the first match in row
                                                // order is reported.
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (cellId != null && !cellId.isEmpty())
                                    break;
                            }
                        } else {
                            appendErrorMessage("ExcelUtilityPlugin: Sheet required");
                            return;
                        }
                    } else { // workbook
                        appendErrorMessage("ExcelUtilityPlugin: workbook required");
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                appendErrorMessage("ExcelUtilityPlugin: Error: " + e.getMessage());
                return;
            } finally {
                close();
                // Set in the finally so RESULTS is written on every path out of the try, including
                // the error returns.
                results.put("RESULTS", cellId);
            }
        }
    }

    /**
     * Reads the cell named by an A1-style CELL_ID, such as B3 (row index 2, column index 1), and
     * formats its value in the same way Export does.
     */
    private void doFeature_SelectCellInSheet(String excelFilePath, Map<String, String> args)
            throws BridgeGateException {
        /**
         * declare result fields
         */
        results.put("DATA_SIZE", "0");
        results.put("DATA_FOUND", "FALSE");

        /**
         * set inputs
         */
        String sheetName = args.get("SHEET");
        sheetName = wfSession.expandWithSessionVars(wfItemId, sheetName);

        String cellID = args.get("CELL_ID");
        cellID = wfSession.expandWithSessionVars(wfItemId, cellID);

        appendStatusMessage("ExcelUtilityPlugin SHEET: " + sheetName);
        appendStatusMessage("ExcelUtilityPlugin CELL_ID: " + cellID);

        /**
         * validate inputs
         */
        List<String> validationErrs = validateInboundArgs(args);
        // Stays null for a cell that does not exist or whose type is not handled; the finally then
        // publishes an empty RESULTS with DATA_FOUND FALSE.
        String cellValue = null;

        if (validationErrs != null && !validationErrs.isEmpty()) {
            StringBuilder errorsSB = new StringBuilder();

            for (String err : validationErrs) {
                appendErrorMessage("ExcelUtilityPlugin:" + err);
                errorsSB.append(err + "\n\r");
            }

            results.put("ERRORS", errorsSB.toString());
        } else {
            try {
                File excelFile = new File(excelFilePath);

                if (!(excelFile.exists())) {
                    appendErrorMessage("ExcelUtilityPlugin:" + LocalizedText.getLocalizedString("ERR_INVALID_EXCEL_FILE_PATH") + " "
                            + excelFilePath);
                    return;
                } else {
                    inputStream = new FileInputStream(new File(excelFilePath));

                    initWorkbookUsingWorkbookFactory(inputStream);

                    if (workbook != null) {
                        sheet = workbook.getSheet(sheetName);

                        if (sheet != null) {
                            CellReference cellReference = new CellReference(cellID);
                            // The row is expected to exist: when getRow gives null, the getCell
                            // call throws, and the catch below reports it as an error message.
                            Row row = sheet.getRow(cellReference.getRow());
                            Cell cell = row.getCell(cellReference.getCol());

                            if (cell != null) {
                                if (Log.isDebug(this.getClass()))
                                    Log.debug(getWfKey(), this.getClass(), "Cell #" + cell.getColumnIndex());

                                switch (cell.getCellType()) {
                                    case STRING:
                                        // A string containing a comma or a double quote is
                                        // returned wrapped in quotes, with inner quotes doubled,
                                        // as quote produces.
                                        cellValue = quote(cell.getStringCellValue());

                                        if (Log.isDebug(this.getClass()))
                                            Log.debug(getWfKey(), this.getClass(), "value=" + cell.getStringCellValue());

                                        break;
                                    case NUMERIC:
                                        double d = cell.getNumericCellValue();
                                        String numText = String.valueOf(d);
                                        BigDecimal dd = new BigDecimal(numText);

                                        // Whole numbers lose the .0 that String.valueOf adds, so
                                        // 7.0 is returned as 7.
                                        if (numText.endsWith(".0")) {
                                            numText = numText.substring(0, numText.length() - 2);
                                            dd = new BigDecimal(numText);
                                        }

                                        // A value whose text uses exponent notation, such as
                                        // 1.0E10, is rebuilt from the double itself and printed
                                        // without an exponent.
                                        if (numText.indexOf("E") > 0) {
                                            dd = new BigDecimal(d);
                                        }

                                        cellValue = dd.toString();

                                        if (Log.isDebug(this.getClass()))
                                            Log.debug(getWfKey(), this.getClass(), "value=" + numText);

                                        break;
                                    case BOOLEAN:
                                        cellValue = ("" + cell.getBooleanCellValue()).toUpperCase();
                                        break;
                                    case FORMULA:
                                        switch (cell.getCachedFormulaResultType()) {
                                            case STRING:
                                                cellValue = quote(cell.getStringCellValue());

                                                break;
                                            case NUMERIC:
                                                if (!Double.isNaN(cell.getNumericCellValue())) {
                                                    // A formula's numeric result goes through
                                                    // formulaNumber, so a cached 0.5 gives 0.5 and 100.0
                                                    // gives 100.
                                                    cellValue = formulaNumber(cell.getNumericCellValue());
                                                }

                                                break;
                                            case BOOLEAN:
                                                cellValue = ("" + cell.getBooleanCellValue()).toUpperCase();
                                                break;
                                            case BLANK: {
                                                // blank result inside a merged region: read the region's first cell
                                                CellRangeAddress formulaRange = getMergedRegion(sheet, cell);

                                                if (formulaRange != null) {
                                                    Cell formulaMergeValue = sheet.getRow(formulaRange.getFirstRow())
                                                            .getCell(formulaRange.getFirstColumn());

                                                    switch (formulaMergeValue.getCellType()) {
                                                        case STRING:
                                                            cellValue = quote(formulaMergeValue.getStringCellValue());

                                                            break;
                                                        case NUMERIC:
                                                            if (!Double.isNaN(formulaMergeValue.getNumericCellValue())) {
                                                                cellValue = formulaNumber(formulaMergeValue.getNumericCellValue());
                                                            }

                                                            break;
                                                        case BOOLEAN:
                                                            cellValue = ("" + formulaMergeValue.getBooleanCellValue()).toUpperCase();
                                                            break;
                                                    }
                                                }
                                                break;
                                            }
                                        }

                                        break;
                                    // A blank cell that sits inside a merged region takes its
                                    // value from the region's top-left cell, where the merged
                                    // value is stored.
                                    case BLANK:

                                        CellRangeAddress range = this.getMergedRegion(sheet, cell);

                                        if (range != null) {
                                                Cell mergeValue = sheet.getRow(range.getFirstRow()).getCell(range.getFirstColumn());
                                                switch (mergeValue.getCellType()) {
                                                    case STRING:
                                                        cellValue = quote(mergeValue.getStringCellValue());

                                                        break;
                                                    case NUMERIC:
                                                        if (!Double.isNaN(mergeValue.getNumericCellValue())) {
                                                            cellValue = new BigDecimal(mergeValue.getNumericCellValue()).toString();
                                                        }

                                                        break;
                                                    case BOOLEAN:
                                                        cellValue = ("" + mergeValue.getBooleanCellValue()).toUpperCase();
                                                        break;
                                                }
                                            }
                                        break;
                                }
                            }
                        } else {
                            appendErrorMessage("ExcelUtilityPlugin: Sheet required");
                            return;
                        }
                    } else { // workbook
                        appendErrorMessage("ExcelUtilityPlugin: workbook required");
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                appendErrorMessage("ExcelUtilityPlugin: Error: " + e.getMessage());
                return;
            } finally {
                close();

                // A found value gives DATA_FOUND TRUE and DATA_SIZE equal to its length, for
                // example 5 for the quoted text of a,b; an empty string cell still counts as
                // found, with size 0.
                if (cellValue != null) {
                    results.put("RESULTS", cellValue);
                    results.put("DATA_SIZE", "" + cellValue.length());
                    results.put("DATA_FOUND", "TRUE");
                } else {
                    results.put("RESULTS", "");
                }
            }
        }
    }

    /**
     * Writes CELL_VALUE into the cell named by CELL_ID, creating the row and the cell when they
     * are missing, converting the text according to CELL_TYPE, then evaluates formulas and
     * rewrites the file.
     */
    private void doFeature_SetCellValueInSheet(String excelFilePath, Map<String, String> args)
            throws BridgeGateException {
        /**
         * declare result fields
         */
        results.put("DATA_SIZE", "0");
        results.put("DATA_FOUND", "FALSE");
        results.put("RESULTS", "");

        /**
         * set inputs
         */
        String sheetName = args.get("SHEET");
        sheetName = wfSession.expandWithSessionVars(wfItemId, sheetName);

        String cellID = args.get("CELL_ID");
        cellID = wfSession.expandWithSessionVars(wfItemId, cellID);

        String cellValue = args.get("CELL_VALUE");
        cellValue = wfSession.expandWithSessionVars(wfItemId, cellValue);

        // CELL_TYPE is expanded like the other arguments; the switch below matches its value
        // exactly.
        String cellType = args.get("CELL_TYPE"); // BOOLEAN, DATE, DOUBLE, STRING
        cellType = wfSession.expandWithSessionVars(wfItemId, cellType);

        // CELL_PATTERN is used only for DATE, as a SimpleDateFormat pattern such as dd/MM/yyyy.
        String datePattern = args.get("CELL_PATTERN");
        datePattern = wfSession.expandWithSessionVars(wfItemId, datePattern);

        appendStatusMessage("ExcelUtilityPlugin SHEET: " + sheetName);
        appendStatusMessage("ExcelUtilityPlugin CELL_ID: " + cellID);
        appendStatusMessage("ExcelUtilityPlugin CELL_VALUE: " + cellValue);
        appendStatusMessage("ExcelUtilityPlugin CELL_TYPE: " + cellType);
        appendStatusMessage("ExcelUtilityPlugin CELL_PATTERN: " + datePattern);

        /**
         * validate inputs
         */
        List<String> validationErrs = validateInboundArgs(args);

        if (validationErrs != null && !validationErrs.isEmpty()) {
            StringBuilder errorsSB = new StringBuilder();

            for (String err : validationErrs) {
                appendErrorMessage("ExcelUtilityPlugin:" + err);
                errorsSB.append(err + "\n\r");
            }

            results.put("ERRORS", errorsSB.toString());
        } else {
            try {
                File excelFile = new File(excelFilePath);

                if (!(excelFile.exists())) {
                    appendErrorMessage("ExcelUtilityPlugin:" + LocalizedText.getLocalizedString("ERR_INVALID_EXCEL_FILE_PATH") + " "
                            + excelFilePath);
                    return;
                } else {
                    try {
                        inputStream = new FileInputStream(new File(excelFilePath));

                        initWorkbookUsingWorkbookFactory(inputStream);

                        if (workbook != null) {
                            sheet = workbook.getSheet(sheetName);

                            if (sheet != null) {
                                CellReference cellReference = new CellReference(cellID);

                                // A missing row or cell is created before it is read, so the null
                                // branches below are reached only if creation itself yields
                                // nothing.
                                if (sheet.getRow(cellReference.getRow()) == null) {
                                    sheet.createRow(cellReference.getRow());
                                }

                                Row row = sheet.getRow(cellReference.getRow());

                                if (row != null) {
                                    if (row.getCell(cellReference.getCol()) == null) {
                                        row.createCell(cellReference.getCol());
                                    }

                                    Cell cell = row.getCell(cellReference.getCol());

                                    if (cell != null) {
                                        // Set before the conversion, so the file is rewritten even
                                        // when the value fails to convert; a row or cell created
                                        // above is then saved empty.
                                        processedWorkbook = true;

                                        // The case labels match exactly; any other value,
                                        // including lower-case forms such as date, takes the
                                        // default branch and stores the text as a string.
                                        switch (cellType) {
                                            case "BOOLEAN":
                                                try {
                                                    // Boolean.valueOf gives true only for true in any
                                                    // case; any other text, such as yes or 1, stores
                                                    // false.
                                                    cell.setCellValue(Boolean.valueOf(cellValue));
                                                } catch (Exception ex) {
                                                    appendErrorMessage("ExcelUtilityPlugin: error:" + ex.getMessage());
                                                }
                                                break;
                                            case "DATE":
                                                try {
                                                    // The parsed date is stored as the cell's numeric
                                                    // date value; the cell keeps its current style, so
                                                    // it displays as a date only if that style is a date
                                                    // format.
                                                    SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
                                                    Date date = formatter.parse(cellValue);
                                                    cell.setCellValue(date);
                                                } catch (Exception ex) {
                                                    appendErrorMessage("ExcelUtilityPlugin: error:" + ex.getMessage());
                                                }
                                                break;
                                            case "DOUBLE":
                                                try {
                                                    // Parsed with Double.valueOf, so 1e3 stores 1000 and
                                                    // 2.50 stores 2.5; text that is not a number raises
                                                    // NumberFormatException, which becomes an error
                                                    // message.
                                                    cell.setCellValue((Double.valueOf(cellValue)).doubleValue());
                                                } catch (Exception ex) {
                                                    appendErrorMessage("ExcelUtilityPlugin: error:" + ex.getMessage());
                                                }
                                                break;
                                            case "STRING":
                                                try {
                                                    cell.setCellValue(cellValue);

                                                } catch (Exception ex) {
                                                    appendErrorMessage("ExcelUtilityPlugin: error:" + ex.getMessage());
                                                }
                                                break;
                                            default:
                                                try {
                                                    cell.setCellValue(cellValue);

                                                } catch (Exception ex) {
                                                    appendErrorMessage("ExcelUtilityPlugin: error:" + ex.getMessage());
                                                }

                                        }
                                    } else {
                                        appendErrorMessage("ExcelUtilityPlugin: Cell is null");
                                        return;
                                    }
                                } else {
                                    appendErrorMessage("ExcelUtilityPlugin: Row is null");
                                    return;
                                }
                            } else {
                                appendErrorMessage("ExcelUtilityPlugin: Sheet required");
                                return;
                            }
                        } else { // workbook
                            appendErrorMessage("ExcelUtilityPlugin: workbook required");
                            return;
                        }
                    } finally {
                        if (workbook != null && processedWorkbook) {
                            try {
                                // Evaluating every formula updates cells that depend on the new
                                // value; if it fails, the recalculation flag set next makes the
                                // spreadsheet program recompute when it opens the file.
                                workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                // To force formula recalculation wherever present
                                workbook.setForceFormulaRecalculation(true);
                            }

                            // Write the output to a file
                            try (FileOutputStream outputStream = new FileOutputStream(excelFilePath)) {
                                workbook.write(outputStream);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                appendErrorMessage("ExcelUtilityPlugin: Error: " + ex.getMessage());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                appendErrorMessage("ExcelUtilityPlugin: Error: " + e.getMessage());
                return;
            } finally {
                close();
            }
        }
    }

    /**
     * Specifies the inputs to this plug-in.
     */
    public ArrayList getInboundArgumentNames() {
        // The full argument list for every feature, used when no feature has been chosen yet;
        // plain strings are free-text arguments and PluginInboundArg entries carry a fixed list of
        // choices.
        ArrayList inboundArgumentNames = new ArrayList();

        // FEATURE offers the display names; execute also accepts the upper-case keys through
        // getKeyForFeature.
        inboundArgumentNames.add(new PluginInboundArg("FEATURE",
                new String[] {IMPORT_TO_SHEET, INSERT_ROW_IN_SHEET, SELECT_CELL_IN_SHEET, SET_CELL_VALUE_IN_SHEET, EXPORT, DELETE,
                    FIND_CELL_IN_SHEET_BY_VALUE}));
        inboundArgumentNames.add("EXCEL_FILE_PATH");

        /** IMPORT **/
        inboundArgumentNames.add(new PluginInboundArg("CREATE_WORKBOOK_IF_NOT_EXIST", new String[] {"TRUE","FALSE"}));
        inboundArgumentNames.add("START_AT_ROW");
        inboundArgumentNames.add("FILE_LOCATION");
        inboundArgumentNames.add("FILE_NAME_MASK");
        inboundArgumentNames.add("RECORD_DELIMITER");
        inboundArgumentNames.add("FIELD_DELIMITER");
        inboundArgumentNames.add(new PluginInboundArg("HAS_HEADER_ROW", new String[] {"FALSE","TRUE"}));
        inboundArgumentNames.add(new PluginInboundArg("IGNORE_FIRST_ROW", new String[] {"FALSE","TRUE"}));
        inboundArgumentNames.add("SHEET");
        inboundArgumentNames.add(new PluginInboundArg("CREATE_SHEET_IF_NOT_EXIST", new String[] {"FALSE","TRUE"}));
        inboundArgumentNames.add(new PluginInboundArg("APPEND", new String[] {"FALSE","TRUE"}));
        /** IMPORT **/

        /** INSERT ROWS **/
        inboundArgumentNames.add(new PluginInboundArg("ABOVE_OR_BELOW", new String[] {"ABOVE","BELOW"}));
        inboundArgumentNames.add("NUMBER_OF_ROWS");
        /** INSERT ROWS **/

        /** FETCH / SET CELL VALUE **/
        inboundArgumentNames.add("CELL_ID");
        inboundArgumentNames.add("CELL_VALUE");
        inboundArgumentNames.add("CELL_TYPE");
        inboundArgumentNames.add("CELL_PATTERN");
        /** FETCH / SET CELL VALUE **/
        return inboundArgumentNames;
    } // end getInboundArgumentNames()

    /**
     * Specifies the outbound map parameters of this plug-in.
     */
    public ArrayList getOutboundMapNames() {
        // The full output list: ERROR receives the serialised error messages in execute, while the
        // validation text goes to ERRORS, which is not listed here.
        ArrayList outboundArgumentNames = new ArrayList();

        /** RESULT **/
        outboundArgumentNames.add("DATA_FOUND");
        outboundArgumentNames.add("DATA_SIZE");
        /** RESULT **/

        outboundArgumentNames.add("RESULTS");
        outboundArgumentNames.add("ERROR");

        return outboundArgumentNames;
    } // end getOutboundMapNames()

    /**
     * Specifies the inputs to this plug-in for the selected feature.
     */
    public ArrayList getInboundArgumentNames(Plugin plugin) {
        // Narrows the argument list to those the chosen feature reads; for example Set Cell Value
        // adds SHEET, CELL_ID, CELL_VALUE, CELL_TYPE and CELL_PATTERN.
        ArrayList inboundArgumentNames = new ArrayList();

        // Without a plugin, a field list, or a FEATURE field in it, the full list is returned.
        if (plugin == null || plugin.getInboundFieldList() == null || !hasFeature(plugin.getInboundFieldList())) {
            inboundArgumentNames = getInboundArgumentNames();
        } else {
            inboundArgumentNames.add(new PluginInboundArg("FEATURE",
                    new String[] {IMPORT_TO_SHEET, INSERT_ROW_IN_SHEET, SELECT_CELL_IN_SHEET, SET_CELL_VALUE_IN_SHEET, EXPORT, DELETE,
                    FIND_CELL_IN_SHEET_BY_VALUE}));

            // getInValue gives an empty string when FEATURE has no entry, and getKeyForFeature
            // maps that to Import to Sheet, so its arguments are offered.
            String inValue = getInValue("FEATURE", plugin.getInboundFieldList());

            inboundArgumentNames.add("EXCEL_FILE_PATH");

            if (EXPORT.equalsIgnoreCase(getKeyForFeature(inValue))) {
                inboundArgumentNames.add("SHEET");

                inboundArgumentNames.add("FILE_LOCATION");
                inboundArgumentNames.add("FILE_NAME_MASK");
                inboundArgumentNames.add("RECORD_DELIMITER");
                inboundArgumentNames.add("FIELD_DELIMITER");
                inboundArgumentNames.add(new PluginInboundArg("APPEND", new String[] {"FALSE","TRUE"}));

            } else if (DELETE.equalsIgnoreCase(getKeyForFeature(inValue))) {
                inboundArgumentNames.add("SHEET");

            } else if (IMPORT_TO_SHEET.equalsIgnoreCase(getKeyForFeature(inValue))) {
                inboundArgumentNames.add(new PluginInboundArg("CREATE_WORKBOOK_IF_NOT_EXIST", new String[] {"TRUE","FALSE"}));
                inboundArgumentNames.add("START_AT_ROW");
                inboundArgumentNames.add("FILE_LOCATION");
                inboundArgumentNames.add("FILE_NAME_MASK");
                inboundArgumentNames.add("RECORD_DELIMITER");
                inboundArgumentNames.add("FIELD_DELIMITER");
                inboundArgumentNames.add(new PluginInboundArg("HAS_HEADER_ROW", new String[] {"FALSE","TRUE"}));
                inboundArgumentNames.add(new PluginInboundArg("IGNORE_FIRST_ROW", new String[] {"FALSE","TRUE"}));
                inboundArgumentNames.add("SHEET");
                inboundArgumentNames.add(new PluginInboundArg("CREATE_SHEET_IF_NOT_EXIST", new String[] {"FALSE","TRUE"}));
                inboundArgumentNames.add(new PluginInboundArg("APPEND", new String[] {"FALSE","TRUE"}));
            } else if (INSERT_ROW_IN_SHEET.equalsIgnoreCase(getKeyForFeature(inValue))) {
                inboundArgumentNames.add("SHEET");
                inboundArgumentNames.add("START_AT_ROW");
                inboundArgumentNames.add(new PluginInboundArg("ABOVE_OR_BELOW", new String[] {"ABOVE","BELOW"}));
                inboundArgumentNames.add("NUMBER_OF_ROWS");

            } else if (SELECT_CELL_IN_SHEET.equalsIgnoreCase(getKeyForFeature(inValue))) {
                inboundArgumentNames.add("SHEET");
                inboundArgumentNames.add("CELL_ID");

            } else if (SET_CELL_VALUE_IN_SHEET.equalsIgnoreCase(getKeyForFeature(inValue))) {
                inboundArgumentNames.add("SHEET");
                inboundArgumentNames.add("CELL_ID");
                inboundArgumentNames.add("CELL_VALUE");
                // CELL_TYPE is offered as a choice of the CellTypes names, matching the labels the
                // Set Cell switch accepts.
                inboundArgumentNames.add(new PluginInboundArg("CELL_TYPE", CellTypes.names()));
                inboundArgumentNames.add("CELL_PATTERN");
            } else if (FIND_CELL_IN_SHEET_BY_VALUE.equalsIgnoreCase(getKeyForFeature(inValue))) {
                inboundArgumentNames.add("SHEET");
                inboundArgumentNames.add("CELL_VALUE");
            } else {
                inboundArgumentNames = getInboundArgumentNames();
            }
        }

        return inboundArgumentNames;
    } // end getInboundArgumentNames()

    /**
     * Specifies the outbound map parameters for the selected feature.
     */
    public ArrayList getOutboundMapNames(Plugin plugin) {
        // Insert Row and Set Cell list only RESULTS and ERROR; every other feature lists the full
        // set of outputs.
        ArrayList outboundMapNames = new ArrayList();

        if (plugin == null || plugin.getInboundFieldList() == null || !hasFeature(plugin.getInboundFieldList())) {
            outboundMapNames = getOutboundMapNames();
        } else {
            String inValue = getInValue("FEATURE", plugin.getInboundFieldList());

            if (EXPORT.equalsIgnoreCase(getKeyForFeature(inValue))) {
                outboundMapNames = getOutboundMapNames();
            } else if (DELETE.equalsIgnoreCase(getKeyForFeature(inValue))) {
                outboundMapNames = getOutboundMapNames();
            } else if (IMPORT_TO_SHEET.equalsIgnoreCase(getKeyForFeature(inValue))) {
                outboundMapNames = getOutboundMapNames();
            } else if (INSERT_ROW_IN_SHEET.equalsIgnoreCase(getKeyForFeature(inValue))) {
                outboundMapNames.add("RESULTS");
                outboundMapNames.add("ERROR");
            } else if (SELECT_CELL_IN_SHEET.equalsIgnoreCase(getKeyForFeature(inValue))) {
                outboundMapNames = getOutboundMapNames();
            } else if (SET_CELL_VALUE_IN_SHEET.equalsIgnoreCase(getKeyForFeature(inValue))) {
                outboundMapNames.add("RESULTS");
                outboundMapNames.add("ERROR");
            } else if (FIND_CELL_IN_SHEET_BY_VALUE.equalsIgnoreCase(getKeyForFeature(inValue))) {
                outboundMapNames = getOutboundMapNames();
            } else {
                outboundMapNames = getOutboundMapNames();
            }
        }

        return outboundMapNames;
    } // end getOutboundMapNames()

    /**
     * True when any entry is a Field whose argument name is exactly FEATURE; entries of other
     * types are ignored.
     */
    private boolean hasFeature(List<Object> inboundFieldList) {
        boolean hasFeature = false;

        for (Object inboundField : inboundFieldList) {
            if (inboundField instanceof Field && "FEATURE".equals(((Field) inboundField).getArgName())) {
                hasFeature = true;
                break;
            }
        }

        return hasFeature;
    } // end hasFeature()

    /**
     * Gives the value of the first Field with the given argument name, or an empty string when
     * none matches.
     */
    private String getInValue(String argName, List<Object> inboundFieldList) {
        String inVal = "";

        for (Object inboundField : inboundFieldList) {
            if (inboundField instanceof Field && argName.equals(((Field) inboundField).getArgName())) {
                inVal = ((Field) inboundField).getValue();
                break;
            }
        }

        return inVal;
    } // end getInValue()

    /**
     * Maps either a display name or its upper-case key to the display constant, ignoring case, so
     * export and Export Sheet both give EXPORT; null or unknown text gives Import to Sheet, since
     * equalsIgnoreCase on null returns false.
     */
    private String getKeyForFeature(String featureStr) {
        String featureKey = IMPORT_TO_SHEET;

        try {
            if (EXPORT.equalsIgnoreCase(featureStr) || "EXPORT".equalsIgnoreCase(featureStr)) {
                featureKey = EXPORT;
            } else if (DELETE.equalsIgnoreCase(featureStr) || "DELETE".equalsIgnoreCase(featureStr)) {
                featureKey = DELETE;
            } else if (IMPORT_TO_SHEET.equalsIgnoreCase(featureStr) || "IMPORT_TO_SHEET".equalsIgnoreCase(featureStr)) {
                featureKey = IMPORT_TO_SHEET;
            } else if (INSERT_ROW_IN_SHEET.equalsIgnoreCase(featureStr) || "INSERT_ROW_IN_SHEET".equalsIgnoreCase(featureStr)) {
                featureKey = INSERT_ROW_IN_SHEET;
            } else if (SELECT_CELL_IN_SHEET.equalsIgnoreCase(featureStr) || "SELECT_CELL_IN_SHEET".equalsIgnoreCase(featureStr)) {
                featureKey = SELECT_CELL_IN_SHEET;
            } else if (SET_CELL_VALUE_IN_SHEET.equalsIgnoreCase(featureStr)
                    || "SET_CELL_VALUE_IN_SHEET".equalsIgnoreCase(featureStr)) {
                featureKey = SET_CELL_VALUE_IN_SHEET;
            } else if (FIND_CELL_IN_SHEET_BY_VALUE.equalsIgnoreCase(featureStr)
                    || "FIND_CELL_IN_SHEET_BY_VALUE".equalsIgnoreCase(featureStr)) {
                featureKey = FIND_CELL_IN_SHEET_BY_VALUE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return featureKey;
    }

    /**
     * Lists the files in fileLocation that match fileMask.
     */
    public String[] getScannedFileList(String fileLocation, String fileMask) throws Exception {
        // A single mask such as *.csv or *.* uses a plain directory listing; anything else, such
        // as *.xlsx, data*.csv, *.CSV or a list like *.csv;*.txt, goes through the Ant directory
        // scanner.
        String[] fileProperties = null;

        // first check if simple type of *.ext
        if (isSimpleFileMask(fileMask)) {
            fileProperties = getWithDirectoryListing(fileLocation, fileMask);
        } else {
            fileProperties = getListWithDirectoryScanner(fileLocation, fileMask);
        }

        return fileProperties;
    } // end getScannedFileList()

    /**
     * Get files using the DirectoryScanner
     */
    protected String[] getListWithDirectoryScanner(String fileLocation, String fileMask) throws Exception {
        DirectoryScanner recScan = new DirectoryScanner();

        // A semicolon separates several masks, so *.csv;*.txt becomes two include patterns.
        String[] fileMaskList = fileMask.split(";");

        // If the list ends with .*
        // Include also files with no extension
        if (fileMask.endsWith(".*")) {
            // A mask ending in .* gets an extra pattern with that ending removed, so report.* also
            // matches a file named report with no extension.
            String[] newFileList = new String[fileMaskList.length + 1];
            System.arraycopy(fileMaskList, 0, newFileList, 0, fileMaskList.length);
            fileMaskList = newFileList;
            fileMaskList[(fileMaskList.length - 1)] = fileMask.substring(0, fileMask.length() - 2);
        }

        recScan.setIncludes(fileMaskList);
        recScan.setBasedir(fileLocation);
        // Matching ignores case, and anything under a .ssh folder is never returned.
        recScan.setCaseSensitive(false);

        // exclude .ssh folders
        String[] excludes = {"**/.ssh/**"};
        recScan.setExcludes(excludes);
        try {
            recScan.scan();
        } catch (Exception e) {
            String message = LocalizedText.getLocalizedString("ERR_INVALID_DIR") + " " + fileLocation;

            Log.error(this.getClass(), message);

            // The failure is logged and then rethrown; the import treats it as finding no files.
            throw e;
        }

        // Names are relative to the base directory and may include subfolders.
        String[] files = recScan.getIncludedFiles();
        return files;
    } // end getListWithDirectoryScanner()

    /**
     * Get files using directory listing
     */
    protected String[] getWithDirectoryListing(String fileLocation, String fileMask) {
        // Returns null when the location is not a directory, which the import reports as no file
        // found.
        String[] files = null;

        File directory = new File(fileLocation);

        if (directory.isDirectory()) {
            files = directory.list(new WildcardFileFilter(fileMask, false, true));
        } else {
            String message = LocalizedText.getLocalizedString("ERR_INVALID_DIR") + " " + fileLocation;

            Log.error(this.getClass(), message);
        }

        return files;
    } // end getWithDirectoryListing()

    /**
     * Loads a workbook from a file, choosing the streaming reader only when allowed and the
     * content is an OOXML package; every path stores its stream in inputStream so close() can
     * release it.
     */
    private void initWorkbook(File excelFile, boolean allowStreamingReader) {

        Log.info(this.getClass(), " initWorkbook() started.");

        try {
            long size = Files.size(excelFile.toPath());
            // Files of up to 1 MiB, 1048576 bytes, count as small; a file of 1048577 bytes takes
            // the larger-file path.
            boolean isSmallFile = (size <= 1024 * 1024);

            if (allowStreamingReader || isSmallFile) {
                inputStream = new FileInputStream(excelFile);

                // prepareToCheckMagic wraps the stream so its first bytes can be inspected and
                // then read again, which lets FileMagic.valueOf peek without consuming the header.
                inputStream = FileMagic.prepareToCheckMagic(inputStream);
            }

            if (allowStreamingReader && (inputStream != null) && FileMagic.valueOf(inputStream).equals(FileMagic.OOXML)) {
                initWorkbookUsingStreamingReader(inputStream);
            } else if (isSmallFile && (inputStream != null)) {
                initWorkbookUsingWorkbookFactory(inputStream); // smaller volume Excel file
            } else {
                // A larger file without streaming opens a fresh stream and loads the whole
                // workbook through WorkbookFactory.
                initWorkbookUsingWorkbookFactory(inputStream = new FileInputStream(excelFile));
            }
        } catch (Exception e) {
            Log.exception(this.getClass(), e);
            appendErrorMessage("ExcelUtilityPlugin: Error: " + e.getMessage());
        } finally {
            Log.info(this.getClass(), " initWorkbook() finished.");
        }
    } // end initWorkbook()

    /**
     * Opens the workbook with the streaming reader
     */
    private void initWorkbookUsingStreamingReader(InputStream inputStream) {

        Log.info(this.getClass(), " initWorkbookUsingStreamingReader() started.");

        try {
            // The streaming reader keeps 100 rows in memory and reads the input in 4096-byte
            // chunks, which bounds memory use on large files.
            workbook = StreamingReader
                    .builder()
                    .rowCacheSize(100) // number of rows to keep in memory
                    .bufferSize(4096) // buffer size to use when reading the InputStream
                    .open(inputStream); // XLSX input stream
        } finally {
            Log.debug(this.getClass(), " initWorkbook() finished.");
        }
    } // end initWorkbookUsingStreamingReader()

    /**
     * Opens the workbook with the WorkbookFactory
     */
    private void initWorkbookUsingWorkbookFactory(InputStream stream) {

        Log.info(this.getClass(), " initWorkbookUsingWorkbookFactory(InputStream) started.");

        try {
            // WorkbookFactory detects from the content whether the data is the older binary format
            // or the newer package format; on an IO or encryption error, workbook stays null and
            // callers report workbook required.
            workbook = WorkbookFactory.create(stream);
        } catch (IOException ioe) {
            wfSession.appendErrorMessage(LocalizedText.getLocalizedString("ERR_EXCEL_FILE_NOT_FOUND"), wfItemId);
            return;
        } catch (EncryptedDocumentException e) {
            wfSession.appendErrorMessage(LocalizedText.getLocalizedString("ERR_EXCEL_FILE_NOT_READABLE_FIXIT"), wfItemId);
            Log.exception(this.getClass(), e);
            return;
        } finally {
            Log.debug(this.getClass(), " initWorkbookUsingWorkbookFactory(InputStream) finished.");
        }
    } // end initWorkbookUsingWorkbookFactory()

    /**
     * Checks for a single mask of the form *.ext or *.*
     */
    protected boolean isSimpleFileMask(String fileMask) {
        // Several masks joined by semicolons are never treated as simple.
        if (fileMask.contains(";"))
            return false;

        // matches needs the whole mask to fit, so *.csv and *.* are simple, while *.CSV, which is
        // upper case, and *.xlsx, which has four letters, are not.
        return fileMask.matches("^\\*\\.([a-z]{3}|\\*)");
    } // end isSimpleFileMask()

    /**
     * Returns the localized messages for the arguments that fail, or an empty list when all pass;
     * most checks look at the raw values before session-variable expansion.
     */
    public ArrayList<String> validateInboundArgs(Map<String, String> args) {
        ArrayList list = new ArrayList();

        try {
            /**
             * required validations
             */
            if (args.get("EXCEL_FILE_PATH") == null || args.get("EXCEL_FILE_PATH").isEmpty())
                list.add(LocalizedText.getLocalizedString("EXCEL_FILE_PATH_REQUIRED"));

            if (args.get("SHEET") == null || args.get("SHEET").isEmpty())
                list.add(LocalizedText.getLocalizedString("SHEET_NAME_REQUIRED"));

            /**
             * Dependency validations
             */
            String featureStr = args.get("FEATURE");

            if (EXPORT.equalsIgnoreCase(featureStr) || "EXPORT".equalsIgnoreCase(featureStr)) {
                /**
                 * source
                 */
                if (args.get("FILE_LOCATION") == null || args.get("FILE_LOCATION").isEmpty())
                    list.add(LocalizedText.getLocalizedString("FILE_LOC_REQUIRED"));

                if (args.get("FILE_NAME_MASK") == null || args.get("FILE_NAME_MASK").isEmpty())
                    list.add(LocalizedText.getLocalizedString("FILE_NAME_REQUIRED"));

            } else if (DELETE.equalsIgnoreCase(featureStr) || "DELETE".equalsIgnoreCase(featureStr)) {

            } else if (IMPORT_TO_SHEET.equalsIgnoreCase(featureStr) || "IMPORT_TO_SHEET".equalsIgnoreCase(featureStr)) {

                // Import needs START_AT_ROW unless APPEND is TRUE, in which case rows are added
                // after the last existing row.
                if ((args.get("START_AT_ROW") == null || args.get("START_AT_ROW").isEmpty())
                        && !"TRUE".equalsIgnoreCase(args.get("APPEND"))) {
                    list.add(LocalizedText.getLocalizedString("START_AT_ROW_REQUIRED"));
                }

                if (args.get("FILE_LOCATION") == null || args.get("FILE_LOCATION").isEmpty())
                    list.add(LocalizedText.getLocalizedString("FILE_LOC_REQUIRED"));

                if (args.get("FILE_NAME_MASK") == null || args.get("FILE_NAME_MASK").isEmpty())
                    list.add(LocalizedText.getLocalizedString("FILE_NAME_REQUIRED"));

            } else if (INSERT_ROW_IN_SHEET.equalsIgnoreCase(featureStr) || "INSERT_ROW_IN_SHEET".equalsIgnoreCase(featureStr)) {

                if (args.get("START_AT_ROW") == null || args.get("START_AT_ROW").isEmpty()) {
                    list.add(LocalizedText.getLocalizedString("START_AT_ROW_REQUIRED"));
                } else {
                    try {
                        // START_AT_ROW is expanded before parsing and must be at least 1; a value
                        // of 0 or text that is not a number gives the same message.
                        if (Long.parseLong(wfSession.expandWithSessionVars(wfItemId, args.get("START_AT_ROW"))) < 1)
                            list.add(LocalizedText.getLocalizedString("START_AT_ROW_POS_NUM"));
                    } catch (Exception ex) {
                        list.add(LocalizedText.getLocalizedString("START_AT_ROW_POS_NUM"));
                        ex.printStackTrace();
                    }
                }

                if (args.get("ABOVE_OR_BELOW") == null || args.get("ABOVE_OR_BELOW").isEmpty()) {
                    list.add(LocalizedText.getLocalizedString("ABOVE_OR_BELOW"));
                }

                // NUMBER_OF_ROWS is optional, but when given it must be a whole number of at least
                // 1, so 0 and two are both rejected.
                if (!(args.get("NUMBER_OF_ROWS") == null || args.get("NUMBER_OF_ROWS").isEmpty())) {
                    try {
                        if (Long.parseLong(wfSession.expandWithSessionVars(wfItemId, args.get("NUMBER_OF_ROWS"))) < 1)
                            list.add(LocalizedText.getLocalizedString("NUMBER_OF_ROWS_NUMERIC"));
                    } catch (Exception ex) {
                        list.add(LocalizedText.getLocalizedString("NUMBER_OF_ROWS_NUMERIC"));
                        ex.printStackTrace();
                    }
                }

            } else if (SELECT_CELL_IN_SHEET.equalsIgnoreCase(featureStr) || "SELECT_CELL_IN_SHEET".equalsIgnoreCase(featureStr)) {
                if (args.get("CELL_ID") == null || args.get("CELL_ID").isEmpty())
                    list.add(LocalizedText.getLocalizedString("CELL_ID_REQUIRED"));

            } else if (SET_CELL_VALUE_IN_SHEET.equalsIgnoreCase(featureStr) || "SET_CELL_VALUE_IN_SHEET".equalsIgnoreCase(featureStr)) {
                if (args.get("CELL_ID") == null || args.get("CELL_ID").isEmpty())
                    list.add(LocalizedText.getLocalizedString("CELL_ID_REQUIRED"));

                if (args.get("CELL_VALUE") == null || args.get("CELL_VALUE").isEmpty())
                    list.add(LocalizedText.getLocalizedString("CELL_VALUE_REQUIRED"));

                if (args.get("CELL_TYPE") == null || args.get("CELL_TYPE").isEmpty())
                    list.add(LocalizedText.getLocalizedString("CELL_TYPE_REQUIRED"));

                String cellType = args.get("CELL_TYPE");

                // A DATE type needs CELL_PATTERN, because the value is parsed with that pattern.
                if ((CellTypes.DATE.toString()).equalsIgnoreCase(cellType)) {
                    if (args.get("CELL_PATTERN") == null || args.get("CELL_PATTERN").isEmpty())
                        list.add(LocalizedText.getLocalizedString("CELL_PATTERN_REQUIRED"));
                }

            } else if (FIND_CELL_IN_SHEET_BY_VALUE.equalsIgnoreCase(featureStr)
                    || "FIND_CELL_IN_SHEET_BY_VALUE".equalsIgnoreCase(featureStr)) {
                if (args.get("CELL_VALUE") == null || args.get("CELL_VALUE").isEmpty())
                    list.add(LocalizedText.getLocalizedString("CELL_VALUE_REQUIRED"));
            }
        } catch (Exception ex) {
            // An unexpected exception is only printed, and the messages collected up to that point
            // are returned.
            ex.printStackTrace();
        }

        return list;
    } // end validateInboundArgs()


    /**
     * Writes one record into the row at currentRowIdx without moving the cursor; the caller
     * advances it after each record.
     */
    public void fillData(String line, String fldDel) {
        if (line != null) {
            workbook.createDataFormat();

            if (line.isEmpty()) {
                // An empty record creates the row again, which replaces any row already at that
                // index with an empty one.
                currentRow = sheet.createRow(currentRowIdx);
            } else {
                currentRow = sheet.getRow(currentRowIdx);

                if (currentRow == null) {
                    currentRow = sheet.createRow(currentRowIdx);
                }

                // Pattern.quote makes the delimiter literal, and the -1 limit keeps trailing empty
                // fields, so a,b, gives three fields, the last one empty; quoted fields are not
                // treated specially, so a quoted x,y still splits in two.
                String[] fields = line.split(Pattern.quote(fldDel), -1);

                if (fields != null && fields.length > 0) {
                    int idx = 0;

                    // Styles are taken from the master row on the first non-empty record, sized by
                    // that record's field count.
                    if (masterCellStyles == null) {
                        initMasterCellStyles(fields.length);
                    }

                    CellStyle style = null;

                    for (String fieldData : fields) {

                        if (fieldData != null) {
                            try {
                                // check cell
                                Cell c = currentRow.getCell(idx);

                                if (c == null) {
                                    // create cell in row for field
                                    c = currentRow.createCell(idx);
                                } else {
                                    // An existing cell's style is remembered so it can be reused
                                    // when the column has no master style.
                                    style = c.getCellStyle();
                                }

                                c = currentRow.getCell(idx);

                                if (c != null) {
                                    try {
                                        // A master style for the column wins; otherwise a style
                                        // taken from an existing cell is cloned into the master
                                        // list, so later rows in that column receive it.
                                        if (masterCellStyles.size() > idx && masterCellStyles.get(idx) != null) {
                                            style = masterCellStyles.get(idx);
                                        } else if (style != null && (masterCellStyles.size() <= idx || masterCellStyles.get(idx) == null)) {
                                            addToMasterCellStyles(idx, style);
                                        }

                                        // Every field is stored as a string, so numbers and dates
                                        // in the source file become text cells.
                                        currentRow.getCell(idx).setCellValue(fieldData);

                                        if (style != null)
                                            currentRow.getCell(idx).setCellStyle(style);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        appendErrorMessage("ExcelUtilityPlugin: Error: " + ex.getMessage());

                                    }
                                }
                            } catch (Exception e) {
                                appendErrorMessage("ExcelUtilityPlugin: Error:" + e.getMessage());
                            } finally {
                                // The column index advances in the finally, so a field that fails
                                // keeps the following fields in their own columns.
                                idx++;
                            }
                        }
                    }
                }
            }
        }
    } // end fillData()

    /**
     * Stream and workbook are closed in separate try blocks, so a failure closing one still lets
     * the other close.
     */
    private void close() {
        try {
            if (inputStream != null)
                inputStream.close();

            Log.debug(this.getClass(), " close() inputStream closed.");
        } catch (Exception ex) {
            Log.exception(this.getClass(), ex);
        }

        try {
            if (workbook != null)
                workbook.close();

            Log.debug(this.getClass(), " close() workbook closed.");
        } catch (Exception ex) {
            Log.exception(this.getClass(), ex);
        }
    }

    /**
     * Create the directories if required, and create the workbook
     */
    private void createWorkbook(File excelFile, String sheetName) {
        // Creates the parent directories when needed, then writes a new workbook that holds one
        // sheet with the given name.
        try {
            Workbook newWorkbook = null;

            try {
                Path excelPath = excelFile.toPath();

                if (Files.notExists(excelPath.getParent())) {
                    try {
                        Files.createDirectories(excelPath.getParent());

                        // New directories are given rwxr-xr-x, which requires a file system that
                        // supports POSIX permissions.
                        Files.setPosixFilePermissions(excelPath.getParent(), PosixFilePermissions.fromString("rwxr-xr-x"));
                    } catch (IOException e) {
                        Log.error(ExcelUtilityPlugin.class, "createWorkbook() Files.createDirectories() error ", e);
                    }
                }

                boolean isXssf = true;

                // A name ending in .xls, compared with case, gives the older binary format; any
                // other name, such as out.xlsx or out.XLS, gives the newer format.
                if (excelFile.getName() != null && excelFile.getName().endsWith(".xls"))
                    isXssf = false;

                newWorkbook = WorkbookFactory.create(isXssf);

                newWorkbook.createSheet(sheetName);

                // Write the output to a file
                try (FileOutputStream outputfile = new FileOutputStream(excelFile)) {
                    newWorkbook.write(outputfile);
                }

            } catch (Exception e) {
                Log.error(ExcelUtilityPlugin.class, "createWorkbook() error creating new workbook: ", e);
            } finally {
                newWorkbook.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void init(String append, String startAtRow) {
        try {
            // Exceptions are printed and swallowed, so an import continues with whatever cursor
            // initCurrentRow set.
            initCurrentRow(append, startAtRow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCurrentRow(String append, String startAtRow) {
        int lastRow = -1;
        int topRow = -1;

        // populate Rows
        if (sheet != null) {
            try {
                lastRow = sheet.getLastRowNum();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                topRow = sheet.getTopRow();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Without APPEND, a valid START_AT_ROW sets the cursor and master row to START_AT_ROW
            // minus 1, so 1 gives index 0.
            if (!"TRUE".equalsIgnoreCase(append) && startAtRow != null
                    && TextUtil.isPositiveIntegralNumeric(startAtRow)) {
                try {
                    currentRowIdx = Integer.parseInt(startAtRow) - 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (currentRowIdx > -1) {
                    currentRow = sheet.getRow(currentRowIdx);
                    masterRowIdx = currentRowIdx;
                } else {
                    appendErrorMessage("Unable to find row matching Start at Row position.");
                }
            } else if ("TRUE".equalsIgnoreCase(append)) {
                if (lastRow > -1) {
                    currentRowIdx = lastRow + 1;
                    masterRowIdx = lastRow;
                } else {
                    currentRowIdx = 0;
                    masterRowIdx = currentRowIdx;
                }
            }
        }

        // When no position was set, the cursor stays at -1 and currentRow is not read.
        if (currentRowIdx > -1) {
            currentRow = sheet.getRow(currentRowIdx);
        }
    }

    /**
     * Clones the styles of the master row's existing cells, in iteration order, into new workbook
     * styles; a missing master row is created empty, which gives an empty list.
     */
    private void initMasterCellStyles(int cellCount) {
        try {
            Row masterRow = null;

            if (masterRowIdx > -1)
                masterRow = sheet.getRow(masterRowIdx);

            if (masterRow == null)
                masterRow = sheet.createRow(masterRowIdx);

            if (masterRow != null) {
                List<CellStyle> clonedStyles = Lists.newArrayList();

                try {
                    Iterator<Cell> itr = masterRow.cellIterator();

                    int idx = 0;

                    while (itr.hasNext()) { // first master row

                        CellStyle cs = workbook.createCellStyle();

                        cs.cloneStyleFrom(itr.next().getCellStyle());

                        clonedStyles.add(cs);

                        // idx is checked before it is increased, so at most cellCount plus 102
                        // styles are cloned: 105 for a three-field record.
                        if (idx++ > (cellCount + 100)) // add extra 100 fields
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Stored as an unmodifiable list even when cloning fails partway, so the first
                    // record never triggers this again in the same run.
                    masterCellStyles = Collections.unmodifiableList(clonedStyles);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets the per-run state, including a new results map, before each execute call.
     */
    private void initValues() {
        recordDelimiter = "CRLF";
        fieldDelimiter = ",";
        results = new HashMap<String, String>();
        inputStream = null;
        workbook = null;
        sheet = null;
        currentRow = null;
        currentRowIdx = -1;
        processedWorkbook = false;
        masterCellStyles = null;
    }

    private void addToMasterCellStyles(int idx, CellStyle style) {
        try {
            // The list is copied, padded with nulls up to idx and given a clone at idx: with two
            // entries and idx 4 it becomes s0, s1, null, null and the clone.
            List<CellStyle> list = new ArrayList<CellStyle>(masterCellStyles);

            CellStyle cs = workbook.createCellStyle();
            cs.cloneStyleFrom(style);

            while (list.size() <= idx)
                list.add(null);
            list.set(idx, cs);

            masterCellStyles = Collections.unmodifiableList(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isSheetEmpty() {
        boolean isEmpty = true;

        if (sheet != null) {
            Iterator rows = sheet.rowIterator();

            Row row = null;
            Cell cell = null;

            while (rows.hasNext()) {
                row = (Row) rows.next();

                Iterator cells = row.cellIterator();

                while (cells.hasNext()) {
                    cell = (Cell) cells.next();

                    if (!cell.getStringCellValue().isEmpty()) {
                        return false;
                    }
                }
            }
        }

        return isEmpty;
    }

    /**
     * Doubles each double quote, then wraps the text in quotes if it contains a comma or a quote:
     * abc stays abc, a,b becomes the quoted a,b, and null or empty text gives an empty string.
     */
    private String quote(String str) {
        StringBuilder sb = new StringBuilder();

        if (str != null && str.length() > 0) {
            for (int idx = 0; idx < str.length(); idx++) {
                if (str.charAt(idx) == '\"')
                    sb.append("\"");

                sb.append(str.charAt(idx));
            }
        }

        // Only a comma or a quote triggers the wrapping; the configured field delimiter is not
        // considered.
        if (sb.indexOf(",") >= 0 || sb.indexOf("\"") >= 0) {
            sb.insert(0, "\"");
            sb.append("\"");
        }

        return sb.toString();
    }


    /**
     * Returns the first merged region containing the cell, or null; it scans every region of the
     * sheet on each call, and exceptions also give null.
     */
    public static CellRangeAddress getMergedRegion(Sheet sheet, Cell cell) {
        try {
            for (CellRangeAddress range : sheet.getMergedRegions()) {
                if (range != null && range.isInRange(cell.getRowIndex(), cell.getColumnIndex())) {

                    return range;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

} // end ExcelUtilityPlugin
