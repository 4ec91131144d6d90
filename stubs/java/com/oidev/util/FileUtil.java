// Stand-in for the file helpers of BridgeGate's maker's library.
package com.oidev.util;

import com.oidev.bridgegate.WildcardFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtil {
	/** The path with forward slashes only. */
	public static String makePathConsistant(String path) {
		return path.replace('\\', '/');
	}

	/** A regular expression for a glob of * and ? wildcards; a ; separates alternative globs. */
	public static String getRegexFromGlob(String glob) {
		List<String> alternatives = new ArrayList<String>();
		for (String part : glob.split(";")) {
			StringBuilder regex = new StringBuilder();
			for (char c : part.trim().toCharArray()) {
				if (c == '*') {
					regex.append(".*");
				} else if (c == '?') {
					regex.append('.');
				} else {
					regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
				}
			}
			alternatives.add(regex.toString());
		}
		return String.join("|", alternatives);
	}

	/** Whether the file lies in a .ssh folder. */
	public static boolean hasDotSshParent(File dir, String name) {
		for (File f = dir; f != null; f = f.getParentFile()) {
			if (".ssh".equals(f.getName())) {
				return true;
			}
		}
		return false;
	}

	/** The folder part of a path, or "." when it has none. */
	public static String getPathFromFileName(String path) {
		String consistent = makePathConsistant(path);
		int idx = consistent.lastIndexOf('/');
		return idx < 0 ? "." : idx == 0 ? "/" : consistent.substring(0, idx);
	}

	/** The file name part of a path. */
	public static String getFileNameFromPath(String path) {
		String consistent = makePathConsistant(path);
		return consistent.substring(consistent.lastIndexOf('/') + 1);
	}

	/** The names of the files in the folder that match the mask, in name order; null when it is no folder. */
	public static String[] getScannedFileList(String location, String mask) {
		File dir = new File(location);
		File[] files = dir.listFiles(new WildcardFileFilter(mask, false, true));
		if (files == null) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		for (File f : files) {
			if (f.isFile()) {
				names.add(f.getName());
			}
		}
		String[] sorted = names.toArray(new String[0]);
		Arrays.sort(sorted);
		return sorted;
	}
}
