// Small working replacement of dcm4che's dcm2xml tool: writes a DICOM file's attributes as the native DICOM XML model.
package org.dcm4che3.tool.dcm2xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dcm4che3.tool.common.DicomReader;
import org.dcm4che3.tool.common.DicomReader.Attribute;

/**
 * Reads the file's attributes through DicomReader and writes a UTF-8 NativeDicomModel document
 * with one DicomAttribute element each, numbering items and values from 1, encoding binary data as
 * Base64 InlineBinary, and splitting PN values on '=' into groups and '^' into up to five parts,
 * skipping empty ones.
 */
public class Dcm2Xml {
	private static final String[] NAME_GROUPS = {"Alphabetic", "Ideographic", "Phonetic"};
	private static final String[] NAME_PARTS = {"FamilyName", "GivenName", "MiddleName", "NamePrefix", "NameSuffix"};

	public void convert(File dicomFile, File xmlFile) throws IOException {
		try (OutputStream out = new FileOutputStream(xmlFile)) {
			convert(dicomFile, out);
		}
	}

	public void convert(File dicomFile, OutputStream out) throws IOException {
		List<Attribute> dataset = DicomReader.read(dicomFile);
		try {
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement("NativeDicomModel");
			writeDataset(xml, dataset);
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.flush();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
		out.flush();
	}

	private static void writeDataset(XMLStreamWriter xml, List<Attribute> dataset) throws XMLStreamException {
		for (Attribute a : dataset) {
			xml.writeStartElement("DicomAttribute");
			xml.writeAttribute("tag", a.getTagString());
			xml.writeAttribute("vr", a.vr);
			if (a.getKeyword() != null) {
				xml.writeAttribute("keyword", a.getKeyword());
			}
			if (a.binary != null) {
				writeText(xml, "InlineBinary", Base64.getEncoder().encodeToString(a.binary));
			}
			for (int i = 0; i < a.items.size(); i++) {
				xml.writeStartElement("Item");
				xml.writeAttribute("number", String.valueOf(i + 1));
				writeDataset(xml, a.items.get(i));
				xml.writeEndElement();
			}
			for (int i = 0; i < a.values.size(); i++) {
				String value = a.values.get(i).toString();
				if ("PN".equals(a.vr)) {
					xml.writeStartElement("PersonName");
					xml.writeAttribute("number", String.valueOf(i + 1));
					String[] groups = value.split("=", -1);
					for (int g = 0; g < groups.length && g < NAME_GROUPS.length; g++) {
						if (groups[g].isEmpty()) {
							continue;
						}
						xml.writeStartElement(NAME_GROUPS[g]);
						String[] parts = groups[g].split("\\^", -1);
						for (int p = 0; p < parts.length && p < NAME_PARTS.length; p++) {
							if (!parts[p].isEmpty()) {
								writeText(xml, NAME_PARTS[p], parts[p]);
							}
						}
						xml.writeEndElement();
					}
					xml.writeEndElement();
				} else {
					xml.writeStartElement("Value");
					xml.writeAttribute("number", String.valueOf(i + 1));
					xml.writeCharacters(value);
					xml.writeEndElement();
				}
			}
			xml.writeEndElement();
		}
	}

	private static void writeText(XMLStreamWriter xml, String element, String text) throws XMLStreamException {
		xml.writeStartElement(element);
		xml.writeCharacters(text);
		xml.writeEndElement();
	}
}
