/*
 * Drives a child ExtractorMain through its console socket while a separate s3proxy JVM serves the
 * bucket; both run on ports picked at start, with their output in the work folder. command opens
 * one session per call, sends the line followed by Quit and reads until the server closes. This
 * JVM seeds and reads the bucket through FileFactory's JETS3 uploader and downloader, which start
 * repoints at s3proxy. The extractor works asynchronously, so tests poll the bucket, an s3ls
 * listing or extractor.log, mostly 300 times at 100 ms intervals. All tests share the bucket and
 * the log, so each uses its own folder and entry names.
 */
package com.evrinex.cv.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrinex.cv.extractor.handlers.OutputFolderBuilder;
import com.evrinex.cv.util.OutputNamingUtil;
import com.evrinex.framework.api.amazon.jets3t.Jets3tUtils;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.search.common.io.entry.XMLEntryReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.jets3t.service.Jets3tProperties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ExtractorMain: console `merge` sends MsgMergeEntry through the queue (ActiveMQ at localhost:61616) and the
 * merge dispatcher folds the folder's .meta links into generate-entry.xml; `VerifyEntry`/`VerifyLink` report what a
 * part atom still misses; `s3ls` lists the folder; `ParalleScheduler` and `SubmitToCV` schedule the entries of a local
 * shard; `s3delete` deletes the .thumb/.detail outputs.
 * The test starts S3Proxy on a free port and runs ExtractorMain as a child JVM on a copy of conf/ whose S3 port points
 * at it; the bucket host name is resolved by a hosts file (jdk.net.hosts.file), as the merge reads .meta files
 * by their public bucket URL.
 */
public class ExtractorMainTest {

	private static final String BUCKET = "evrinex-local";
	private static Process s3proxy, extractor;
	private static int console;
	private static File work;

