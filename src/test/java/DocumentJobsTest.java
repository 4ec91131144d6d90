/*
 * Covers three document plugins on files built in a temporary folder. PDFtoTextPlugin runs on PDFs
 * made with PDFBox, EDIToHTML on small X12 interchanges, and DICOMConverterPlugin on DICOM Part 10
 * files assembled byte by byte. The helpers pdf and dicom write the inputs; each test then runs a
 * plugin and checks its outbound map, the files it writes and its error messages. Depending on
 * plugin and case, bad input surfaces either as a thrown BridgeGateException or as an error
 * message on the plugin.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.oidev.bridgegate.BridgeGateException;
import com.plugin.DICOMConverterPlugin;
import com.plugin.EDIToHTML;
import com.plugin.PDFtoTextPlugin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@SuppressWarnings("rawtypes")
class DocumentJobsTest {
	@TempDir
	Path dir;

	/**
	 * Writes one page with the text at 72,720 in 12-point Helvetica and, when fieldValue is not
	 * null, an AcroForm text field named customer that holds it.
	 */
	private Path pdf(String name, String text, String fieldValue) throws Exception {
		Path file = dir.resolve(name);
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
				content.beginText();
				content.setFont(PDType1Font.HELVETICA, 12);
				content.newLineAtOffset(72, 720);
				content.showText(text);
				content.endText();
			}
			if (fieldValue != null) {
				PDAcroForm form = new PDAcroForm(doc);
				doc.getDocumentCatalog().setAcroForm(form);
				PDResources resources = new PDResources();
				// The form's default resources and appearance name the Helv font, so PDFBox can
				// draw the field's appearance when its value is set.
				resources.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
				form.setDefaultResources(resources);
				form.setDefaultAppearance("/Helv 0 Tf 0 g");
				PDTextField field = new PDTextField(form);
				field.setPartialName("customer");
				PDAnnotationWidget widget = field.getWidgets().get(0);
				widget.setRectangle(new PDRectangle(72, 600, 200, 20));
				widget.setPage(page);
				// The widget goes on the page and the field into the form before setValue, which
				// builds the appearance for that widget.
				page.getAnnotations().add(widget);
				form.getFields().add(field);
				field.setValue(fieldValue);
			}
			doc.save(file.toFile());
		}
		return file;
	}

	@Test
	void pdfTextGoesToDestinationOrToTextOutput() throws Exception {
		pdf("a.pdf", "Invoice 42 total", null);
		pdf("b.pdf", "Second", null);
		Path dest = dir.resolve("text/a.txt");
		// Both a.pdf and b.pdf match, and HAS_MORE_DATA TRUE means a file is still left after this
		// run; the text folder under dest does not exist beforehand.
		Map toFile = PluginHarness.run(new PDFtoTextPlugin(), "SOURCE_PDF_LOCATION=" + dir + "/*.pdf", "DESTINATION_TEXT_LOCATION=" + dest);
		assertEquals("TRUE", toFile.get("DATA_FOUND"));
		assertEquals("TRUE", toFile.get("HAS_MORE_DATA"));
		assertTrue(Files.readString(dest).contains("Invoice 42 total"));

		// With no destination the text, here as HTML, comes back as TEXT_OUTPUT, and only b.pdf
		// matching leaves no more data.
		Map toSession = PluginHarness.run(new PDFtoTextPlugin(), "SOURCE_PDF_LOCATION=" + dir + "/b.pdf", "TO_HTML=TRUE", "DELETE_SOURCE_PDF=TRUE");
		assertEquals("FALSE", toSession.get("HAS_MORE_DATA"));
		String html = (String) toSession.get("TEXT_OUTPUT");
		assertTrue(html.contains("<html") && html.contains("Second"), html);
		assertFalse(Files.exists(dir.resolve("b.pdf")));

		assertEquals("FALSE", PluginHarness.run(new PDFtoTextPlugin(), "SOURCE_PDF_LOCATION=" + dir + "/*.none").get("DATA_FOUND"));
	}

	@Test
	void pdfFormFieldsComeAsNameValueLinesAndUnknownEncodingFallsBack() throws Exception {
		pdf("form.pdf", "Order form", "ACME Ltd");
		PDFtoTextPlugin plugin = new PDFtoTextPlugin();
		Path dest = dir.resolve("form.txt");
		// An unknown ENCODING is reported but does not stop the run; the destination file is still
		// written.
		Map out = PluginHarness.run(plugin, "SOURCE_PDF_LOCATION=" + dir + "/form.pdf", "IS_FORM=TRUE", "DESTINATION_TEXT_LOCATION=" + dest, "ENCODING=NO-SUCH-CHARSET");
		assertEquals(dest.toString(), out.get("DESTINATION_TEXT_LOCATION"));
		// Each form field is written as name=value with a CRLF line end.
		assertEquals("customer=ACME Ltd\r\n", Files.readString(dest));
		assertEquals("PDFtoTextPlugin:_FRG_INVALID_ENCODING_USING_UTF8 NO-SUCH-CHARSET", plugin.getErrorMessages().get(0));
		// the designer offers the form and HTML outputs
		java.util.List inbound = plugin.getInboundArgumentNames();
		// The last two inbound arguments print as each name followed by its choice list.
		assertEquals("[IS_FORM[FALSE, TRUE], TO_HTML[FALSE, TRUE]]", inbound.subList(inbound.size() - 2, inbound.size()).toString());
	}

	/**
	 * Interchange header shared by both EDI samples.
	 */
	private static final String ISA = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240101*1200*^*00501*000000001*0*P*:~";

	@Test
	void ediToHtmlShowsSegmentsOf850And271() throws Exception {
		Path po = Files.writeString(dir.resolve("850.edi"), ISA + "\nGS*PO*S*R*20240101*1200*1*X*005010~\nST*850*0001~\nBEG*00*SA*PO-77**20240101~\nPO1*1*10*EA*2.50**VP*WIDGET~\nSE*4*0001~");
		Map out = PluginHarness.run(new EDIToHTML(), "FILE_LOCATION=" + po, "EDI_DOCUMENT=850");
		String html = (String) out.get("HTML_RESULTS");
		// Element labels count positions from one, empty elements included: in BEG*00*SA*PO-77 the
		// third element, BEG03, is PO-77, and in PO1*1*10*EA*2.50**VP*WIDGET the empty fifth
		// element still counts, so WIDGET is PO107.
		assertTrue(html.contains("850 Purchase Order") && html.contains("<small>BEG03</small> PO-77") && html.contains("<small>PO107</small> WIDGET"), html);

		// This interchange has no line breaks and no GS segment, and the version carried in ST03
		// must show in the output.
		Path eligibility = Files.writeString(dir.resolve("271.edi"), ISA + "ST*271*0001*005010X279A1~NM1*IL*1*DOE*JANE~EB*1**30~SE*4*0001~");
		String html271 = (String) PluginHarness.run(new EDIToHTML(), "FILE_LOCATION=" + eligibility, "EDI_DOCUMENT=271").get("HTML_RESULTS");
		assertTrue(html271.contains("005010X279") && html271.contains("<small>NM103</small> DOE"), html271);

		EDIToHTML missing = new EDIToHTML();
		// A missing file yields no HTML_RESULTS and an error message rather than an exception.
		assertNull(PluginHarness.run(missing, "FILE_LOCATION=" + dir.resolve("none.edi"), "EDI_DOCUMENT=850").get("HTML_RESULTS"));
		assertTrue(missing.getErrorMessages().get(0).startsWith("Error executing plugin EDI file not found"));
	}

	/** A DICOM Part 10 file holding a patient name, an id and the number of rows, in either VR encoding. */
	private Path dicom(String name, boolean explicit) throws Exception {
		// The explicit flag picks the transfer syntax UID written in the file meta group, which
		// tells the reader how the later elements are encoded.
		String transferSyntax = explicit ? "1.2.840.10008.1.2.1" : "1.2.840.10008.1.2";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 128-byte zero preamble comes first, then the DICM prefix.
		out.write(new byte[128]);
		out.write("DICM".getBytes(StandardCharsets.US_ASCII));
		// The meta element is always written explicit, whatever the data set uses. The NUL pads
		// the UID to an even length: 19+1=20 bytes or 17+1=18 bytes.
		element(out, 0x0002, 0x0010, "UI", (transferSyntax + "\0").getBytes(StandardCharsets.US_ASCII), true);
		element(out, 0x0010, 0x0010, "PN", "Doe^John".getBytes(StandardCharsets.US_ASCII), explicit);
		element(out, 0x0010, 0x0020, "LO", "ID-7 ".getBytes(StandardCharsets.US_ASCII), explicit);
		// Little-endian bytes 0 and 2 make 0x0200, the 512 that both outputs must show for Rows.
		element(out, 0x0028, 0x0010, "US", new byte[] {0, 2}, explicit);
		return Files.write(dir.resolve(name), out.toByteArray());
	}

	private static void element(ByteArrayOutputStream out, int group, int element, String vr, byte[] value, boolean explicit) {
		// The header takes 8 bytes in either form (4 tag + 2 VR + 2 length, or 4 tag + 4 length),
		// so 12 spare bytes is enough. Only the bytes up to the position are copied out.
		ByteBuffer b = ByteBuffer.allocate(12 + value.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) group).putShort((short) element);
		if (explicit) {
			// The 2-byte length is the short explicit form, which fits the UI, PN, LO and US
			// elements written here.
			b.put(vr.getBytes(StandardCharsets.US_ASCII)).putShort((short) value.length);
		} else {
			b.putInt(value.length);
		}
		b.put(value);
		out.write(b.array(), 0, b.position());
	}

	@Test
	void dicomConvertsToJsonAndXmlFilesAndToSession() throws Exception {
		dicom("implicit.dcm", false);
		dicom("explicit.dcm", true);
		Path out = dir.resolve("out");
		PluginHarness.run(new DICOMConverterPlugin(), "FEATURE=Dicom To File", "SOURCE_FILE_LOCATION=" + dir, "SOURCE_FILE_NAME=implicit.dcm",
				"DESTINATION_FILE_LOCATION=" + out, "DESTINATION_FILE_NAME=implicit.json", "FORMAT=JSON");
		// Stripping whitespace makes the check ignore the converter's layout; the LO value's
		// trailing space is expected to be gone.
		String json = Files.readString(out.resolve("implicit.json")).replaceAll("\\s", "");
		assertTrue(json.contains("\"00100010\":{\"vr\":\"PN\",\"Value\":[{\"Alphabetic\":\"Doe^John\"}]}")
				&& json.contains("\"00100020\":{\"vr\":\"LO\",\"Value\":[\"ID-7\"]}") && json.contains("\"00280010\":{\"vr\":\"US\",\"Value\":[512]}"), json);

		PluginHarness.run(new DICOMConverterPlugin(), "FEATURE=Dicom To File", "SOURCE_FILE_LOCATION=" + dir, "SOURCE_FILE_NAME=explicit.dcm",
				"DESTINATION_FILE_LOCATION=" + out, "DESTINATION_FILE_NAME=explicit.xml", "FORMAT=XML");
		String xml = Files.readString(out.resolve("explicit.xml"));
		// In XML the person name is split at ^ into family and given names.
		assertTrue(xml.contains("<DicomAttribute tag=\"00100010\" vr=\"PN\" keyword=\"PatientName\"><PersonName number=\"1\"><Alphabetic>"
				+ "<FamilyName>Doe</FamilyName><GivenName>John</GivenName></Alphabetic></PersonName></DicomAttribute>")
				&& xml.contains("<DicomAttribute tag=\"00280010\" vr=\"US\" keyword=\"Rows\"><Value number=\"1\">512</Value>"), xml);

		Map session = PluginHarness.run(new DICOMConverterPlugin(), "FEATURE=Dicom To Session", "SOURCE_FILE_LOCATION=" + dir,
				"SOURCE_FILE_NAME=explicit.dcm", "FORMAT=JSON");
		assertTrue(((String) session.get("FILE_OUTPUT")).contains("\"Alphabetic\" : \"Doe^John\""), (String) session.get("FILE_OUTPUT"));
		// Session output must not leave a file behind in the working directory.
		assertFalse(Files.exists(Path.of("file.txt")), "no shared file in the working folder");
	}

	@Test
	void dicomChecksItsArguments() throws Exception {
		dicom("a.dcm", true);
		// The first entry of each case is text the error message must contain; the rest are the
		// arguments.
		String[][] cases = {
				{"SOURCE_PATH_EXCEPTION", "SOURCE_FILE_LOCATION=" + dir.resolve("none"), "SOURCE_FILE_NAME=a.dcm", "FORMAT=JSON"},
				{"SOURCE_FILE_EXCEPTION", "SOURCE_FILE_LOCATION=" + dir, "SOURCE_FILE_NAME=none.dcm", "FORMAT=JSON"},
				{"PATH_AND_FILE_MISSING_EXCEPTION", "SOURCE_FILE_LOCATION=" + dir, "SOURCE_FILE_NAME=a.dcm", "FORMAT=JSON"},
				{"Either change the format", "SOURCE_FILE_LOCATION=" + dir, "SOURCE_FILE_NAME=a.dcm", "FORMAT=JSON",
						"DESTINATION_FILE_LOCATION=" + dir, "DESTINATION_FILE_NAME=a.xml"},
				{"Either change the format", "SOURCE_FILE_LOCATION=" + dir, "SOURCE_FILE_NAME=a.dcm", "FORMAT=XML",
						"DESTINATION_FILE_LOCATION=" + dir, "DESTINATION_FILE_NAME=a.json"}};
		for (String[] c : cases) {
			// Copying one slot past the end leaves a null last slot that the next line fills with
			// FEATURE, so a four-entry case gives three arguments plus FEATURE.
			String[] args = java.util.Arrays.copyOfRange(c, 1, c.length + 1);
			args[args.length - 1] = "FEATURE=Dicom To File";
			BridgeGateException e = assertThrows(BridgeGateException.class, () -> PluginHarness.run(new DICOMConverterPlugin(), args));
			assertTrue(e.getMessage().contains(c[0]), e.getMessage());
		}

		// encapsulated data (an undefined length outside a sequence) is refused like any bad length
		Path encapsulated = dicom("encapsulated.dcm", true);
		// The bytes appended after the valid elements form the attribute the assertion names
		// 7FE00010; here the plugin records an error message instead of throwing.
		Files.write(encapsulated, new byte[] {(byte) 0xE0, 0x7F, 0x10, 0, 'O', 'B', 0, 0, -1, -1, -1, -1, -2, -1, (byte) 0xDD, (byte) 0xE0, 0, 0, 0, 0},
				java.nio.file.StandardOpenOption.APPEND);
		DICOMConverterPlugin plugin = new DICOMConverterPlugin();
		PluginHarness.run(plugin, "FEATURE=Dicom To File", "SOURCE_FILE_LOCATION=" + dir, "SOURCE_FILE_NAME=encapsulated.dcm", "FORMAT=JSON",
				"DESTINATION_FILE_LOCATION=" + dir, "DESTINATION_FILE_NAME=encapsulated.json");
		assertEquals("Error converting Dicom file to desire file format: Attribute 7FE00010 runs past the end of the file", plugin.getErrorMessages().get(0));
	}
}
