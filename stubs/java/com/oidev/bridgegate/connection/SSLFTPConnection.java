// Small working replacement of BridgeGate's SSLFTPConnection: explicit FTPS over commons-net.
package com.oidev.bridgegate.connection;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

public class SSLFTPConnection extends FTPConnection {
	@Override
	protected FTPClient createClient() {
		return new FTPSClient(false);
	}

	/** Protects the data channel as well. */
	@Override
	protected void afterLogin(FTPClient client) throws IOException {
		((FTPSClient) client).execPBSZ(0);
		((FTPSClient) client).execPROT("P");
	}
}
