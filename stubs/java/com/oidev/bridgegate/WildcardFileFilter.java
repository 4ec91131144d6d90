// Stand-in for BridgeGate's WildcardFileFilter: accepts the file names that match a glob.
package com.oidev.bridgegate;

import com.oidev.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;

public class WildcardFileFilter implements FilenameFilter {
	private final String regex;
	private final boolean caseSensitive;
	private final boolean excludeDotSsh;

	public WildcardFileFilter(String glob, boolean caseSensitive, boolean excludeDotSsh) {
		if (glob == null || glob.trim().length() == 0) {
			glob = "*";
		}
		this.regex = FileUtil.getRegexFromGlob(caseSensitive ? glob : glob.toLowerCase());
		this.caseSensitive = caseSensitive;
		this.excludeDotSsh = excludeDotSsh;
	}

	@Override
	public boolean accept(File dir, String name) {
		boolean accepted = (caseSensitive ? name : name.toLowerCase()).matches(regex);
		if (accepted && excludeDotSsh) {
			accepted = !FileUtil.hasDotSshParent(dir, name);
		}
		return accepted;
	}
}
