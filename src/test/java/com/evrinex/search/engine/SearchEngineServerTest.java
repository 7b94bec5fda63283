package com.evrinex.search.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrinex.framework.queue.Message;
import com.evrinex.framework.rm.NETConnection;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.engine.lucene.LuceneSearchEngine;
import com.evrinex.search.indexer.AttributeFormatter;
import com.evrinex.search.indexer.message.MsgIndexEntry;
import com.evrinex.search.lexicon.Lexicon;
import com.evrinex.seek.common.entry.Attribute;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.taxonomy.CanonicalAttribute;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.impl.v1.Filters;
import com.evrinex.seek.api.impl.v1.Search;
import com.evrinex.seek.api.impl.v1.SearchGroupBy;
import com.evrinex.seek.api.impl.v1.attributes.GetAttributeInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample part atoms (conf/search/partatoms) are indexed through the indexer's
 * console commands and its StartIndexer queue, and the search engine server (port 1201 of
 * conf/resource.conf), started without an index, picks each new index up and answers through
 * SearchEngineClient and the seek API (APISearchEngine). Needs the ActiveMQ broker at localhost:61616.
 */
public class SearchEngineServerTest {

	private static final List<Process> processes = new ArrayList<Process>();
	private static int indexerPort;

	@BeforeClass
	public static void startServers() throws Exception {
		deleteTree(Paths.get("/tmp/evrinex-index"));
		Path processed = Paths.get("/tmp/evrinex-data/processed");
		deleteTree(processed);
		copyTree(Paths.get("conf/search/partatoms/processed"), processed);
		start(1201, SearchEngineMain.class.getName());
		// the engine is up, without an index, before the indexer makes one
		console(1201, "WhoAmI");
		indexerPort = freePort();
		start(indexerPort, "com.evrinex.search.indexer.Indexer");
	}

	@AfterClass
	public static void stopServers() throws InterruptedException {
		for (Process p : processes) {
			p.destroy();
			p.waitFor();
		}
	}

	/** IndexOld builds the index; keyword search, drill-downs, taxonomy calls; delete + Optimize; quick links. */
	@Test
	public void indexOldServesKeywordSearchAndTaxonomyCalls() throws Exception {
		assertEquals("Indexed 4 entries", console(indexerPort, "IndexOld").replaceAll(" in .*", ""));
		final String index = read("/tmp/evrinex-index/index.version");
		awaitServedIndex();

		String results = text(SearchEngineClient.getSearchResults(false, query("bolt")));
		assertTrue(results, results.contains("<resultCount>2</resultCount>") && results.contains("Hex bolt M8"));
		// the hit's detail (ID filter): with no droppable extensions configured, no link is droppable
		String bolt1 = results.substring(results.indexOf("<id>", results.indexOf("Hex bolt M8")) + 4);
		SearchQuery detail = new SearchQuery();
		detail.setKeywordQuery("_");
		detail.setDrillDownCategories(new String[] { "ID:" + bolt1.substring(0, bolt1.indexOf("</id>")) });
		detail.setMappedTaxonomyCategory("_");
		String details = text(SearchEngineClient.getSearchResults(false, detail.toURL()));
		assertTrue(details, details.contains("<title>Hex bolt M8</title>") && details.contains("<isDropable>false</isDropable>")
				&& !details.contains("<isDropable>true</isDropable>"));
		// the load test's engine command takes plain words
		assertTrue(command(PropertiesManager.getProperties().getProperty("search.engine.query.command"), "brass").contains("Wood screw 4x30"));
		// the default drill-downs (category, manufacturer) reach the engine as fields, besides the category's attributes
		String drillDowns = text(SearchEngineClient.getDrillDowns(false, query("bolt"))).replaceAll("\\s+", "");
		assertTrue(drillDowns, drillDowns.contains("<label>stainless</label>") && drillDowns.contains("<id>adsk.1.1</id><count>2</count>")
				&& drillDowns.contains("<label>Acme</label><id>Acme</id><count>2</count>") && drillDowns.contains("<category>manufacturer</category>"));
		assertTrue(text(SearchEngineClient.getCategoryByTerm(false, "shop;hexbolts")).contains("<id>shop.10.1</id>"));
		assertTrue(text(SearchEngineClient.normalizeCategory(false, "shop.10.1;Hex_bolts;shop;hexbolts")).contains("<id>adsk.1.1</id>"));
		assertEquals("T-2024-01-01-00-00", command("TaxonomyVersion", ""));
		assertEquals("Shop catalogue (sample mapped taxonomy);shop;2;OmniClass (sample mapped taxonomy);std:oc1;2", text(SearchEngineClient.getTaxonomyNodes(false, "adsk;adsk.1")));
		assertTrue(command("GetChildren", "adsk %22adsk.1%22").contains("<term>screws</term>"));

		// the quick-link counts are regenerated by CmdHandlerIndex.main
		Path counts = Paths.get(index, "ql/quicklinkcounts.properties");
		Files.delete(counts);
		assertEquals(0, run("com.evrinex.search.indexer.handlers.CmdHandlerIndex").waitFor());
		assertEquals("Bolts = 2\nBrass = 2\n", read(counts.toString()));

		String bolt2 = results.substring(results.indexOf("<id>", results.indexOf("Carriage bolt")) + 4);
		console(indexerPort, "delete " + bolt2.substring(0, bolt2.indexOf("</id>")));
		console(indexerPort, "Optimize");
		waitFor(() -> text(SearchEngineClient.getIndexStatistics(false)).contains("<documentCount>3</documentCount>"));
		assertTrue(text(SearchEngineClient.getSearchResults(false, query("bolt"))).contains("<resultCount>1</resultCount>"));

		// an entry sent on MsgIndexEntry goes into the current index, which Optimize publishes
		new MsgIndexEntry(new Entry(read("conf/search/partatoms/processed/acme/feed1/bolt1/partatom.xml").replace("bolt-1", "nut-1")
				.replace("Hex bolt M8", "Lock nut M8"))).broadcast();
		waitFor(() -> console(indexerPort, "Optimize").isEmpty() && text(SearchEngineClient.getSearchResults(false, query("nut"))).contains("Lock nut M8"));
	}

