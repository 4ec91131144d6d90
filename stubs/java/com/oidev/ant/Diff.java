// Small working replacement of the Diff task of BridgeGate's maker's library: a line compare of two files.
package com.oidev.ant;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class Diff {
	private String file1;
	private String file2;

	public void setFile1(String file1) {
		this.file1 = file1;
	}

	public void setFile2(String file2) {
		this.file2 = file2;
	}

	/**
	 * Compares the lines of file1 and file2, leaving out the lines that hold the exclude string, and appends the
	 * differences to the results file: "< line" for a line only in file1, "> line" for a line only in file2.
	 * @return whether the files differ
	 */
	public boolean execute(String resultsFile, String exclude) throws IOException {
		List<String> a = readLines(file1, exclude);
		List<String> b = readLines(file2, exclude);
		// longest common subsequence of the two line lists
		int[][] lcs = new int[a.size() + 1][b.size() + 1];
		for (int i = a.size() - 1; i >= 0; i--) {
			for (int j = b.size() - 1; j >= 0; j--) {
				lcs[i][j] = a.get(i).equals(b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}
		StringBuilder differences = new StringBuilder();
		int i = 0, j = 0;
		while (i < a.size() || j < b.size()) {
			if (i < a.size() && j < b.size() && a.get(i).equals(b.get(j))) {
				i++;
				j++;
			} else if (j >= b.size() || (i < a.size() && lcs[i + 1][j] >= lcs[i][j + 1])) {
				differences.append(String.format("%d< %s%n", i + 1, a.get(i++)));
			} else {
				differences.append(String.format("%d> %s%n", j + 1, b.get(j++)));
			}
		}
		if (differences.length() > 0) {
			Files.write(new File(resultsFile).toPath(), ("\r\n" + file1 + " <> " + file2 + "\r\n" + differences).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		return differences.length() > 0;
	}

	private static List<String> readLines(String file, String exclude) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8)) {
			if (exclude == null || exclude.isEmpty() || !line.contains(exclude)) {
				lines.add(line);
			}
		}
		return lines;
	}
}
