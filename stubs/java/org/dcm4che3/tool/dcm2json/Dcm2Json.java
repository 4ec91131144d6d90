// Small working replacement of dcm4che's dcm2json tool: writes a DICOM file's attributes as the DICOM JSON model.
package org.dcm4che3.tool.dcm2json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.List;

import org.dcm4che3.tool.common.DicomReader;
import org.dcm4che3.tool.common.DicomReader.Attribute;

/**
 * Reads the file's attributes through DicomReader and writes one pretty-printed JSON object keyed
 * by tag string, with binary data as Base64 InlineBinary, sequence items as nested objects and PN
 * values split on '=' into named groups.
 */
public class Dcm2Json {
	public void convert(File dicomFile, File jsonFile) throws IOException {
		try (OutputStream out = new FileOutputStream(jsonFile)) {
			convert(dicomFile, out);
		}
	}

	public void convert(File dicomFile, OutputStream out) throws IOException {
		List<Attribute> dataset = DicomReader.read(dicomFile);
		JsonGenerator json = new JsonFactory().createGenerator(out).useDefaultPrettyPrinter();
		json.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		writeDataset(json, dataset);
		json.close();
		out.flush();
	}

	private static void writeDataset(JsonGenerator json, List<Attribute> dataset) throws IOException {
		json.writeStartObject();
		for (Attribute a : dataset) {
			json.writeObjectFieldStart(a.getTagString());
			json.writeStringField("vr", a.vr);
			if (a.binary != null) {
				json.writeStringField("InlineBinary", Base64.getEncoder().encodeToString(a.binary));
			} else if (!a.items.isEmpty() || !a.values.isEmpty()) {
				json.writeArrayFieldStart("Value");
				for (List<Attribute> item : a.items) {
					writeDataset(json, item);
				}
				for (Object value : a.values) {
					writeValue(json, a.vr, value);
				}
				json.writeEndArray();
			}
			json.writeEndObject();
		}
		json.writeEndObject();
	}

	private static void writeValue(JsonGenerator json, String vr, Object value) throws IOException {
		if ("PN".equals(vr)) {
			String[] groups = value.toString().split("=", -1);
			String[] names = {"Alphabetic", "Ideographic", "Phonetic"};
			json.writeStartObject();
			for (int i = 0; i < groups.length && i < names.length; i++) {
				if (!groups[i].isEmpty()) {
					json.writeStringField(names[i], groups[i]);
				}
			}
			json.writeEndObject();
		} else if (value instanceof BigDecimal) {
			json.writeNumber((BigDecimal) value);
		} else if (value instanceof Number) {
			json.writeNumber(value.toString());
		} else {
			json.writeString(value.toString());
		}
	}
}
