/*
 * Runs the taxonomy command-line tools as child JVMs and checks what they leave behind. One test
 * goes from the spreadsheet export through a generated SQL script, executed here over JDBC, then
 * id renumbering and serialization, and finally loads the resulting XML into TaxonomyCache. The
 * other runs the Access validator and OWL exporter and reads the OWL files from /tmp/evrinex-owl.
 * The child JVMs share this process's working directory, so files land where the tests and cleanUp
 * look for them.
 */
package com.evrinex.seek.common.taxonomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * Spreadsheet (conf/search/taxonomies) -> SQL script -> MariaDB (database Taxonomy of
 * conf/schema.sql) -> renumbered ids -> taxonomy XML that TaxonomyCache loads; and the Access path
 * (conf/search/taxonomies/CanTax.mdb through UCanAccess) -> validation and OWL files. The tools write
 * into the working directory (CanTaxMap.sql, data/taxonomy/), as their mains do. Needs MariaDB with the
 * project's DB user (-Ddb.user/-Ddb.pass, default evrinex/evrinex).
 */
public class TaxonomyToolsTest {

	/**
	 * Passed to every child JVM through -Ddb.user and -Ddb.pass, so the tools and this JDBC
	 * connection use the same account.
	 */
	private static final String USER = System.getProperty("db.user", "evrinex");
	private static final String PASS = System.getProperty("db.pass", "evrinex");

	@After
	public void cleanUp() throws Exception {
		// Runs after each test, so the generated script and tree do not feed the next run.
		Files.deleteIfExists(Paths.get("CanTaxMap.sql"));
		deleteTree(Paths.get("data/taxonomy"));
		// File.delete removes only an empty directory, so an existing data folder with other
		// content stays.
		new File("data").delete();
	}

	@Test
	public void spreadsheetToDatabaseToTaxonomyXml() throws Exception {
		// An exit code of 0 is the only success signal, because each tool's output goes to a
		// temporary log file.
		assertEquals(0, run("com.evrinex.seek.common.taxonomy.util.TaxonomyExporter", "conf/search/taxonomies"));
		String script = new String(Files.readAllBytes(Paths.get("CanTaxMap.sql")), "UTF-8");
		assertTrue(script, script.contains("INSERT INTO Taxonomy.CategoryMapping (mappedid, categoryid, scheme) VALUES ('adsk.1.1','adsk:test.10.1','adsk:test');"));
		try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/evrinex", USER, PASS); Statement s = c.createStatement()) {
			// Drops whole comment lines ending in CRLF, then splits on a semicolon before CRLF, so
			// "-- x\r\nINSERT ...;\r\nINSERT ...;\r\n" yields two statements. A script with bare
			// LF endings would stay as one string.
			for (String sql : script.replaceAll("(?m)^--.*\r\n", "").split(";\r\n")) {
				s.execute(sql);
			}
		}

		// Must follow the inserts, since it renumbers ids already stored in the database.
		assertEquals(0, run("com.evrinex.seek.common.taxonomy.util.TaxonomyIdGenerator"));
		// Created before the serializer runs, which writes into these two folders.
		Files.createDirectories(Paths.get("data/taxonomy/canonical"));
		Files.createDirectories(Paths.get("data/taxonomy/mapped"));
		assertEquals(0, run("com.evrinex.seek.common.taxonomy.TaxonomySerializer"));

		TaxonomyCache cache = TaxonomyCache.getInstance();
		String version = TaxonomyUtil.getLatestTaxonomyVersion();
		try {
			// Loads the freshly written files under a test version label, replacing the cache's
			// shared content.
			cache.updateCache("data/taxonomy/canonical/adsk.taxonomy.xml", "data/taxonomy/mapped", "T-roundtrip");
			assertEquals("Bolts", cache.getCanonicalTaxonomy().getCategoryById("adsk.1.1").getLabel());
			// "adsk:test.10.1" was renumbered to "adsk:test.1.1"
			assertEquals("adsk.1.1", cache.getTaxonomy("adsk:test").getCanonicalCategoryById("adsk:test.1.1").getId());
		}
		finally {
			// Puts the cache back on the latest version captured before the test, even when an
			// assertion fails.
			cache.updateCache(TaxonomyUtil.getCanonicalTaxonomyFilePath(false, version), TaxonomyUtil.getMappedTaxonomyDirectoryPath(false, version), version);
		}
	}

	@Test
	public void accessDatabaseToOwl() throws Exception {
		// Clears earlier output so the assertions only see files written by this run.
		deleteTree(Paths.get("/tmp/evrinex-owl"));
		assertEquals(0, run("com.evrinex.seek.common.taxonomy.owl.exporter.TaxonomyAccessValidator", "conf/search/taxonomies/CanTax.mdb"));
		assertEquals(0, run("com.evrinex.seek.common.taxonomy.owl.exporter.OwlTaxonomyExporter"));
		String owl = new String(Files.readAllBytes(Paths.get("/tmp/evrinex-owl/MasterFormat.xml")), "UTF-8");
		assertTrue(owl, owl.contains("<tx:CanonicalCategory rdf:resource=\"urn:schemas-autodesk-com:ctx#C_Valves\"/>") && owl.contains("#MC_mf_20\""));
		assertTrue(new File("/tmp/evrinex-owl/CanonicalTaxonomy.xml").exists());
	}

	private static int run(String main, String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> cmd = new ArrayList<String>();
		// Repeats this JVM's classpath and the conf, property-file and env settings, so the tool
		// finds the same configuration.
		for (String s : new String[] { java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), "-DrootDir=conf", "-DpropertyFile=app.properties", "-Denv=local", "-Ddb.user=" + USER,
				"-Ddb.pass=" + PASS, main }) {
			cmd.add(s);
		}
		for (String s : args) {
			cmd.add(s);
		}
		// Merges stderr into stdout and writes both to a new temp file, so the child cannot block
		// on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(File.createTempFile("taxonomy", ".log")).start();
		return p.waitFor();
	}

	private static void deleteTree(Path dir) throws Exception {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse lexical order puts a/b/c.xml before a/b and a/b before a, so each
				// directory is already empty when it is deleted.
				files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
	}
}
