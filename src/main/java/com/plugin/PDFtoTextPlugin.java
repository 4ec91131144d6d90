/*
 * Extracts text from the first PDF that matches a source directory and file mask, either as page
 * text (plain or HTML) through PDFBox text stripping or as name=value lines taken from the PDF's
 * AcroForm fields. execute reads the inbound arguments, resolves the output encoding and scans for
 * matching files, then passes the first match to doExtract. doExtract loads the document and hands
 * it to one of the two extractors. Each extractor either puts its text into TEXT_OUTPUT or appends
 * it to the destination file, depending on whether a destination was configured. The extractors
 * read returnMap, outputTextValue and encoding, which execute sets before calling them.
 */
package com.plugin;

import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.charset.OI_CharsetProvider;
import com.oidev.util.EncodingUtil;
import com.oidev.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.tools.PDFText2HTML;

public class PDFtoTextPlugin extends PluginBase {
    private static final long serialVersionUID = 2L;

    /**
     * Reset by each execute call: true when no destination was given, so extracted text goes into
     * TEXT_OUTPUT instead of a file.
     */
    private boolean outputTextValue = false;
    /**
     * Charset name used only when writing to the destination file; execute replaces it on every
     * call.
     */
    private String encoding = "UTF-8";
    /**
     * Created anew for each execute call, filled with defaults, then overwritten by the
     * extractors.
     */
    private HashMap<String, String> returnMap;

    @Override
    public String getPluginDescription() {
        return LocalizedText.encodeKey("PDFtoTextPlugin_DESCR");
    }

    @Override
    public HashMap execute(HashMap args) throws BridgeGateException {
        // The map must exist before initOutboundValues runs, because that method puts the default
        // values into it.
        returnMap = new HashMap<>();
        initOutboundValues();
        File pdfSourceFile = null;
        String pdfStr = (String)args.get("SOURCE_PDF_LOCATION");
        String dest = (String)args.get("DESTINATION_TEXT_LOCATION");
        dest = dest != null ? FileUtil.makePathConsistant(dest) : dest;
        // A missing ENCODING falls back to UTF-8 here; an empty string is caught by the length
        // check below.
        encoding = args.get("ENCODING") == null ? "UTF-8" : (String)args.get("ENCODING");
        String deleteSrcPdf = (String)args.get("DELETE_SOURCE_PDF");
        // Boolean.valueOf returns true only for "true" in any letter case, so the "TRUE" option
        // enables deletion, while null or any other text disables it.
        boolean deleteFlag = Boolean.valueOf(deleteSrcPdf);
        boolean isForm = Boolean.valueOf((String)args.get("IS_FORM"));
        boolean toHTML = Boolean.valueOf((String)args.get("TO_HTML"));

        boolean success = false;

        appendStatusMessage("PDFtoTextPlugin configured SOURCE_PDF_LOCATION: " + pdfStr);
        // A blank or missing source returns an empty map rather than the outbound defaults.
        if (pdfStr != null && pdfStr.trim().length() != 0) {
            appendStatusMessage("PDFtoTextPlugin configured DESTINATION_TEXT_LOCATION: " + dest);
            // Without a destination file the text is returned in TEXT_OUTPUT
            outputTextValue = dest == null || dest.trim().isEmpty();

            if (encoding == null || encoding.length() == 0) {
                encoding = "UTF-8";
            } else {
                // The configured value is mapped through getGUIKey, and DEFAULT_ENCODING is
                // swapped for the controller's default. An unknown charset falls back to UTF-8. If
                // anything here throws, the error is logged and encoding keeps the value it had
                // reached.
                try {
                    encoding = LocalizedText.getGUIKey(encoding);
                    if ("DEFAULT_ENCODING".equals(encoding)) {
                        encoding = BridgeGateController.getDefaultEncoding();
                    }

                    Charset cs = OI_CharsetProvider.forName(encoding);
                    if (cs == null) {
                        this.appendErrorMessage("PDFtoTextPlugin:" + LocalizedText.encodeKey("_FRG_INVALID_ENCODING_USING_UTF8") + " " + encoding);
                        encoding = "UTF-8";
                    }
                } catch (Exception e) {
                    this.appendErrorMessage("Error converting PDF" + e.getMessage());
                }
            }

            try {
                // The source is split into a directory and a file-name mask, and the matching
                // names are scanned relative to that directory.
                String pdfSourceLocation = FileUtil.getPathFromFileName(pdfStr);
                pdfSourceLocation = pdfSourceLocation != null ? FileUtil.makePathConsistant(pdfSourceLocation) : pdfSourceLocation;
                String pdfSourceMask = FileUtil.getFileNameFromPath(pdfStr);
                pdfSourceMask = pdfSourceMask != null ? FileUtil.makePathConsistant(pdfSourceMask) : pdfSourceMask;
                String[] files = FileUtil.getScannedFileList(pdfSourceLocation, pdfSourceMask);
                // Each call processes only files[0]. For example, with 3 matches DATA_FOUND and
                // HAS_MORE_DATA are both TRUE, which tells the caller that more files remain.
                if (files != null && files.length > 0) {
                    returnMap.put("DATA_FOUND", "TRUE");
                    returnMap.put("HAS_MORE_DATA", files.length > 1 ? "TRUE" : "FALSE");
                    pdfSourceFile = new File(pdfSourceLocation + "/" + files[0]);
                    // A match that is missing or unreadable leaves DATA_FOUND TRUE but performs no
                    // extraction and logs no message.
                    if (pdfSourceFile.exists() && pdfSourceFile.canRead()) {
                        returnMap.put("SOURCE_PDF_LOCATION", pdfSourceFile.getAbsolutePath());
                        success = this.doExtract(pdfSourceFile, dest, isForm, toHTML);

                        if (success) {
                            this.appendStatusMessage("PDFtoTextPlugin extraction completed. ");
                            // The source is deleted only after a successful extraction. If
                            // immediate deletion fails, deleteOnExit schedules removal when the
                            // JVM exits.
                            if (deleteFlag && !pdfSourceFile.delete()) {
                                pdfSourceFile.deleteOnExit();
                            }
                        } else {
                            this.appendStatusMessage("PDFtoTextPlugin unable to extract text from source PDF file. ");
                        }
                    }
                } else {
                    returnMap.put("DATA_FOUND", "FALSE");
                    returnMap.put("HAS_MORE_DATA", "FALSE");
                }
            } catch (Exception e) {
                this.appendErrorMessage("Error extracting text from PDF file: " + e.getMessage());
            }

            return returnMap;
        } else {
            this.appendErrorMessage("SOURCE_PDF is a required param.");
            return new HashMap();
        }
    }