	/** Index (template indexer) writes the histogram; Search, Filters, SearchGroupBy, GetAttributeInfo through the seek API. */
	@Test
	public void templateIndexServesSeekApi() throws Exception {
		assertEquals("Indexed 4 entries", console(indexerPort, "Index").replaceAll(" in .*", ""));
		assertTrue(new File(read("/tmp/evrinex-index/index.version") + "histogram/attrList").exists());
		awaitServedIndex();
		assertTrue(new GetAttributeInfo().getSearchEngineResponse(null, "GetAttributeInfo", "manufacturer").toXML().contains("<count>4</count>"));

		assertTrue(new Search().getSearchEngineResponse(null, "Search", new Query(0, 20, "bolt", null, null, null).toXML(true)).toXML()
				.contains("totalResults=\"2\""));
		assertTrue(new Filters().getSearchEngineResponse(null, "Filters", new Query("bolt", "SPREAD", true, 1, 0).toXML(true)).toXML()
				.contains("<Values>adsk.1.1(2)</Values>"));
		assertTrue(new SearchGroupBy().getSearchEngineResponse(null, "SearchGroupBy", new Query(0, 20, "bolt", "manufacturer", null, null).toXML(true))
				.toXML().contains("<count>2</count>"));
	}

	/** attribs writes one table of the entries of all the listed folders into the output folder. */
	@Test
	public void attribsWritesAllFoldersIntoOutputFolder() throws Exception {
		Path output = Files.createTempDirectory("attribs");
		String feed = "/tmp/evrinex-data/processed/acme/feed1/";
		assertEquals("Processed 2 entries", console(indexerPort, "attribs " + feed + "bolt1|" + feed + "valve1 " + output).replaceAll(" in .*", ""));
		List<String> table = Files.readAllLines(output.resolve("attribs.txt"));
		assertEquals(1, table.stream().filter(table.get(0)::equals).count());
	}

