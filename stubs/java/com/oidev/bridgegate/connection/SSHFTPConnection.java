// Small working replacement of BridgeGate's SSHFTPConnection: SFTP on port 22 over the sshd-sftp client.
package com.oidev.bridgegate.connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;

public class SSHFTPConnection extends FTPConnection {
	private static final int PORT = 22;
	private static final long TIMEOUT_MILLIS = 30000;

	private SshClient client;
	private SftpClient sftp;

	@Override
	public void connect() throws IOException {
		client = SshClient.setUpDefaultClient();
		client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
		client.start();
		ClientSession session = client.connect(getUser(), getHost(), PORT).verify(TIMEOUT_MILLIS).getSession();
		session.addPasswordIdentity(getPassword());
		try {
			session.auth().verify(TIMEOUT_MILLIS);
		} catch (IOException e) {
			client.stop();
			throw new IOException("Login refused for " + getUser() + "@" + getHost() + ": " + e.getMessage(), e);
		}
		sftp = SftpClientFactory.instance().createSftpClient(session);
	}

	@Override
	public void disconnect() throws IOException {
		sftp.close();
		client.stop();
	}

	@Override
	protected List<RemoteFile> listFiles(String folder) throws IOException {
		List<RemoteFile> files = new ArrayList<RemoteFile>();
		for (SftpClient.DirEntry entry : sftp.readDir(folder)) {
			if (entry.getAttributes().isRegularFile()) {
				files.add(new RemoteFile(entry.getFilename(), entry.getAttributes().getModifyTime().toMillis()));
			}
		}
		return files;
	}

	@Override
	protected boolean delete(String path) throws IOException {
		sftp.remove(path);
		return true;
	}
}
