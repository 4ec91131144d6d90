// Small working replacement of BridgeGate's FTPConnection: FTP over commons-net, with the members FTPPlugin calls.
package com.oidev.bridgegate.connection;

import com.oidev.bridgegate.WildcardFileFilter;
import com.oidev.bridgegate.workflow.IWorkflowItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPConnection {
	private String id;
	private String host;
	private String user;
	private String password;
	private String dir;
	private String fileMask;
	private String pasv;
	private String ascii;
	private String ssl;
	private String connectionStrategy;
	private String ssh;
	private String key;
	private String keyPassword;
	private IWorkflowItem workFlowItem;
	private FTPClient client;

	/** A file of the server's folder listing. */
	protected static class RemoteFile {
		final String name;
		final long lastModified;

		RemoteFile(String name, long lastModified) {
			this.name = name;
			this.lastModified = lastModified;
		}
	}

	protected FTPClient createClient() {
		return new FTPClient();
	}

	/** Connects to the host on the protocol's default port and logs in. */
	public void connect() throws IOException {
		client = createClient();
		client.connect(host);
		if (!client.login(user, password)) {
			String reply = client.getReplyString().trim();
			client.disconnect();
			throw new IOException("Login refused for " + user + "@" + host + ": " + reply);
		}
		afterLogin(client);
		if ("TRUE".equalsIgnoreCase(pasv)) {
			client.enterLocalPassiveMode();
		}
		client.setFileType("TRUE".equalsIgnoreCase(ascii) ? FTPClient.ASCII_FILE_TYPE : FTPClient.BINARY_FILE_TYPE);
	}

	protected void afterLogin(FTPClient client) throws IOException {
	}

	/** Closes the connection to the host. */
	public void disconnect() throws IOException {
		if (client != null && client.isConnected()) {
			client.disconnect();
		}
	}

	/** The regular files of the folder; a listing the server refuses is an error with its reply. */
	protected List<RemoteFile> listFiles(String folder) throws IOException {
		List<RemoteFile> files = new ArrayList<RemoteFile>();
		FTPFile[] listing = client.listFiles(folder);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			throw new IOException(client.getReplyString().trim());
		}
		for (FTPFile f : listing) {
			if (f.isFile()) {
				files.add(new RemoteFile(f.getName(), f.getTimestamp().getTimeInMillis()));
			}
		}
		return files;
	}

	protected boolean delete(String path) throws IOException {
		return client.deleteFile(path);
	}

	/**
	 * Deletes the files of the folder that match the listing query's file mask and are older than the hours.
	 * @return the results map with FILES_FOUND, FILES_DELETED, FILES_DELETE_FAILED, FILES_SKIPPED and ERRORS
	 */
	public Map<String, String> deleteOlderThan(String folder, String listingQuery, String hoursOlderThan, Map<String, String> results) {
		int found = 0, deleted = 0, failed = 0, skipped = 0;
		StringBuilder errors = new StringBuilder();
		String mask = listingQuery.substring(listingQuery.lastIndexOf('/') + 1);
		WildcardFileFilter filter = new WildcardFileFilter(mask, false, false);
		long cutoff = System.currentTimeMillis() - Long.parseLong(hoursOlderThan) * 3600000L;
		String base = folder == null || folder.isEmpty() ? "" : folder.endsWith("/") ? folder : folder + "/";
		try {
			for (RemoteFile f : listFiles(base.isEmpty() ? "." : base)) {
				if (!filter.accept(null, f.name)) {
					continue;
				}
				found++;
				if (f.lastModified >= cutoff) {
					skipped++;
					continue;
				}
				try {
					if (delete(base + f.name)) {
						deleted++;
					} else {
						failed++;
						errors.append("Unable to delete ").append(base).append(f.name).append('\n');
					}
				} catch (IOException e) {
					failed++;
					errors.append("Unable to delete ").append(base).append(f.name).append(": ").append(e.getMessage()).append('\n');
				}
			}
		} catch (IOException e) {
			errors.append("Unable to list ").append(base).append(": ").append(e.getMessage());
		}
		results.put("FILES_FOUND", String.valueOf(found));
		results.put("FILES_DELETED", String.valueOf(deleted));
		results.put("FILES_DELETE_FAILED", String.valueOf(failed));
		results.put("FILES_SKIPPED", String.valueOf(skipped));
		results.put("ERRORS", errors.toString().trim());
		return results;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getFileMask() {
		return fileMask;
	}

	public void setFileMask(String fileMask) {
		this.fileMask = fileMask;
	}

	public void setPasv(String pasv) {
		this.pasv = pasv;
	}

	public void setAscii(String ascii) {
		this.ascii = ascii;
	}

	public void setSsl(String ssl) {
		this.ssl = ssl;
	}

	public void setConnectionStrategy(String connectionStrategy) {
		this.connectionStrategy = connectionStrategy;
	}

	public void setSsh(String ssh) {
		this.ssh = ssh;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public IWorkflowItem getWorkFlowItem() {
		return workFlowItem;
	}

	public void setWorkFlowItem(IWorkflowItem workFlowItem) {
		this.workFlowItem = workFlowItem;
	}
}