	/** The indexer's entries skip extension elements whole, in the entry and in its part, and a part keeps a subcomponent. */
	@Test
	public void entryPartReadPastExtensionElements() throws Exception {
		Entry entry = new Entry("<entry xmlns='http://www.w3.org/2005/Atom' xmlns:pa='urn:schemas-autodesk-com:partatom' xmlns:georss='http://www.georss.org/georss'>"
				+ "<id>urn:acme:nut-6</id><georss:where><georss:point>45.2 7.6</georss:point></georss:where><title>Lock nut M6</title>"
				+ "<pa:part type='product'><pa:title>Lock nut M6</pa:title><pa:subcomponent id='insert'><pa:title>Nylon insert</pa:title></pa:subcomponent>"
				+ "<pa:dimensions><pa:width>6</pa:width></pa:dimensions><pa:manuf>Acme</pa:manuf></pa:part></entry>");
		assertEquals("Lock nut M6", entry.getTitle());
		assertEquals("Acme", ((Part) entry.getItem()).getManufacturer());
	}

	/** A numeric attribute whose canonical attribute has no ranges is indexed, without a bin. */
	@Test
	public void numericAttributeWithoutRangesIsFormatted() throws Exception {
		TaxonomyCategory category = new TaxonomyCategory("w5.1");
		CanonicalAttribute weight = new CanonicalAttribute();
		weight.setId("w5a");
		weight.setName("weight");
		category.addAttribute(weight);
		NormalizedAttribute attribute = new NormalizedAttribute();
		attribute.setId("w5a");
		attribute.setName("weight");
		attribute.setType(Attribute.Form.Single);
		attribute.setNumeric(true);
		attribute.setNumericValue(2.5);
		Method sift = AttributeFormatter.class.getDeclaredMethod("siftThroughNormalizedPartAttributes", com.evrinex.search.common.index.Part.class,
				ArrayList.class, TaxonomyCategory.class, Collection.class, com.evrinex.search.common.index.Part.class);
		sift.setAccessible(true);
		ArrayList<com.evrinex.search.common.index.Attribute> formatted = new ArrayList<com.evrinex.search.common.index.Attribute>();
		sift.invoke(null, new com.evrinex.search.common.index.Part(), formatted, category, Collections.singletonList(attribute), null);
		assertEquals(1, formatted.size());
		assertEquals("2.5", formatted.get(0).normalizedValue);
		assertNull(formatted.get(0).bin);
	}

	/** A family part with primitive attributes only gets the attributes of its item as well. */
	@Test
	public void primitiveOnlyPartKeepsItemAttributes() throws Exception {
		com.evrinex.search.common.index.Attribute material = new com.evrinex.search.common.index.Attribute();
		material.name = "material";
		com.evrinex.search.common.index.Part item = new com.evrinex.search.common.index.Part();
		item.attributes = new com.evrinex.search.common.index.Attribute[] { material };
		PrimitiveAttribute length = new PrimitiveAttribute();
		length.setName("length");
		length.setStringValue("30");
		Method sift = AttributeFormatter.class.getDeclaredMethod("siftThroughPartAttributes", TaxonomyCategory.class, Collection.class,
				Collection.class, com.evrinex.search.common.index.Part.class);
		sift.setAccessible(true);
		com.evrinex.search.common.index.Part part = (com.evrinex.search.common.index.Part) sift.invoke(null, new TaxonomyCategory("w5.1"), null,
				Collections.singletonList(length), item);
		assertEquals(2, part.attributes.length);
	}

	/** A search that meets the reload of a newer index still reads the index it started on. */
	@Test
	public void searchOutlastsReloadOfNewerIndex() throws Exception {
		assertEquals("Indexed 4 entries", console(indexerPort, "IndexOld").replaceAll(" in .*", ""));
		final File version = new File("/tmp/evrinex-index/index.version");
		Hits hits = LuceneSearchEngine.getInstance().searchNew(new MatchAllDocsQuery() {
			@Override
			public org.apache.lucene.search.Query rewrite(IndexReader reader) throws IOException {
				version.setLastModified(version.lastModified() + 1000);
				LuceneSearchEngine.getInstance(true);
				assertNotNull(reader.document(0));
				return super.rewrite(reader);
			}
		});
		assertEquals(4, hits.length());
	}

