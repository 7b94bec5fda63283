package com.evrinex.search.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.framework.rm.NETConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs D2 + D1: the sample part atoms (conf/search/partatoms) are indexed through the indexer's
 * IndexOld console command, then the search engine server (port 1201 of conf/resource.conf),
 * started without an index, picks the new index up and answers through SearchEngineClient.
 * Needs the ActiveMQ broker at localhost:61616 (the indexer is a queue consumer).
 */
public class SearchEngineServerTest {

	private final List<Process> processes = new ArrayList<Process>();

	@After
	public void stop() {
		for (Process p : processes) {
			p.destroy();
		}
	}

	@Test
	public void indexesSampleAtomsAndServesThem() throws Exception {
		deleteTree(Paths.get("/tmp/evrinex-index"));
		Path processed = Paths.get("/tmp/evrinex-data/processed");
		deleteTree(processed);
		copyTree(Paths.get("conf/search/partatoms/processed"), processed);

		start(1201, SearchEngineMain.class.getName());
		int indexerPort = freePort();
		start(indexerPort, "com.evrinex.search.indexer.Indexer");
		assertEquals("Indexed 4 entries", console(indexerPort, "IndexOld").replaceAll(" in .*", ""));

		String stats = null;
		for (int i = 0; i < 60; i++) {
			stats = text(SearchEngineClient.getIndexStatistics(false));
			if (stats != null && stats.contains("<documentCount>4</documentCount>")) {
				break;
			}
			Thread.sleep(1000);
		}
		assertTrue(stats, stats.contains("<documentCount>4</documentCount>") && stats.contains("<id>adsk.1.1</id>"));
		assertEquals("T-2024-01-01-00-00", command("TaxonomyVersion", ""));
		assertEquals("Shop catalogue (sample mapped taxonomy);shop;2", text(SearchEngineClient.getTaxonomyNodes(false, "adsk;adsk.1")));
		assertTrue(command("Kiss", "bolt").startsWith("<SearchResults>"));
		String children = command("GetChildren", "adsk adsk.1");
		assertTrue(children, children.contains("<term>bolts</term>") && children.contains("<term>screws</term>"));
	}

	private static String command(String name, String params) throws Exception {
		return text(NETConnection.getResponseBytes(SearchEngineFinder.findServerName(false, ""), name, params));
	}

	private static String text(byte[] b) throws Exception {
		return b == null ? null : new String(b, "UTF-8");
	}

	private void start(int port, String main) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		processes.add(new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens",
				"java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), "-DrootDir=conf",
				"-DpropertyFile=app.properties", "-Denv=local", "-Dport=" + port, main)
				.redirectErrorStream(true).redirectOutput(new File("target/" + main + ".log")).start());
	}

	/** Sends one command to a console with the prompt on and returns the reply before the prompt. */
	private String console(int port, String command) throws Exception {
		Socket socket = null;
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", port);
			}
			catch (IOException e) {
				if (i > 600) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String prompt = readUntil(in, ">");
			socket.getOutputStream().write((command + "\r\n").getBytes());
			String reply = readUntil(in, prompt);
			return reply.substring(0, reply.length() - prompt.length()).trim();
		}
		finally {
			socket.close();
		}
	}

	private static String readUntil(DataInputStream in, String end) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		while (!text.toString("UTF-8").endsWith(end)) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("connection closed after: " + text);
			}
			text.write(b);
		}
		return text.toString("UTF-8");
	}

	private static int freePort() throws IOException {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void deleteTree(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
	}
}
