// Stand-in for the folder watcher of BridgeGate's maker's library.
package com.oidev.util;

import com.oidev.bridgegate.WildcardFileFilter;

import java.io.File;
import java.io.IOException;

/**
 * Looks for the first file in a folder that matches a mask, polling until it appears or the time-out passes.
 */
public class FirstFileInDirectoryWatcher implements AutoCloseable {
	private final File directory;
	private final String mask;
	private final int timeOutSeconds;
	private final int pollIntervalMillis;
	private String filename;

	public FirstFileInDirectoryWatcher(String directory, String mask, int timeOutSeconds, int pollIntervalMillis) throws IOException {
		this.directory = new File(directory == null ? "" : directory);
		if (!this.directory.isDirectory()) {
			throw new IOException("Invalid Directory: " + directory);
		}
		this.mask = mask;
		this.timeOutSeconds = timeOutSeconds;
		this.pollIntervalMillis = pollIntervalMillis;
	}

	/** Finds the first matching file, by name, waiting for one until the time-out. */
	public void FindOrWait() throws InterruptedException {
		long end = System.currentTimeMillis() + timeOutSeconds * 1000L;
		while (true) {
			String[] files = FileUtil.getScannedFileList(directory.getPath(), mask);
			if (files != null && files.length > 0) {
				filename = files[0];
				return;
			}
			if (System.currentTimeMillis() >= end) {
				return;
			}
			Thread.sleep(pollIntervalMillis);
		}
	}

	/** The name of the file found, or null. */
	public String getFilename() {
		return filename;
	}

	@Override
	public void close() {
	}
}