	/** The StartIndexer queue message indexes a folder into the given output folder, which the engine then serves. */
	@Test
	public void startIndexerQueueBuildsIndex() throws Exception {
		Path input = Paths.get("/tmp/evrinex-data/queue-test");
		deleteTree(input);
		Files.createDirectories(input.resolve("acme/feed2/washer1"));
		Files.write(input.resolve("acme/feed2/washer1/partatom.xml"), read("conf/search/partatoms/processed/acme/feed1/bolt1/partatom.xml")
				.replace("bolt-1", "washer-1").replace("Hex bolt M8", "Flat washer M8").getBytes("UTF-8"));
		final String output = "/tmp/evrinex-index/queue-" + System.nanoTime() + "/";
		new Message("StartIndexer", "INPUT_DIRECTORY=" + input + ";OUTPUT_DIRECTORY=" + output).send();
		waitFor(() -> output.equals(read("/tmp/evrinex-index/index.version")));
		waitFor(() -> text(SearchEngineClient.getSearchResults(false, query("washer"))).contains("Flat washer M8"));
	}

	/** The plural that indexing and query stemming put in place of a word is one the lexicon holds for that word. */
	@Test
	public void lexiconPluralIsAStoredWord() {
		for (String word : new String[] { "tray", "trays", "battery", "batteries", "cable", "cables" }) {
			Lexicon.addWord(word);
		}
		assertEquals("trays", Lexicon.getPlural("tray"));
		assertEquals("batteries", Lexicon.getPlural("battery"));
		assertNull(Lexicon.getPlural("cab"));
	}

	/** Below a node whose children are all inner nodes, the lexicon finds the word with automatic ids too. */
	@Test
	public void lexiconMostProbableBelowInnerNodes() throws Exception {
		Lexicon.init();
		Class<?> span = Class.forName("com.evrinex.search.lexicon.TextSpan");
		Constructor<?> node = span.getDeclaredConstructor(String.class, int.class, int.class, int.class);
		node.setAccessible(true);
		Object root = node.newInstance("zz", 1, 1, 0);
		Method add = Lexicon.class.getDeclaredMethod("add", String.class, span, int.class, int.class, int.class);
		add.setAccessible(true);
		add.invoke(null, "zzabc", root, 1, 1, 0);
		add.invoke(null, "zzabd", root, 1, 1, 0);
		Method mostProbable = span.getDeclaredMethod("getMostProbable", String[].class, boolean.class);
		mostProbable.setAccessible(true);
		String[] word = { "" };
		assertNotNull(mostProbable.invoke(root, word, false));
		assertEquals("abc", word[0]);
	}

	/**
	 * Waits until the engine has loaded the index that index.version names, after the indexer finished it. The
	 * indexer names a new index before it writes its histogram and lexicon, and the engine's reload timer may
	 * load it in between; the version file's time, set anew, makes the engine load the finished index, and its
	 * statistics then show that time.
	 */
	public static void awaitServedIndex() throws Exception {
		File version = new File("/tmp/evrinex-index/index.version");
		version.setLastModified(System.currentTimeMillis());
		final String loaded = "<indexLastUpdateTime>" + version.lastModified() + "</indexLastUpdateTime>";
		waitFor(() -> text(SearchEngineClient.getIndexStatistics(false)).contains(loaded));
	}

	private static String query(String keywords) throws Exception {
		SearchQuery query = new SearchQuery();
		query.setKeywordQuery(keywords);
		return query.toURL();
	}

	private static String command(String name, String params) throws Exception {
		return text(NETConnection.getResponseBytes(SearchEngineFinder.findServerName(false, ""), name, params));
	}

	private static String text(byte[] b) throws Exception {
		return b == null ? "" : new String(b, "UTF-8");
	}

	private static String read(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 60; i++) {
			try {
				if (condition.call()) {
					return;
				}
			}
			catch (Exception e) {
				// not there yet
			}
			Thread.sleep(1000);
		}
		assertTrue("timed out", condition.call());
	}

	private static Process run(String main, String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> cmd = new ArrayList<String>();
		for (String s : new String[] { java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), "-DrootDir=conf", "-DpropertyFile=app.properties", "-Denv=local" }) {
			cmd.add(s);
		}
		for (String s : args) {
			cmd.add(s);
		}
		cmd.add(main);
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(File.createTempFile("search", ".log")).start();
	}

	private static void start(int port, String main) throws Exception {
		processes.add(run(main, "-Dport=" + port));
	}

	/** Sends one command to a console with the prompt on and returns the reply before the prompt. */
	public static String console(int port, String command) throws Exception {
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
