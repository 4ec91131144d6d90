// Small working replacement of dcm4che's DICOM reading, shared by the Dcm2Json and Dcm2Xml stand-ins (dcm4che is not served here).
package org.dcm4che3.tool.common;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a DICOM Part 10 file: the 128-byte preamble, "DICM", the file meta group in explicit VR little endian,
 * then the data set in implicit or explicit VR little endian.
 */
public class DicomReader {
	public static final String IMPLICIT_VR_LE = "1.2.840.10008.1.2";
	public static final String EXPLICIT_VR_LE = "1.2.840.10008.1.2.1";

	private static final int UNDEFINED = -1;
	private static final int ITEM = 0xFFFEE000, ITEM_END = 0xFFFEE00D, SEQUENCE_END = 0xFFFEE0DD;
	private static final List<String> LONG_VRS = Arrays.asList("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
	private static final List<String> BINARY_VRS = Arrays.asList("OB", "OD", "OF", "OL", "OV", "OW", "UN");
	private static final List<String> SINGLE_TEXT_VRS = Arrays.asList("LT", "ST", "UT", "UR");

	/** VR and keyword of the attributes whose VR an implicit VR data set needs. */
	private static final Map<Integer, String[]> DICTIONARY = new HashMap<Integer, String[]>();

	static {
		Object[][] entries = {
				{0x00080005, "CS", "SpecificCharacterSet"}, {0x00080008, "CS", "ImageType"}, {0x00080016, "UI", "SOPClassUID"},
				{0x00080018, "UI", "SOPInstanceUID"}, {0x00080020, "DA", "StudyDate"}, {0x00080030, "TM", "StudyTime"},
				{0x00080050, "SH", "AccessionNumber"}, {0x00080060, "CS", "Modality"}, {0x00080070, "LO", "Manufacturer"},
				{0x00080090, "PN", "ReferringPhysicianName"}, {0x00081030, "LO", "StudyDescription"},
				{0x0008103E, "LO", "SeriesDescription"}, {0x00081140, "SQ", "ReferencedImageSequence"},
				{0x00081150, "UI", "ReferencedSOPClassUID"}, {0x00081155, "UI", "ReferencedSOPInstanceUID"},
				{0x00100010, "PN", "PatientName"}, {0x00100020, "LO", "PatientID"}, {0x00100030, "DA", "PatientBirthDate"},
				{0x00100040, "CS", "PatientSex"}, {0x00101010, "AS", "PatientAge"}, {0x00180050, "DS", "SliceThickness"},
				{0x0020000D, "UI", "StudyInstanceUID"}, {0x0020000E, "UI", "SeriesInstanceUID"}, {0x00200010, "SH", "StudyID"},
				{0x00200011, "IS", "SeriesNumber"}, {0x00200013, "IS", "InstanceNumber"}, {0x00280002, "US", "SamplesPerPixel"},
				{0x00280004, "CS", "PhotometricInterpretation"}, {0x00280010, "US", "Rows"}, {0x00280011, "US", "Columns"},
				{0x00280030, "DS", "PixelSpacing"}, {0x00280100, "US", "BitsAllocated"}, {0x00280101, "US", "BitsStored"},
				{0x00280102, "US", "HighBit"}, {0x00280103, "US", "PixelRepresentation"}, {0x7FE00010, "OW", "PixelData"}};
		for (Object[] entry : entries) {
			DICTIONARY.put((Integer) entry[0], new String[] {(String) entry[1], (String) entry[2]});
		}
	}

	/** One attribute: its tag, VR, and its values, bytes or items. */
	public static class Attribute {
		public final int tag;
		public final String vr;
		public final List<Object> values = new ArrayList<Object>();
		public byte[] binary;
		public final List<List<Attribute>> items = new ArrayList<List<Attribute>>();

		Attribute(int tag, String vr) {
			this.tag = tag;
			this.vr = vr;
		}

		public String getTagString() {
			return String.format("%08X", tag);
		}

		/** The attribute's keyword, or null when the stand-in's dictionary lacks it. */
		public String getKeyword() {
			String[] entry = DICTIONARY.get(tag);
			return entry != null ? entry[1] : null;
		}
	}

	private final ByteBuffer buffer;
	private final boolean explicitVR;

	private DicomReader(ByteBuffer buffer, boolean explicitVR) {
		this.buffer = buffer;
		this.explicitVR = explicitVR;
	}

	/** The data set of the file, without its file meta group. */
	public static List<Attribute> read(File file) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		if (buffer.limit() < 132 || !"DICM".equals(new String(buffer.array(), 128, 4, StandardCharsets.US_ASCII))) {
			throw new IOException("Not a DICOM Part 10 file: " + file);
		}
		buffer.position(132);
		List<Attribute> meta = new DicomReader(buffer, true).readDataset(buffer.limit(), true);
		String transferSyntax = EXPLICIT_VR_LE;
		for (Attribute a : meta) {
			if (a.tag == 0x00020010 && !a.values.isEmpty()) {
				transferSyntax = a.values.get(0).toString();
			}
		}
		if (!IMPLICIT_VR_LE.equals(transferSyntax) && !EXPLICIT_VR_LE.equals(transferSyntax)) {
			throw new IOException("Unsupported transfer syntax " + transferSyntax + ": only implicit and explicit VR little endian");
		}
		return new DicomReader(buffer, EXPLICIT_VR_LE.equals(transferSyntax)).readDataset(buffer.limit(), false);
	}

