// Small working replacement of the X12 parser of BridgeGate's maker's library: reads an X12 file and shows it as HTML.
package com.oidev.edi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class EDIParser {
	private final List<String[]> segments = new ArrayList<String[]>();

	/** Reads the X12 file, with the separators that its ISA segment gives. */
	protected EDIParser(String fileLocation) throws IOException {
		File file = new File(fileLocation == null ? "" : fileLocation);
		if (!file.isFile()) {
			throw new IOException("EDI file not found: " + fileLocation);
		}
		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
		if (!content.startsWith("ISA") || content.length() < 106) {
			throw new IOException("Not an X12 file, no ISA segment: " + fileLocation);
		}
		String elementSeparator = String.valueOf(content.charAt(3));
		String segmentTerminator = String.valueOf(content.charAt(105));
		for (String segment : content.split(java.util.regex.Pattern.quote(segmentTerminator))) {
			segment = segment.trim();
			if (!segment.isEmpty()) {
				segments.add(segment.split(java.util.regex.Pattern.quote(elementSeparator), -1));
			}
		}
	}

	/** The document's title, for the page. */
	protected abstract String getTitle();

	/** Names of the document's segments, by segment id. */
	protected Map<String, String> getSegmentNames() {
		return Collections.emptyMap();
	}

	/** The segments as an HTML page: one table row a segment, one cell an element with its position. */
	public String translate() {
		StringBuilder html = new StringBuilder();
		html.append("<html><head><title>").append(escape(getTitle())).append("</title></head><body>\n");
		html.append("<h1>").append(escape(getTitle())).append("</h1>\n<table border=\"1\">\n");
		for (String[] elements : segments) {
			String id = elements[0];
			html.append("<tr><th title=\"").append(escape(getSegmentNames().getOrDefault(id, id))).append("\">")
					.append(escape(id)).append("</th>");
			for (int i = 1; i < elements.length; i++) {
				html.append("<td><small>").append(escape(id)).append(String.format("%02d", i)).append("</small> ")
						.append(escape(elements[i])).append("</td>");
			}
			html.append("</tr>\n");
		}
		html.append("</table>\n</body></html>");
		return html.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