    public boolean doExtract(File pdfSourceFile, String dest, boolean isForm, boolean toHTML) {
        boolean success = false;

        // try-with-resources closes the document on every path. isForm takes precedence, so
        // TO_HTML has no effect in form mode.
        try (PDDocument pdDoc = PDDocument.load(pdfSourceFile)) {
            pdDoc.setAllSecurityToBeRemoved(true);
            if (isForm) {
                success = this.extractPDFForm(pdDoc, dest);
            } else {
                success = this.extractUsingPDFTextStripper(pdDoc, dest, toHTML);
            }
        } catch (Exception e) {
            this.appendErrorMessage("Error extracting text from PDF file: " + e.getMessage());
        }

        return success;
    }

    public boolean extractUsingPDFTextStripper(PDDocument pdDoc, String dest, boolean toHTML) {
        boolean success = false;

        try {
            PDFTextStripper stripper = new PDFTextStripper();
            // PDFText2HTML is a PDFTextStripper subclass, so the same getText and writeText calls
            // produce HTML markup instead of plain text.
            if (toHTML) {
                stripper = new PDFText2HTML();
            }

            // Sorting by position orders text by where it sits on the page rather than by
            // content-stream order.
            stripper.setSortByPosition(true);
            if (outputTextValue) {
                String textOutput = stripper.getText(pdDoc);
                // TEXT_OUTPUT is capped at 65536 characters. For example, 70000 extracted
                // characters become the first 65536, and 500 characters are kept whole.
                this.returnMap.put("TEXT_OUTPUT", textOutput.substring(0, textOutput.length() < 65536 ? textOutput.length() : 65536));
                success = true;
            } else {
                File destFile = new File(dest);
                File destDir = destFile.getParentFile();
                // getParentFile is null for a bare file name, which resolves against the working
                // directory. Otherwise mkdirs creates any missing directories.
                if (destDir != null) {
                    destDir.mkdirs();
                }
                // The stream opens in append mode, so repeated runs against the same destination
                // keep adding to existing content. The resources close in reverse order, which
                // flushes the writer first.
                try (FileOutputStream fos = new FileOutputStream(destFile, true);
                     OutputStreamWriter osw = new OutputStreamWriter(fos, this.encoding);) {
                    stripper.writeText(pdDoc, osw);
                    this.returnMap.put("DESTINATION_TEXT_LOCATION", destFile.getAbsolutePath());
                    success = true;
                }
            }
        } catch (Exception e) {
            this.appendErrorMessage("Error extracting text from PDF file: " + e.getMessage());
        }

        return success;
    }