	@BeforeClass
	public static void start() throws Exception {
		work = Files.createTempDirectory("extractor").toFile();
		int s3port = freePort();
		// The parent of the class-path entry holding this class, where servers/s3proxy.jar is
		// looked up.
		File build = new File(ExtractorMainTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		File props = new File(work, "s3proxy.properties");
		// Endpoint on the chosen port, localhost as virtual host so BUCKET.localhost addresses the
		// bucket, a fixed identity and credential, and the filesystem provider storing objects
		// under work/s3.
		Files.write(props.toPath(), ("s3proxy.endpoint=http://127.0.0.1:" + s3port + "\ns3proxy.virtual-host=localhost\n"
				+ "s3proxy.authorization=aws-v2-or-v4\ns3proxy.identity=local-identity\ns3proxy.credential=local-credential\n"
				+ "jclouds.provider=filesystem\njclouds.filesystem.basedir=" + new File(work, "s3").getPath() + "\n").getBytes("UTF-8"));
		new File(work, "s3").mkdirs();
		s3proxy = new ProcessBuilder(java(), "-jar", new File(build, "servers/s3proxy.jar").getPath(), "--properties", props.getPath())
				.redirectErrorStream(true).redirectOutput(new File(work, "s3proxy.log")).start();

		// conf/ copy: the S3 server and plain bucket URLs on the test's port (passed as a relative rootDir: Spring
		// reads the bean file path relative to the working folder)
		Path conf = new File(work, "conf").toPath();
		// Files.walk lists each folder before its contents, so every target folder exists before
		// files are copied into it; try-with-resources closes the walk.
		try (Stream<Path> all = Files.walk(Paths.get("conf"))) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path to = conf.resolve(Paths.get("conf").relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// replace asserts the old text exists, so a conf file without the 2180 setting fails setup
		// instead of keeping the wrong port.
		replace(conf.resolve("app.properties"), "com.evrinex.aws.s3.url=localhost:2180", "com.evrinex.aws.s3.url=localhost:" + s3port);
		replace(conf.resolve("jets3t.properties"), "s3service.s3-endpoint-http-port=2180", "s3service.s3-endpoint-http-port=" + s3port);
		File hosts = new File(work, "hosts");
		// The child resolves names from this file, so localhost, the bucket host and this
		// machine's host name all go to 127.0.0.1.
		Files.write(hosts.toPath(), ("127.0.0.1 localhost " + BUCKET + ".localhost " + InetAddress.getLocalHost().getHostName() + "\n")
				.getBytes("UTF-8"));
		// Waiting only here, after the conf copy, lets s3proxy start meanwhile; waitForPort gives
		// up early if s3proxy has exited.
		waitForPort(s3port, s3proxy);

		console = freePort();
		// rootDir is made relative to the current folder; output goes to work/extractor.log, which
		// waitForLog and failure messages point to.
		extractor = new ProcessBuilder(java(), "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens",
				"java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), "-DrootDir=" + Paths.get("").toAbsolutePath().relativize(conf),
				"-DpropertyFile=app.properties", "-Denv=local", "-Djdk.net.hosts.file=" + hosts, "-Dport=" + console,
				ExtractorMain.class.getName()).redirectErrorStream(true).redirectOutput(new File(work, "extractor.log")).start();
		waitForPort(console, extractor);
		// the console listens before ExtractorMain registers its commands (the last one is s3ls)
		for (int i = 0; !command("help").contains("s3ls <bucket>"); i++) {
			if (i > 300) {
				fail("the extractor's commands never came up, see " + work + "/extractor.log");
			}
			Thread.sleep(100);
		}

		// this JVM seeds the bucket (created by the extractor's start) through the same S3 server
		Jets3tUtils.ensureValidFileName("x");
		// Points this JVM's jets3t settings at s3proxy, so the tests' FileFactory uploads and
		// downloads reach the same server as the child.
		Jets3tProperties.getInstance("jets3t.properties").setProperty("s3service.s3-endpoint-http-port", Integer.toString(s3port));
	}

	@AfterClass
	public static void stop() throws Exception {
		// The extractor stops before s3proxy; the null check covers a setup that failed before a
		// process was started.
		for (Process p : new Process[] { extractor, s3proxy }) {
			if (p != null) {
				p.destroy();
				p.waitFor();
			}
		}
	}

	@Test
	public void mergeThenVerifyAPartAtom() throws Exception {
		// Entry 'merged' holds a, b and c; entry 'unconverted' holds only a.
		String a = "http://example.com/parts/a.png", b = "http://example.com/parts/b.dwg", c = "http://example.com/parts/c.png";
		File partatom = new File(work, "partatom.xml");
		Files.write(partatom.toPath(), ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:feed:extractor-test</id>"
				+ "<entry><id>urn:entry:merged</id><title>merged</title><link rel=\"thumb\" href=\"" + a + "\"/>"
				+ "<link rel=\"design\" href=\"" + b + "\"/><link rel=\"thumb\" href=\"" + c + "\"/></entry>"
				+ "<entry><id>urn:entry:unconverted</id><title>unconverted</title><link rel=\"thumb\" href=\"" + a + "\"/></entry>"
				+ "</feed>").getBytes("UTF-8"));
		XMLEntryReader reader = new XMLEntryReader(partatom.getPath());
		// Entries come back in file order, so merged is the first entry's folder and unconverted
		// the second's.
		String merged = OutputFolderBuilder.buildEntryOutputFolder(reader.readEntry());
		String unconverted = OutputFolderBuilder.buildEntryOutputFolder(reader.readEntry());
		reader.close();
		// The first character is dropped to form the bucket key prefix.
		String folder = merged.substring(1);

		// a and b were converted (.meta each), c's conversion is done but its .meta was never merged
		IFileUploader uploader = FileFactory.getUploaderInstance(FileFactory.PersistenceType.JETS3, BUCKET, true);
		for (String href : new String[] { a, b }) {
			// Each .meta key is folder/ plus hashFileName of the href and a name such as
			// 'a.png.meta'; its body is one Atom link with that href.
			uploader.upload(folder + "/" + OutputNamingUtil.hashFileName(href, href.substring(href.lastIndexOf('/') + 1) + ".meta"),
					("<link xmlns=\"http://www.w3.org/2005/Atom\" href=\"" + href + "\" order=\"0\"/>").getBytes("UTF-8"), true);
		}
		// c gets only a .done marker, so it has output but no .meta to merge.
		uploader.upload(folder + "/" + OutputNamingUtil.hashFileName(c, "c.png.done"), "done".getBytes("UTF-8"), true);

		String reply = command("merge " + folder);
		// The reply counts the two .meta files found.
		assertTrue(reply, reply.contains("List and Give '2' meta folder Over"));
		IFileDownloader downloader = FileFactory.getDownloaderInstance(FileFactory.PersistenceType.JETS3, BUCKET);
		String entry = null;
		// download throws until generate-entry.xml exists, so it is retried every 100 ms up to 300
		// times.
		for (int i = 0; i < 300 && entry == null; i++) {
			try {
				entry = new String(downloader.download(folder + "/generate-entry.xml"), "UTF-8");
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		// String.valueOf keeps the message usable when entry is still null.
		assertTrue(String.valueOf(entry), entry != null && entry.contains(a) && entry.contains(b) && !entry.contains(c));
		// the merge deletes the .meta files and then its lease after it writes generate-entry.xml
		String listing = command("s3ls - " + folder + " .*");
		// Polls while a .lse lease file is still listed.
		for (int i = 0; i < 300 && listing.contains(".lse"); i++) {
			Thread.sleep(100);
			listing = command("s3ls - " + folder + " .*");
		}
		assertTrue(listing, listing.contains(folder + "/generate-entry.xml") && !listing.contains(".meta"));

		String entries = command("VerifyEntry " + partatom);
		// Each folder is matched with its CRLF line end, so a name cannot match inside a longer
		// one.
		assertTrue(entries, entries.contains(unconverted + "\r\n") && !entries.contains(merged + "\r\n"));
		String links = command("VerifyLink " + partatom);
		// c has a .done marker but is missing from generate-entry.xml, so it is the one link
		// reported; a and b, which were merged, must not be.
		assertTrue(links, links.contains("Link Missed: folder - " + merged + ",missed link - " + c));
		assertFalse(links, links.contains("missed link - " + a) || links.contains("missed link - " + b));
	}

	@Test
	public void parallelSchedulerReadsTheLocalFile() throws Exception {
		File folder = shard("parallel", "parallel");
		String reply = command("ParalleScheduler " + folder);
		assertTrue(reply, reply.contains("[ 1 messages & 1 entries ]"));
		// the MsgParallelScheduler consumer reads the named file from the configured (local) storage
		waitForLog("Scheduling entry :urn:entry:parallel");
	}

	@Test
	public void verifyLinkReportsAnEntryWithNoneOfItsLinksMerged() throws Exception {
		String d = "http://example.com/parts/d.png";
		File partatom = new File(work, "unmerged.xml");
		Files.write(partatom.toPath(), ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:feed:extractor-test</id><entry><id>urn:entry:unmerged</id>"
				+ "<title>unmerged</title><link rel=\"thumb\" href=\"" + d + "\"/></entry></feed>").getBytes("UTF-8"));
		XMLEntryReader reader = new XMLEntryReader(partatom.getPath());
		String folder = OutputFolderBuilder.buildEntryOutputFolder(reader.readEntry()).substring(1);
		reader.close();
		IFileUploader uploader = FileFactory.getUploaderInstance(FileFactory.PersistenceType.JETS3, BUCKET, true);
		// The merged entry lists only e.png, so d, which has a .done marker, counts as missed even
		// though generate-entry.xml exists.
		uploader.upload(folder + "/generate-entry.xml", ("<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:entry:unmerged</id>"
				+ "<link rel=\"thumb\" href=\"http://example.com/parts/e.png\"/></entry>").getBytes("UTF-8"), true);
		uploader.upload(folder + "/" + OutputNamingUtil.hashFileName(d, "d.png.done"), "done".getBytes("UTF-8"), true);
		String links = command("VerifyLink " + partatom);
		assertTrue(links, links.contains("missed link - " + d));
	}

	@Test
	public void parallelSchedulerBlocksDoNotOverlap() throws Exception {
		File folder = new File(work, "blocks");
		folder.mkdirs();
		// Three entries, scheduled with 1 as the extra argument after the folder.
		Files.write(new File(folder, "shard.xml").toPath(), ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:feed:blocks</id>"
				+ "<entry><id>urn:entry:block0</id><title>0</title></entry><entry><id>urn:entry:block1</id><title>1</title></entry>"
				+ "<entry><id>urn:entry:block2</id><title>2</title></entry></feed>").getBytes("UTF-8"));
		command("ParalleScheduler " + folder + " 1");
		waitForLog("Scheduling entry :urn:entry:block2");
		// The 2 s pause gives any repeated scheduling of block2 time to reach the log; equal first
		// and last index means the line appears once.
		Thread.sleep(2000);
		String log = new String(Files.readAllBytes(new File(work, "extractor.log").toPath()), "UTF-8");
		assertEquals(log.indexOf("Scheduling entry :urn:entry:block2"), log.lastIndexOf("Scheduling entry :urn:entry:block2"));
	}

	@Test
	public void submitToCVSchedulesTheShardsOfTheConfiguredStorage() throws Exception {
		// The shard lives in work/submit/shard and SubmitToCV gets work/submit, so the shard must
		// be found one level below the folder given.
		File folder = shard("submit/shard", "submit");
		command("SubmitToCV " + folder.getParent());
		waitForLog("Scheduling entry :urn:entry:submit");
	}

	@Test
	public void s3deleteDeletesThumbFiles() throws Exception {
		IFileUploader uploader = FileFactory.getUploaderInstance(FileFactory.PersistenceType.JETS3, BUCKET, true);
		// Of the three keys under delete/, the pattern matches only the .thumb and .detail ones;
		// the .done file must survive.
		for (String name : new String[] { "a.png.thumb", "a.png.detail", "a.png.done" }) {
			uploader.upload("delete/" + name, name.getBytes("UTF-8"), true);
		}
		command("s3delete - delete .*\\.(thumb|detail)");
		String listing = command("s3ls - delete .*");
		assertTrue(listing, listing.contains("delete/a.png.done") && !listing.contains(".thumb") && !listing.contains(".detail"));
	}

	/** A folder of work holding shard.xml, a feed of one entry urn:entry:NAME. */
	static File shard(String folderName, String name) throws IOException {
		File folder = new File(work, folderName);
		folder.mkdirs();
		Files.write(new File(folder, "shard.xml").toPath(), ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:feed:" + name + "</id>"
				+ "<entry><id>urn:entry:" + name + "</id><title>" + name + "</title></entry></feed>").getBytes("UTF-8"));
		return folder;
	}

