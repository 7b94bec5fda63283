/*
 * Runs PushToS3 and the build tools against an S3Proxy server this class starts on a free port,
 * with filesystem storage in a temp folder, and against a local HTTP server serving the files a
 * part atom links to. The jets3t properties are loaded once and patched to that port, so every
 * later S3 call in this JVM reaches the proxy. Each test calls the tool's main through a helper
 * that captures standard output, then uses the tool's own ls command to check what was stored. The
 * last test loads extra entries into the shared properties and restores them afterwards.
 */
package com.evrinex.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrinex.framework.Constants;
import com.evrinex.framework.api.amazon.jets3t.Jets3tUtils;
import com.evrinex.framework.build.downloader.BuildDownloader;
import com.evrinex.framework.build.uploader.UploadBuildTask;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jets3t.service.Jets3tProperties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PushToS3 pushes a part atom's links and a folder into the S3 server and lists them back
 * (its main, the shipped conf); with conf/s3tools.properties its download/upload and the build uploader's
 * task (timer and console `upload`) work on the S3 server. The test starts S3Proxy itself on a free port (the jar `mvn test` copies to
 * ${build.dir}/servers) and serves the linked files from a local HTTP server.
 */
public class PushToS3Test {

	/**
	 * Shared by all tests and stopped in stopS3Proxy.
	 */
	private static Process s3proxy;