	/** Reads attributes up to the end position, an item delimiter or, for the meta group, the first other group. */
	private List<Attribute> readDataset(int end, boolean metaOnly) throws IOException {
		List<Attribute> attributes = new ArrayList<Attribute>();
		while (buffer.position() + 8 <= end) {
			int start = buffer.position();
			int tag = readTag();
			if (metaOnly && (tag >>> 16) != 0x0002) {
				buffer.position(start);
				break;
			}
			if (tag == ITEM_END || tag == SEQUENCE_END) {
				buffer.getInt();
				break;
			}
			String vr;
			int length;
			if (explicitVR || metaOnly) {
				vr = new String(new byte[] {buffer.get(), buffer.get()}, StandardCharsets.US_ASCII);
				if (LONG_VRS.contains(vr)) {
					buffer.getShort();
					length = buffer.getInt();
				} else {
					length = Short.toUnsignedInt(buffer.getShort());
				}
			} else {
				String[] entry = DICTIONARY.get(tag);
				vr = (tag & 0xFFFF) == 0 ? "UL" : entry != null ? entry[0] : "UN";
				length = buffer.getInt();
			}
			Attribute attribute = new Attribute(tag, "UN".equals(vr) && length == UNDEFINED ? "SQ" : vr);
			if ("SQ".equals(attribute.vr)) {
				readItems(attribute, length);
			} else {
				if (length < 0 || buffer.position() + length > buffer.limit()) {
					throw new IOException("Attribute " + attribute.getTagString() + " runs past the end of the file");
				}
				byte[] value = new byte[length];
				buffer.get(value);
				decode(attribute, value);
			}
			attributes.add(attribute);
		}
		return attributes;
	}

	private void readItems(Attribute sequence, int length) throws IOException {
		int end = length == UNDEFINED ? buffer.limit() : buffer.position() + length;
		while (buffer.position() + 8 <= end) {
			int tag = readTag();
			int itemLength = buffer.getInt();
			if (tag == SEQUENCE_END) {
				break;
			}
			if (tag != ITEM) {
				throw new IOException("Expected an item in sequence " + sequence.getTagString());
			}
			sequence.items.add(readDataset(itemLength == UNDEFINED ? buffer.limit() : buffer.position() + itemLength, false));
		}
	}

	private int readTag() {
		return (Short.toUnsignedInt(buffer.getShort()) << 16) | Short.toUnsignedInt(buffer.getShort());
	}

	private static void decode(Attribute attribute, byte[] value) {
		ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
		switch (attribute.vr) {
			case "US":
				while (v.remaining() >= 2) attribute.values.add(Short.toUnsignedInt(v.getShort()));
				break;
			case "SS":
				while (v.remaining() >= 2) attribute.values.add(v.getShort());
				break;
			case "UL":
				while (v.remaining() >= 4) attribute.values.add(Integer.toUnsignedLong(v.getInt()));
				break;
			case "SL":
				while (v.remaining() >= 4) attribute.values.add(v.getInt());
				break;
			case "SV":
			case "UV":
				while (v.remaining() >= 8) attribute.values.add(v.getLong());
				break;
			case "FL":
				while (v.remaining() >= 4) attribute.values.add(v.getFloat());
				break;
			case "FD":
				while (v.remaining() >= 8) attribute.values.add(v.getDouble());
				break;
			case "AT":
				while (v.remaining() >= 4) attribute.values.add(String.format("%04X%04X", v.getShort(), v.getShort()));
				break;
			default:
				if (BINARY_VRS.contains(attribute.vr)) {
					attribute.binary = value;
					break;
				}
				String text = new String(value, StandardCharsets.ISO_8859_1).replaceAll("[\\s\\u0000]+$", "");
				if (text.isEmpty()) {
					break;
				}
				for (String s : SINGLE_TEXT_VRS.contains(attribute.vr) ? new String[] {text} : text.split("\\\\", -1)) {
					attribute.values.add("DS".equals(attribute.vr) || "IS".equals(attribute.vr) ? number(s.trim()) : s.trim());
				}
		}
	}

	private static Object number(String s) {
		try {
			return new java.math.BigDecimal(s);
		} catch (NumberFormatException e) {
			return s;
		}
	}
}