    public boolean extractPDFForm(PDDocument pdDoc, String dest) {
        boolean success = false;

        try {
            PDDocumentCatalog pdCatalog = pdDoc.getDocumentCatalog();
            PDAcroForm acroForm = pdCatalog.getAcroForm();
            // A PDF without a form returns false, so execute reports that it could not extract
            // text.
            if (acroForm == null) {
                this.appendStatusMessage("PDFtoTextPlugin no form found in PDF file. ");
            } else {
                List<PDField> fields = acroForm.getFields();
                StringBuilder pdfExtractSB = new StringBuilder();

                // Each top-level field is walked recursively, starting with its own partial name
                // as the parent.
                for (PDField field : fields) {
                    this.processField(field, field.getPartialName(), pdfExtractSB);
                }

                if (outputTextValue) {
                    // The same 65536-character cap as in plain-text mode applies to the joined
                    // field lines.
                    this.returnMap.put("TEXT_OUTPUT", pdfExtractSB.substring(0, pdfExtractSB.length() < 65536 ? pdfExtractSB.length() : 65536));
                    success = true;
                } else {
                    File destFile = new File(dest);
                    File destDir = destFile.getParentFile();
                    if (destDir != null) {
                        destDir.mkdirs();
                    }
                    // The file is opened for appending in the configured encoding, as in the
                    // text-stripper path.
                    try (FileOutputStream fos = new FileOutputStream(destFile, true);
                         OutputStreamWriter osw = new OutputStreamWriter(fos, this.encoding);
                         BufferedWriter bw = new BufferedWriter(osw);) {
                        bw.write(pdfExtractSB.toString());
                        bw.flush();
                        this.returnMap.put("DESTINATION_TEXT_LOCATION", destFile.getAbsolutePath());
                        success = true;
                    }
                }
            }
        } catch (Exception e) {
            this.appendErrorMessage("Error extracting text from PDF file form: " + e.getMessage());
        }

        return success;
    }

    /**
     * Recurses through non-terminal fields into their children. Each terminal field adds one line
     * made of its fully qualified name, "=", its value (or empty when the value is null) and CRLF.
     * For example, a field "zip" under "address" holding 12345 yields "address.zip=12345".
     */
    private void processField(PDField field, String sParent, StringBuilder pdfExtractSB) throws IOException {
        String partialName = field.getPartialName();
        if (field instanceof PDNonTerminalField) {
            if (!sParent.equals(field.getPartialName()) && partialName != null) {
                sParent = sParent + "." + partialName;
            }

            PDNonTerminalField ntfield = (PDNonTerminalField)field;

            for (PDField child : ntfield.getChildren()) {
                this.processField(child, sParent, pdfExtractSB);
            }
        } else {
            pdfExtractSB.append(field.getFullyQualifiedName()).append("=").append(field.getValueAsString() != null ? field.getValueAsString() : "").append("\r\n");
        }

    }

    @Override
    public void initOutboundValues() {
        // Defaults ensure every outbound name is present even when no file is found or extraction
        // fails.
        this.returnMap.put("SOURCE_PDF_LOCATION", "");
        this.returnMap.put("DESTINATION_TEXT_LOCATION", "");
        this.returnMap.put("DATA_FOUND", "false");
        this.returnMap.put("HAS_MORE_DATA", "false");
        this.returnMap.put("TEXT_OUTPUT", "");
    }

    @Override
    public ArrayList getOutboundMapNames() {
        // These names match the keys that initOutboundValues fills.
        ArrayList<String> outboundMapNames = new ArrayList();
        outboundMapNames.add("SOURCE_PDF_LOCATION");
        outboundMapNames.add("DESTINATION_TEXT_LOCATION");
        outboundMapNames.add("DATA_FOUND");
        outboundMapNames.add("HAS_MORE_DATA");
        outboundMapNames.add("TEXT_OUTPUT");
        return outboundMapNames;
    }

    @Override
    public ArrayList getInboundArgumentNames() {
        // The list mixes plain names with PluginInboundArg entries that carry their allowed
        // choices, which is why the element type is Serializable.
        ArrayList<Serializable> inboundArgumentNames = new ArrayList();
        inboundArgumentNames.add("SOURCE_PDF_LOCATION");
        inboundArgumentNames.add(new PluginInboundArg("ENCODING", EncodingUtil.getSendDataEncodings()));
        inboundArgumentNames.add("DESTINATION_TEXT_LOCATION");
        inboundArgumentNames.add(new PluginInboundArg("DELETE_SOURCE_PDF", new String[]{"FALSE", "TRUE"}));
        inboundArgumentNames.add(new PluginInboundArg("IS_FORM", new String[]{"FALSE", "TRUE"}));
        inboundArgumentNames.add(new PluginInboundArg("TO_HTML", new String[]{"FALSE", "TRUE"}));
        return inboundArgumentNames;
    }
}
