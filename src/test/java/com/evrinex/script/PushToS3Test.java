package com.evrinex.script;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrinex.framework.api.amazon.jets3t.Jets3tUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
 * Job C1: PushToS3 pushes a part atom's links and a folder into the S3 server and lists them back
 * (its main, the shipped conf). The test starts S3Proxy itself on a free port (the jar `mvn test` copies to
 * ${build.dir}/servers) and serves the linked files from a local HTTP server.
 */
public class PushToS3Test {

	private static Process s3proxy;

	@BeforeClass
	public static void startS3Proxy() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File testClasses = new File(PushToS3Test.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File data = Files.createTempDirectory("s3proxy").toFile(), props = new File(data, "s3proxy.properties");
		try (FileWriter w = new FileWriter(props)) {
			w.write("s3proxy.endpoint=http://127.0.0.1:" + port + "\ns3proxy.authorization=aws-v2-or-v4\n"
					+ "s3proxy.identity=local-identity\ns3proxy.credential=local-credential\n"
					+ "jclouds.provider=filesystem\njclouds.filesystem.basedir=" + data.getPath() + "\n");
		}
		s3proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
				new File(testClasses.getParentFile(), "servers/s3proxy.jar").getPath(), "--properties", props.getPath())
				.redirectErrorStream(true).redirectOutput(new File(testClasses.getParentFile(), "s3proxy-push.log")).start();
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
		Jets3tProperties.getInstance("jets3t.properties").setProperty("s3service.s3-endpoint-http-port", Integer.toString(port));
	}

	@AfterClass
	public static void stopS3Proxy() {
		if (s3proxy != null) s3proxy.destroy();
	}

	static String main(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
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
			Matcher href = Pattern.compile("href=\"http://([0-9a-f]+)\\.localhost:2180/([0-9A-F]{32})/sofa1\\.dwg\"").matcher(pushed);
			assertTrue(pushed, href.find() && pushed.contains("/" + href.group(2) + "/sofa1.png\""));

			String ls = main("ls", href.group(1), "/", "sofa1");
			int size = "file /files/sofa1.dwg".length();
			assertTrue(ls, ls.matches("(?s).*LS\t" + href.group(2) + "/sofa1\\.dwg\t[^\t]+\t" + size + "\\s.*LS\t"
					+ href.group(2) + "/sofa1\\.png\t[^\t]+\t" + size + "\\s.*"));

			// a folder goes to the default bucket (com.evrinex.bucket) under its path without the root slash
			main(atom.getParent());
			String key = atom.getParent().substring(1) + "/partatom_new.xml";
			assertTrue(main("ls", "evrinex-local", atom.getParent()).contains("LS\t" + key + "\t"));
		} finally {
			files.stop(0);
		}
	}
}
