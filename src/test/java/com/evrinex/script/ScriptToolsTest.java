/*
 * Runs each command-line script tool as its own JVM on the test classpath, with rootDir set to the
 * shipped conf folder, and checks its merged output log or the files it writes. start builds the
 * command, and run adds optional stdin, a 60-second limit and reading back the log. Tests that
 * need network answers start a local HttpServer on an ephemeral port and point the sample data at
 * it. Two tests call tool code inside this JVM instead, one through its main and one through a
 * private method by reflection.
 */
package com.evrinex.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.framework.api.amazon.jets3t.Jets3tUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jets3t.service.Jets3tProperties;
import org.junit.Test;

/**
 * The script tools, each started through its main with the shipped
 * conf folder on the samples in conf/report.
 */
public class ScriptToolsTest {

	static Process start(File dir, File log, String main, String... args) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// The first 8 slots are the JVM, its opens flag, the classpath, the two system properties
		// and the main class under com.evrinex, and the tool's arguments follow from slot 8;
		// changing head means changing the 8 in the array size and in both copies. A null dir
		// keeps this JVM's working folder.
		String[] cmd = new String[8 + args.length];
		String[] head = { java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"-DrootDir=" + new File("conf").getAbsolutePath(), "-DpropertyFile=app.properties", "com.evrinex." + main };
		System.arraycopy(head, 0, cmd, 0, 8);
		System.arraycopy(args, 0, cmd, 8, args.length);
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
	}

	static String run(File dir, String stdin, String main, String... args) throws Exception {
		File log = File.createTempFile("script", ".log");
		Process p = start(dir, log, main, args);
		// Closing stdin after writing gives the child end of input; with null the pipe stays open.
		if (stdin != null) {
			p.getOutputStream().write(stdin.getBytes());
			p.getOutputStream().close();
		}
		// A tool still running after 60 seconds is destroyed and whatever it logged by then is
		// returned, so callers check output, not an exit code.
		if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroy();
		return new String(Files.readAllBytes(log.toPath()), "UTF-8");
	}

	static {
		new File("/tmp/evrinex-report").mkdirs(); // report.file, stats.file and the HTML files of conf/app.properties go there
	}

	static File tmp() throws Exception {
		return Files.createTempDirectory("script").toFile();
	}

	@Test
	public void securePropertiesRoundTrip() throws Exception {
		// a name that holds ".encrypt" elsewhere too: only the final suffix is cut when decrypting
		File dir = tmp(), f = new File(dir, "db.encryption.properties");
		Files.write(f.toPath(), "db.pass=s3cret\n".getBytes());
		run(null, null, "script.SecureProperties", f.getPath(), "pw123");
		// Deleting the plain file shows that the decrypting run below recreates it.
		assertTrue(f.delete());
		// ISO-8859-1 maps every byte to one char, so any ciphertext decodes and the search for the
		// secret stays byte-exact.
		assertTrue(!new String(Files.readAllBytes(Paths.get(f.getPath() + ".encrypt")), "ISO-8859-1").contains("s3cret"));
		run(null, null, "script.SecureProperties", f.getPath() + ".encrypt", "pw123");
		assertEquals("db.pass=s3cret\n", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void pushToS3ReadsFilterAndIsContainedWhereItsUsageSays() throws Exception {
		String out = run(null, null, "script.PushToS3", "count", "conf/report/machines", "search-query", "true");
		// The true run reports 2 of the 10 sample files and the false run the other 10 - 2 = 8.
		assertTrue(out, out.contains("All files count is: '10'.") && out.contains("Filtered files count is: '2'."));
		out = run(null, null, "script.PushToS3", "count", "conf/report/machines", "search-query", "false");
		assertTrue(out, out.contains("Filtered files count is: '8'."));
	}

	@Test
	public void elementCounterAndValidatorOnSamplePartAtoms() throws Exception {
		String out = run(null, null, "script.PartAtomElementCounter", "conf/report/partatoms");
		assertTrue(out, out.contains("Entries: 3") && out.contains("dwgCount: 3"));
		File dir = tmp();
		// Validate runs in dir, which is where report.xml and report.html are read from
		// afterwards.
		Files.copy(Paths.get("conf/report/report.xsl"), new File(dir, "report.xsl").toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // files/ answers 200, thumbnails/ 404
		server.createContext("/", x -> {
			x.sendResponseHeaders(x.getRequestURI().getPath().startsWith("/files/") ? 200 : 404, -1);
			x.close();
		});
		server.start();
		try {
			File atom = new File(dir, "partatom.xml");
			// With {hosted} replaced by this server's address, the entry's /files/ link answers
			// 200 and its thumbnails link 404, giving TOTAL LINKS 2 and BROKEN LINKS 1.
			Files.write(atom.toPath(), new String(Files.readAllBytes(Paths.get("conf/report/partatoms/feed-a/chair100/partatom.xml")), "UTF-8")
					.replace("{hosted}", "http://127.0.0.1:" + server.getAddress().getPort()).getBytes("UTF-8"));
			// The validator gets the atom's path as a line on stdin, not as an argument.
			run(dir, atom.getPath() + "\n", "search.validation.partatom.Validate");
		} finally {
			server.stop(0);
		}
		String report = new String(Files.readAllBytes(new File(dir, "report.xml").toPath()));
		assertTrue(report, report.contains("<name>Content validation</name>") && report.contains("thumbnails/chair100.png")
				&& report.contains("TOTAL ENTRIES: 1") && report.contains("TOTAL LINKS: 2") && report.contains("BROKEN LINKS: 1"));
		assertTrue(new File(dir, "report.html").isFile());
	}

	@Test
	public void elementCounterCountsADwfLinkByItsHref() throws Exception {
		File atom = new File(tmp(), "partatom.xml");
		// No server is started here, so the expected dwfCount of 1 comes from the link element
		// itself, not from fetching it.
		Files.write(atom.toPath(), ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>feed-dwf</id><title>T</title><entry><id>bench1</id>"
				+ "<title>Bench</title><link rel=\"alternate\" type=\"application/octet-stream\" href=\"{hosted}/files/bench1.dwf\"/>"
				+ "</entry></feed>").getBytes("UTF-8"));
		String out = run(null, null, "script.PartAtomElementCounter", atom.getPath());
		assertTrue(out, out.contains("dwfCount: 1"));
	}

	@Test
	public void dwg2dwfConvertsADrawingInAFolderWithASpace() throws Exception {
		File dir = tmp(), dwg = new File(dir, "my drawings/washer.dwg");
		assertTrue(dwg.getParentFile().mkdir());
		Files.copy(Paths.get("conf/pipeline/files/washer.dwg"), dwg.toPath());
		// dwg2dwf.ext.app is relative to the working folder, where DWG2DWF also writes its c:\ names
		Files.createSymbolicLink(new File(dir, "stubs").toPath(), new File("stubs").getAbsoluteFile().toPath());
		String out = run(dir, null, "script.DWG2DWF", dwg.getPath());
		assertTrue(out, out.contains("DWF file was created."));
	}

	@Test
	public void metricsViewerShowsKeywordsCategoryAndHits() throws Exception {
		// The staging script has to exit with 0 before the viewer is started.
		assertEquals(0, new ProcessBuilder("conf/report/stage.sh").inheritIO().start().waitFor());
		File log = File.createTempFile("viewer", ".log");
		Process p = start(null, log, "script.MetricsViewer", "0"); // runs until stopped
		String out = "";
		try {
			// Polls the log every 100 ms for at most 300 tries, about 30 seconds; (?s) lets .*
			// cross line breaks and " +" accepts any padding between the columns.
			for (int i = 0; i < 300 && !out.matches("(?s).*desk lamp +furniture +6 +filter-on.*"); i++) {
				Thread.sleep(100);
				out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			}
		} finally {
			p.destroy();
		}
		assertTrue(out, out.matches("(?s).*desk lamp +furniture +6 +filter-on.*"));
	}

	@Test
	public void hostedThumbsFixerKeepsAnEntryWhoseUploadFails() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // the thumbnail
		server.createContext("/", x -> {
			byte[] png = Files.readAllBytes(Paths.get("conf/report/s3/files/sofa700.png"));
			x.sendResponseHeaders(200, png.length);
			x.getResponseBody().write(png);
			x.close();
		});
		server.start();
		Jets3tUtils.ensureValidFileName("x"); // loads conf/jets3t.properties; the S3 port is then one nothing listens on
		// The fixer runs in this JVM, so the port is changed on the named, JVM-wide properties
		// instance and must be restored in the finally below for later tests.
		Jets3tProperties s3 = Jets3tProperties.getInstance("jets3t.properties");
		String port = s3.getStringProperty("s3service.s3-endpoint-http-port", null);
		// The socket only reserves a free port and is closed on leaving the block, so an upload to
		// that port finds no listener.
		try (ServerSocket free = new ServerSocket(0)) {
			s3.setProperty("s3service.s3-endpoint-http-port", Integer.toString(free.getLocalPort()));
		}
		File dir = tmp();
		try {
			Files.write(new File(dir, "shard.xml").toPath(), ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>feed-t</id><title>T</title><entry><id>sofa701</id>"
					+ "<title>Sofa</title><link rel=\"thumb\" type=\"image/png\" href=\"http://127.0.0.1:" + server.getAddress().getPort()
					+ "/files/sofa701.png\"/></entry></feed>").getBytes("UTF-8"));
			HostedThumbsFixer.main(new String[] { new File(dir, "shard.xml").getPath() });
		} finally {
			s3.setProperty("s3service.s3-endpoint-http-port", port);
			server.stop(0);
		}
		String fixed = new String(Files.readAllBytes(new File(dir, "shard_FIXED.xml").toPath()), "UTF-8");
		// The entry has to remain after the failed upload, with no thumbhosted text, since nothing
		// was hosted.
		assertTrue(fixed, fixed.contains("<id>sofa701</id>") && !fixed.contains("thumbhosted"));
	}

	@Test
	public void zipExplorerListsEntriesByTheirNamesInTheArchive() throws Exception {
		File zip = new File(tmp(), "parts.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a.dwg"));
			out.putNextEntry(new ZipEntry("drawings/b.dwg"));
		}
		Method names = ZipExplorer.class.getDeclaredMethod("getFilenames", String.class, String.class);
		names.setAccessible(true); // its main reads and writes fixed files; the zip's names are listed here
		// The second argument is the archive's folder with a trailing slash; names come back in
		// archive order, the nested path included.
		assertEquals(Arrays.asList("a.dwg", "drawings/b.dwg"), names.invoke(null, zip.getPath(), zip.getParent() + "/"));
	}

	@Test
	public void loadTestsHitOnlyThisMachine() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A one-element array lets the handler lambda, run on the server's threads, update a count
		// that is read once the tool has exited.
		final int[] hits = { 0 };
		server.createContext("/", x -> {
			hits[0]++;
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		server.start();
		try {
			File atom = new File(tmp(), "partatom.xml");
			// Redirecting the sample's localhost:2780 links to this server makes every load
			// request count here.
			Files.write(atom.toPath(), new String(Files.readAllBytes(Paths.get("conf/report/loadtest/partatom.xml")), "UTF-8")
					.replace("localhost:2780", "localhost:" + server.getAddress().getPort()).getBytes("UTF-8"));
			run(null, null, "script.LoadTests", atom.getPath());
			assertEquals(9, hits[0]); // 3 size fetches + each of the 3 links twice at 60 rpm
			String report = new String(Files.readAllBytes(Paths.get("/tmp/evrinex-report/report.xml")));
			assertTrue(report, report.contains("<rpm>60</rpm>") && !report.contains("ERROR"));
		} finally {
			server.stop(0);
		}
	}
}
