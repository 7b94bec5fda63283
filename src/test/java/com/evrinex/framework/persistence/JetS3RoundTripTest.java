/*
 * Starts S3Proxy in a child JVM, backed by a temporary folder, and waits for its port. It then
 * points the shared jets3t settings at that port, and the tests use the factory's JETS3
 * implementations on one bucket. The endpoint host and the path-style bucket setting come from the
 * configuration and are only checked; the port is the one value overridden. Setup must therefore
 * run before any upload.
 */
package com.evrinex.framework.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrinex.framework.api.amazon.jets3t.Jets3tUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.jets3t.service.Jets3tProperties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Item 4 (S3): the JetS3 uploader, downloader, utility and LeaseManager against a local S3Proxy.
 * The test starts S3Proxy itself (the jar that `mvn test` copies to ${build.dir}/servers) on a free
 * port, with the identity/credential of conf/app.properties (the secret is stored encrypted there).
 */
public class JetS3RoundTripTest {

	/**
	 * Both tests use this bucket, but under separate prefixes: docs/ and checked/.
	 */
	private static final String BUCKET = "evrinex-test";
	private static Process s3proxy;

	@BeforeClass
	public static void startS3Proxy() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The parent of the test classes folder holds the servers folder with the proxy jar, and
		// it receives the proxy's log.
		File testClasses = new File(JetS3RoundTripTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File jar = new File(testClasses.getParentFile(), "servers/s3proxy.jar");
		File data = Files.createTempDirectory("s3proxy").toFile();
		File props = new File(data, "s3proxy.properties");
		try (FileWriter w = new FileWriter(props)) {
			// The identity and credential must match what the client reads from the configuration.
			// The aws-v2-or-v4 setting accepts either signature version.
			w.write("s3proxy.endpoint=http://127.0.0.1:" + port + "\ns3proxy.authorization=aws-v2-or-v4\n"
					+ "s3proxy.identity=local-identity\ns3proxy.credential=local-credential\n"
					+ "jclouds.provider=filesystem\njclouds.filesystem.basedir=" + data.getPath() + "\n");
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		s3proxy = new ProcessBuilder(java, "-jar", jar.getPath(), "--properties", props.getPath())
				.redirectErrorStream(true).redirectOutput(new File(testClasses.getParentFile(), "s3proxy-test.log")).start();
		// Polls the port every 100 ms. It fails as soon as the process has exited, or after 302
		// attempts (about 30 seconds).
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (i > 300 || !s3proxy.isAlive()) {
					fail("S3Proxy did not start, see s3proxy-test.log");
				}
				Thread.sleep(100);
			}
		}
		// Jets3tUtils loads conf/jets3t.properties into jets3t's shared instance; only the port differs here
		Jets3tUtils.ensureValidFileName("x");
		Jets3tProperties jets3t = Jets3tProperties.getInstance("jets3t.properties");
		assertEquals("localhost", jets3t.getStringProperty("s3service.s3-endpoint", null));
		assertTrue(jets3t.getBoolProperty("s3service.disable-dns-buckets", false));
		// Only the HTTP port is replaced, with the port the proxy listens on.
		jets3t.setProperty("s3service.s3-endpoint-http-port", Integer.toString(port));
	}

	@AfterClass
	public static void stopS3Proxy() {
		if (s3proxy != null) {
			s3proxy.destroy();
		}
	}

	@Test
	public void uploadDownloadLeaseAndDelete() throws Exception {
		IFileUploader uploader = FileFactory.getUploaderInstance(FileFactory.PersistenceType.JETS3, BUCKET, true);
		IFileDownloader downloader = FileFactory.getDownloaderInstance(FileFactory.PersistenceType.JETS3, BUCKET);
		IFileUtility utility = FileFactory.getFileUtilityInstance(FileFactory.PersistenceType.JETS3, BUCKET);

		String url = uploader.upload("docs/hello.txt", "hello s3".getBytes("UTF-8"), true);
		// The returned URL is built from the configured host and port 2180 with the bucket as a
		// subdomain, not from the proxy's actual port.
		assertEquals("http://" + BUCKET + ".localhost:2180/docs/hello.txt", url);
		assertEquals("hello s3", new String(downloader.download("docs/hello.txt"), "UTF-8"));
		// Listing the prefix gives exactly the one uploaded key.
		assertEquals("[docs/hello.txt]", String.valueOf(downloader.getFileIdentifiers("docs")));

		LeaseManager leases = new LeaseManager(BUCKET);
		String lease = leases.acquireLease("docs/job");
		assertTrue(leases.validateLease(lease));
		try {
			// A second acquire on the same key while the lease is held must throw LeaseException.
			leases.acquireLease("docs/job");
			fail("a held lease was granted twice");
		} catch (LeaseException expected) {
		}
		leases.deleteLease(lease);
		// Once deleted, the lease token no longer validates.
		assertFalse(leases.validateLease(lease));

		utility.deleteFileRecursive("docs");
		// After the recursive delete, listing the empty prefix returns null rather than an empty
		// list.
		assertNull(downloader.getFileIdentifiers("docs"));
	}

	/**
	 * The timeout turns a hang, such as waiting for a pooled connection, into a test failure.
	 */
	@Test(timeout = 60000)
	public void checkedUploadsKeepAllDataAndFreeTheirConnections() throws Exception {
		IFileUploader uploader = FileFactory.getUploaderInstance(FileFactory.PersistenceType.JETS3, BUCKET, true);
		IFileDownloader downloader = FileFactory.getDownloaderInstance(FileFactory.PersistenceType.JETS3, BUCKET);
		// a stream whose available() is only its first part's length
		uploader.upload("checked/two.txt", new SequenceInputStream(new ByteArrayInputStream("first ".getBytes("UTF-8")),
				new ByteArrayInputStream("second".getBytes("UTF-8"))));
		// The stored object must hold both parts, 12 bytes, not just the 6 bytes that available()
		// reports for the first part.
		assertEquals("first second", new String(downloader.download("checked/two.txt"), "UTF-8"));
		// each check of an existing file must not hold on to a pooled connection
		for (int i = 0; i < 50; i++) {
			// With the last argument false, an existing file keeps its content, as the read after
			// the loop confirms. The fifty repetitions let the timeout catch calls that each keep
			// a connection.
			uploader.upload("checked/two.txt", "other".getBytes("UTF-8"), false);
		}
		assertEquals("first second", new String(downloader.download("checked/two.txt"), "UTF-8"));
	}
}