	static void waitForLog(String text) throws Exception {
		// The whole log is reread every 100 ms up to 300 times, about 30 s.
		Path log = new File(work, "extractor.log").toPath();
		String all = "";
		for (int i = 0; i < 300 && !all.contains(text); i++) {
			Thread.sleep(100);
			all = new String(Files.readAllBytes(log), "UTF-8");
		}
		assertTrue("see " + log, all.contains(text));
	}

	/** One console command; Quit makes the server close the session after it. */
	static String command(String line) throws IOException {
		// A fresh connection for each command; the 60 s read timeout turns a silent server into a
		// SocketTimeoutException instead of a hang.
		try (Socket s = new Socket("127.0.0.1", console)) {
			s.setSoTimeout(60000);
			OutputStream out = s.getOutputStream();
			// Lines end in CRLF; the Quit line makes the server close, which ends the read loop at
			// -1.
			out.write((line + "\r\nQuit\r\n").getBytes("UTF-8"));
			out.flush();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			InputStream in = s.getInputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				reply.write(buf, 0, n);
			}
			return reply.toString("UTF-8");
		}
	}

	static void replace(Path file, String from, String to) throws IOException {
		String text = new String(Files.readAllBytes(file), "UTF-8");
		assertTrue(file + " has no " + from, text.contains(from));
		Files.write(file, text.replace(from, to).getBytes("UTF-8"));
	}

	static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	static int freePort() throws IOException {
		// Port 0 makes the OS pick a free port; the socket is closed before the number is
		// returned.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void waitForPort(int port, Process owner) throws Exception {
		// Retries every 100 ms for about 90 s, and fails at once if the owning process has exited,
		// pointing to the logs in work.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (i > 900 || !owner.isAlive()) {
					fail("nothing listens on " + port + ", see the logs in " + work);
				}
				Thread.sleep(100);
			}
		}
	}
}