	@BeforeClass
	public static void startS3Proxy() throws Exception {
		int port;
		// Port 0 asks the OS for a free port, and the socket is closed at once so the proxy can
		// bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// This is the test classes folder. Its parent holds servers/s3proxy.jar and receives the
		// proxy's log.
		File testClasses = new File(PushToS3Test.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File data = Files.createTempDirectory("s3proxy").toFile(), props = new File(data, "s3proxy.properties");
		try (FileWriter w = new FileWriter(props)) {
			// The identity and credential written here are the same ones passed to BuildDownloader
			// below, and the filesystem provider keeps buckets inside the temp folder.
			w.write("s3proxy.endpoint=http://127.0.0.1:" + port + "\ns3proxy.authorization=aws-v2-or-v4\n"
					+ "s3proxy.identity=local-identity\ns3proxy.credential=local-credential\n"
					+ "jclouds.provider=filesystem\njclouds.filesystem.basedir=" + data.getPath() + "\n");
		}
		s3proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
				new File(testClasses.getParentFile(), "servers/s3proxy.jar").getPath(), "--properties", props.getPath())
				.redirectErrorStream(true).redirectOutput(new File(testClasses.getParentFile(), "s3proxy-push.log")).start();
		// Tries to connect every 100 ms, about 30 seconds in all, and fails early if the proxy
		// process has already exited.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (i > 300 || !s3proxy.isAlive()) fail("S3Proxy did not start, see s3proxy-push.log");
				Thread.sleep(100);
			}
		}
		new File("/tmp/evrinex-report").mkdirs(); // report.file and html.report.file of conf/app.properties
		Jets3tUtils.ensureValidFileName("x"); // loads conf/jets3t.properties; only the port differs here
		// This is set on the instance the jets3t calls read, so it takes effect for the later
		// calls in this JVM.
		Jets3tProperties.getInstance("jets3t.properties").setProperty("s3service.s3-endpoint-http-port", Integer.toString(port));
	}

	@AfterClass
	public static void stopS3Proxy() {
		if (s3proxy != null) s3proxy.destroy();
	}

	static String main(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is written and decoded as UTF-8, so non-ASCII text comes back unchanged.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			PushToS3.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void pushesPartAtomLinksAndFolderAndListsThem() throws Exception {
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The body is "file " plus the request path, so its length is known: "/files/sofa1.dwg"
		// gives 5 + 16 = 21 bytes, which ls must report.
		files.createContext("/", x -> {
			byte[] body = ("file " + x.getRequestURI().getPath()).getBytes("UTF-8");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		files.start();
		try {
			String base = "http://localhost:" + files.getAddress().getPort() + "/files/";
			File atom = new File(Files.createTempDirectory("push").toFile(), "partatom.xml");
			Files.write(atom.toPath(), ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>feed-push</id><title>T</title>"
					+ "<entry><id>sofa1</id><title>Sofa</title><link rel=\"alternate\" type=\"application/acad\" href=\"" + base
					+ "sofa1.dwg\"/><link rel=\"thumb\" type=\"image/png\" href=\"" + base + "sofa1.png\"/></entry></feed>")
					.getBytes("UTF-8"));

			main(atom.getPath());
			String report = new String(Files.readAllBytes(Paths.get("/tmp/evrinex-report/report.xml")), "UTF-8");
			assertTrue(report, report.contains("<status>SUCCESS</status>") && !report.contains("ERROR") && !report.contains("WARNING"));
			assertTrue(new File("/tmp/evrinex-report/report.html").isFile());
			String pushed = new String(Files.readAllBytes(Paths.get(atom.getParent(), "partatom_new.xml")), "UTF-8");
			// Group 1 captures the lowercase hex host label used as the bucket below, and group 2
			// the 32-character uppercase hex folder; the png link must use the same folder.
			Matcher href = Pattern.compile("href=\"http://([0-9a-f]+)\\.localhost:2180/([0-9A-F]{32})/sofa1\\.dwg\"").matcher(pushed);
			assertTrue(pushed, href.find() && pushed.contains("/" + href.group(2) + "/sofa1.png\""));

			String ls = main("ls", href.group(1), "/", "sofa1");
			int size = "file /files/sofa1.dwg".length();
			// (?s) lets .* span lines. Both files must be listed in order with the 21-byte size,
			// and the field after each key can be any text.
			assertTrue(ls, ls.matches("(?s).*LS\t" + href.group(2) + "/sofa1\\.dwg\t[^\t]+\t" + size + "\\s.*LS\t"
					+ href.group(2) + "/sofa1\\.png\t[^\t]+\t" + size + "\\s.*"));

			// a folder goes to the default bucket (com.evrinex.bucket) under its path without the root slash
			main(atom.getParent());
			// The key is the folder's absolute path without its leading slash plus the file name;
			// partatom_new.xml was written into that folder by the first push.
			String key = atom.getParent().substring(1) + "/partatom_new.xml";
			assertTrue(main("ls", "evrinex-local", atom.getParent()).contains("LS\t" + key + "\t"));
		} finally {
			files.stop(0);
		}
	}

	@Test
	public void pushesFolderGivenByRelativePath() throws Exception {
		File build = new File(PushToS3Test.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		File dir = Files.createTempDirectory(build.toPath(), "push-relative").toFile();
		Files.write(new File(dir, "a.txt").toPath(), "alpha".getBytes("UTF-8"));
		// relativize turns the absolute temp path into one relative to the working directory, yet
		// the stored key below is still built from the absolute path.
		main(Paths.get("").toAbsolutePath().relativize(dir.toPath()).toString());
		String key = dir.getAbsolutePath().substring(1) + "/a.txt";
		assertTrue(main("ls", "evrinex-local", dir.getAbsolutePath()).contains("LS\t" + key + "\t"));
	}

	@Test
	public void deleteTakesTheUsagesWildcardFilterAndIsContained() throws Exception {
		File dir = Files.createTempDirectory("wild").toFile();
		for (String name : new String[] { "a.xml", "b.txt", "c.png" }) {
			Files.write(new File(dir, name).toPath(), name.getBytes("UTF-8"));
		}
		main(dir.getPath());
		String wild = dir.getAbsolutePath().substring(1);
		// Arguments are the prefix, the filter, a flag and the bucket. With true, the *.xml
		// matches are deleted; the call below, with false, keeps its matches instead, so only
		// b.txt is left.
		main("delete", wild, "*.xml", "true", "evrinex-local");
		main("delete", wild + "/", "*.txt", "false", "evrinex-local"); // all but the .txt files
		String ls = main("ls", "evrinex-local", dir.getAbsolutePath());
		assertTrue(ls, ls.contains("LS\t" + wild + "/b.txt\t") && !ls.contains("a.xml") && !ls.contains("c.png"));
	}

	@Test
	public void buildDownloaderTakesTarAtBucketRoot() throws Exception {
		// Uploads straight to a key at the bucket root, with no folder part.
		FileFactory.getUploaderInstance(FileFactory.PersistenceType.JETS3, "evrinex-local", true).upload("root-8.tar.gz", "tar".getBytes("UTF-8"));
		File dir = Files.createTempDirectory("roottar").toFile();
		// Arguments are identity, credential, bucket, key and target folder; the tar must come
		// back with its content unchanged.
		BuildDownloader.main(new String[] {"local-identity", "local-credential", "evrinex-local", "root-8.tar.gz", dir.getPath()});
		assertEquals("tar", new String(Files.readAllBytes(new File(dir, "root-8.tar.gz").toPath()), "UTF-8"));
	}

	@Test
	public void s3ToolsPropertiesDownloadUploadAndUploadBuilds() throws Exception {
		// The clone keeps a copy to restore, since the properties object is shared by the whole
		// JVM.
		Properties props = PropertiesManager.getProperties(), saved = (Properties) props.clone();
		File dir = Files.createTempDirectory("s3tools").toFile(), up = new File(dir, "up/a.txt");
		File deploy = new File(dir, "builds/EVX-T/download-data/artifacts/build-7/Deployment"), uploaded = new File(dir, "keys/uploaded");
		try (FileInputStream in = new FileInputStream(new File(Constants.ROOT_DIR, "s3tools.properties"))) {
			props.load(in); // over the loaded app.properties, as -DpropertyFile=s3tools.properties would; restored below
		}
		// Points the build and key folders into the temp folder so the upload task finds only the
		// files made here.
		props.setProperty("com.evrinex.build.dir", dir + "/builds");
		props.setProperty("com.evrinex.build-key.dir", dir + "/keys");
		try {
			FileFactory.getUploaderInstance(FileFactory.PersistenceType.JETS3, "evrinex-local", true);
			up.getParentFile().mkdirs();
			Files.write(up.toPath(), "alpha".getBytes("UTF-8"));
			main("upload", up.getParent());
			assertTrue(up.delete());
			// The download takes the key without a leading slash and writes the file back to its
			// original absolute path.
			main("download", up.getParent().substring(1));
			assertEquals("alpha", new String(Files.readAllBytes(up.toPath()), "UTF-8"));

			deploy.mkdirs();
			uploaded.mkdirs();
			Files.write(new File(deploy, "site-7.tar.gz").toPath(), "tar".getBytes("UTF-8"));
			// A key file named for the plan and build number sits in the keys folder; after the
			// task runs, a file of that name must exist in keys/uploaded.
			new File(uploaded.getParent(), "EVX-T-7").createNewFile();
			new UploadBuildTask().execute(null, null);
			assertTrue(new File(uploaded, "EVX-T-7").isFile());
			String ls = main("ls", "evrinex-local", "builds/EVX-T");
			assertTrue(ls, ls.contains("LS\tbuilds/EVX-T/download-data/artifacts/build-7/Deployment/site-7.tar.gz\t"));
			// With a folder prefix, the downloader writes the tar it finds straight into the
			// target folder under its own file name.
			BuildDownloader.main(new String[] {"local-identity", "local-credential", "evrinex-local", "builds/EVX-T", dir.getPath()});
			assertEquals("tar", new String(Files.readAllBytes(new File(dir, "site-7.tar.gz").toPath()), "UTF-8"));
		} finally {
			// clear then putAll brings back exactly the saved entries, dropping those loaded from
			// s3tools.properties.
			props.clear();
			props.putAll(saved);
		}
	}
}
