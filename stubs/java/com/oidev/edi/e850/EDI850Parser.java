// Small working replacement of the 850 purchase order parser of BridgeGate's maker's library.
package com.oidev.edi.e850;

import com.google.common.collect.ImmutableMap;
import com.oidev.edi.EDIParser;

import java.io.IOException;
import java.util.Map;

public class EDI850Parser extends EDIParser {
	private static final Map<String, String> NAMES = ImmutableMap.of("BEG", "Beginning Segment for Purchase Order",
			"PO1", "Baseline Item Data", "N1", "Name", "CTT", "Transaction Totals", "DTM", "Date/Time Reference");

	public EDI850Parser(String fileLocation) throws IOException {
		super(fileLocation);
	}

	@Override
	protected String getTitle() {
		return "850 Purchase Order";
	}

	@Override
	protected Map<String, String> getSegmentNames() {
		return NAMES;
	}
}
