// Small working replacement of the 271 (005010X279) eligibility response parser of BridgeGate's maker's library.
package com.oidev.edi.e271v5010;

import com.google.common.collect.ImmutableMap;
import com.oidev.edi.EDIParser;

import java.io.IOException;
import java.util.Map;

public class EDI271ParserX279 extends EDIParser {
	private static final Map<String, String> NAMES = ImmutableMap.of("BHT", "Beginning of Hierarchical Transaction",
			"HL", "Hierarchical Level", "NM1", "Individual or Organizational Name", "EB", "Eligibility or Benefit Information",
			"TRN", "Subscriber Trace Number", "DMG", "Demographic Information");

	public EDI271ParserX279(String fileLocation) throws IOException {
		super(fileLocation);
	}

	@Override
	protected String getTitle() {
		return "271 Eligibility, Coverage or Benefit Information (005010X279)";
	}

	@Override
	protected Map<String, String> getSegmentNames() {
		return NAMES;
	}
}
