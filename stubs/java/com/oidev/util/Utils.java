// Stand-in for the server helpers of BridgeGate's maker's library.
package com.oidev.util;

import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.data.Tuple3;

import java.util.ArrayList;
import java.util.List;

public class Utils {
	/**
	 * Pauses BridgeGate's real-time workflows and schedules, or resumes them.
	 * @return whether it succeeded, the errors, and nothing more on the stand-in server
	 */
	public static Tuple3<Boolean, List<String>, Object> pauseBridgeGteProcessing(boolean resume) {
		BridgeGateController.getInstance().setProcessingPaused(!resume);
		return new Tuple3<Boolean, List<String>, Object>(true, new ArrayList<String>(), null);
	}
}
