/*
 * Runs FTPPlugin, CurrencyConverterPlugin and JWTBoxPlugin against local servers that startServers
 * brings up once for the class. An SSHD server with SFTP and an Apache FtpServer both log in one
 * test user whose home is the home folder under the shared temp folder. WebServicesStandIn answers
 * the HTTP quote and HTTPS token requests. The file helper seeds home/upload with files dated back
 * by a number of hours, for the delete-by-age test. The JWT test writes an encrypted RSA key into
 * one JSON settings file per case with boxConfig.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.oidev.bridgegate.BridgeGateException;
import com.plugin.CurrencyConverterPlugin;
import com.plugin.FTPPlugin;
import com.plugin.JWTBoxPlugin;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against an SFTP server on 127.0.0.1:22, an FTP server on 127.0.0.1:21 and the web services stand-in on ports 80 and 443, all started here. */
@SuppressWarnings("rawtypes")
class RemoteJobsTest {
	@TempDir
	static Path root;

	static SshServer sftp;
	static FtpServer ftp;
	static WebServicesStandIn web;

	@BeforeAll
	static void startServers() throws Exception {
		sftp = SshServer.setUpDefaultServer();
		sftp.setHost("127.0.0.1");
		sftp.setPort(22);
		// The host key is generated into the temp folder on first use, so no key file has to exist
		// beforehand.
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("hostkey.ser")));
		sftp.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
		sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// upload must exist before any test, because the file helper writes into it without
		// creating folders.
		Files.createDirectories(root.resolve("home/upload"));
		// Every SFTP session is rooted at home, so DIRECTORY=upload resolves to home/upload.
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(root.resolve("home")));
		sftp.start();
		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		ftpFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("tester");
		user.setPassword("secret");
		// Same home as the SFTP server, so both protocols see one folder tree.
		user.setHomeDirectory(root.resolve("home").toString());
		ftpFactory.getUserManager().save(user);
		ftp = ftpFactory.createServer();
		ftp.start();
		// The client id and secret here are those boxConfig writes, so a settings file with
		// another secret is refused by the token endpoint.
		web = new WebServicesStandIn("box-client", "box-secret", new File("stubs/api.box.com.p12"), "changeit".toCharArray());
		web.start();
	}

	@AfterAll
	static void stopServers() throws Exception {
		// true stops the SSH server at once instead of waiting for open sessions.
		sftp.stop(true);
		ftp.stop();
		web.stop();
	}

	private static Path file(String name, int hoursOld) throws Exception {
		Path p = Files.writeString(root.resolve("home/upload/" + name), name);
		// For example, hoursOld 50 moves the time back 50 * 3600000 = 180,000,000 ms. The long
		// literal keeps the product from overflowing int, which would happen for hoursOld above
		// 596.
		Files.setLastModifiedTime(p, FileTime.fromMillis(System.currentTimeMillis() - hoursOld * 3600000L));
		return p;
	}

	@Test
	void ftpDeletesMatchingFilesOlderThanTheAge() throws Exception {
		// With a two-day limit, old.txt (50 h) matches *.txt and is past 48 h, and recent.txt (1
		// h) matches but is too new. old.log does not match the mask, so the counts are 2 found, 1
		// deleted and 1 skipped.
		Path old = file("old.txt", 50), recent = file("recent.txt", 1), otherMask = file("old.log", 50);
		Map out = PluginHarness.run(new FTPPlugin(), "ACTION=Delete greater than", "SERVER_IP=127.0.0.1", "CONNECTION_TYPE=SFTP",
				"USER=tester", "PASSWORD=secret", "DIRECTORY=upload", "FILE_NAME_MASK=*.txt", "FILES_OLDER_THAN=2", "AGE_TYPE=DAYS");
		assertEquals("TRUE", out.get("SUCCESS"));
		assertEquals("", out.get("ERRORS"));
		assertEquals("2", out.get("FILES_FOUND"));
		assertEquals("1", out.get("FILES_DELETED"));
		assertEquals("1", out.get("FILES_SKIPPED"));
		assertEquals("0", out.get("FILES_DELETE_FAILED"));
		assertFalse(Files.exists(old));
		assertTrue(Files.exists(recent) && Files.exists(otherMask));
		// The server may close the session after the plugin returns, so this polls up to 50 times
		// at 100 ms, 5 s in all, before counting.
		for (int i = 0; i < 50 && !sftp.getActiveSessions().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(0, sftp.getActiveSessions().size(), "the plugin closes its connection");
	}

	@Test
	void ftpValidatesArgumentsAndReportsRefusedLogin() {
		// The arguments have no SERVER_IP, a non-numeric age, an age type other than DAYS or
		// HOURS, and a mask with a slash. ERRORS holds one line per invalid argument, in this
		// order, joined by newlines.
		Map invalid = PluginHarness.run(new FTPPlugin(), "USER=tester", "PASSWORD=secret", "FILES_OLDER_THAN=two", "AGE_TYPE=WEEKS", "FILE_NAME_MASK=a/*.txt");
		assertEquals("FALSE", invalid.get("SUCCESS"));
		assertEquals("Server IP is Required\nFiles older than must be a valid numerical value.\nAge type must be either DAYS or HOURS\n"
				+ "FILE_NAME_MASK should not contain a slash. The FTPPlugin does not traverse directories.", invalid.get("ERRORS"));

		// Without CONNECTION_TYPE, the expected refusal carries no server reply code, unlike the
		// FTP case below with its 530.
		Map refused = PluginHarness.run(new FTPPlugin(), "SERVER_IP=127.0.0.1", "USER=tester", "PASSWORD=wrong", "DIRECTORY=upload",
				"FILES_OLDER_THAN=1", "AGE_TYPE=HOURS");
		assertTrue(((String) refused.get("ERRORS")).startsWith("Error Deleting File/Folder Login refused for tester@127.0.0.1"), (String) refused.get("ERRORS"));
		assertEquals("FALSE", refused.get("SUCCESS"));
		assertEquals("0", refused.get("FILES_DELETED"));

		// over FTP: the server's reply to a refused login, and a refused listing of a missing folder
		String[] ftpArgs = {"SERVER_IP=127.0.0.1", "CONNECTION_TYPE=FTP", "USER=tester", "DIRECTORY=nofolder", "FILES_OLDER_THAN=1", "AGE_TYPE=HOURS"};
		Map ftpRefused = PluginHarness.run(new FTPPlugin(), PluginHarness.concat(ftpArgs, "PASSWORD=wrong"));
		assertTrue(((String) ftpRefused.get("ERRORS")).startsWith("Error Deleting File/Folder Login refused for tester@127.0.0.1: 530"),
				(String) ftpRefused.get("ERRORS"));
		Map noFolder = PluginHarness.run(new FTPPlugin(), PluginHarness.concat(ftpArgs, "PASSWORD=secret"));
		// The login succeeds here, so the error comes from listing a folder that does not exist,
		// with the server's 450 reply.
		assertTrue(((String) noFolder.get("ERRORS")).startsWith("Unable to list nofolder/: 450"), (String) noFolder.get("ERRORS"));
	}

	@Test
	void currencyConverterAsksTheQuoteService() {
		Map out = PluginHarness.run(new CurrencyConverterPlugin(), "FROM=EUR", "TO=JPY", "AMOUNT=1000");
		// The rates are units per US dollar, so EUR to JPY is 151.50 / 0.92 = 164.673913...,
		// rounded half-up to 164.6739. 1000 times that is 164673.90.
		assertEquals("164.6739", out.get("RATE"));
		assertEquals("164673.90", out.get("CONVERTED_AMOUNT"));
		// XXX is not in the rate table, so the page holds no rate and the plugin throws.
		assertThrows(BridgeGateException.class, () -> PluginHarness.run(new CurrencyConverterPlugin(), "FROM=XXX", "TO=USD", "AMOUNT=1"));
		BridgeGateException e = assertThrows(BridgeGateException.class, () -> PluginHarness.run(new CurrencyConverterPlugin(), "FROM=EUR", "TO=USD", "AMOUNT=ten"));
		// The message is the error key followed directly by the amount that did not parse.
		assertEquals("CURRENCY_PLUGIN_ERR2ten", e.getMessage());
	}

	@Test
	void jwtBoxGetsAnAccessTokenOnlyForASignedAssertion() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		StringWriter pem = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
			// The key is written as PKCS#8 PEM encrypted with AES-256-CBC under the passphrase
			// that boxConfig records, so the plugin must decrypt it before signing.
			writer.writeObject(new JcaPKCS8Generator(keys.getPrivate(),
					new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setPassword("pass".toCharArray()).build()));
		}
		JWTBoxPlugin plugin = new JWTBoxPlugin();
		Path config = boxConfig(pem.toString(), "pass", "box-secret");
		Map out = PluginHarness.run(plugin, "FILE_LOCATION=" + config, "ALGORITHM=RS512");
		// The token endpoint returns a random UUID with its dashes removed, which is 32 lowercase
		// hex digits.
		assertTrue(((String) out.get("JWT")).matches("[0-9a-f]{32}"), String.valueOf(out.get("JWT")));
		assertEquals(Arrays.asList("JWT"), plugin.getOutboundMapNames());

		// a key, a signature or a token that cannot be had is an error, with no token
		String[][] failures = {{boxConfig(pem.toString(), "nope", "box-secret").toString(), "RS512", "Unable to read the private key"},
				{config.toString(), "XS512", "Unable to sign the assertion"},
				{boxConfig(pem.toString(), "pass", "wrong-secret").toString(), "RS512", "status 400"}};
		for (String[] failure : failures) {
			// A new plugin per case, so get(0) is this case's first message.
			JWTBoxPlugin failed = new JWTBoxPlugin();
			assertNull(PluginHarness.run(failed, "FILE_LOCATION=" + failure[0], "ALGORITHM=" + failure[1]).get("JWT"));
			assertTrue(failed.getErrorMessages().get(0).contains(failure[2]), failed.getErrorMessages().toString());
		}
	}

	private static Path boxConfig(String privateKey, String passphrase, String clientSecret) throws Exception {
		// Gson writes these maps as nested JSON objects, with the key and passphrase under
		// boxAppSettings.appAuth.
		Map appAuth = Map.of("publicKeyID", "k1", "privateKey", privateKey, "passphrase", passphrase);
		Map settings = Map.of("clientID", "box-client", "clientSecret", clientSecret, "appAuth", appAuth);
		return Files.writeString(Files.createTempFile(root, "box", ".json"), new Gson().toJson(Map.of("enterpriseID", "4242", "boxAppSettings", settings)));
	}
}
