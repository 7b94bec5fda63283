/*
 * Runs the Extractor as a service for each test and checks the entry XML it writes. Work reaches
 * it either as an XStream-serialized EntryLinkMessage on queue generalcontent or as an Extract
 * console command. Each test then polls the extracted folder for files ending ".content.xml" and
 * checks their ids and text. Both polling loops scan the whole tree again every 300 ms for at most
 * 100 rounds, so they wait about 30 s.
 */
package com.evrinex.search.generalcontentextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.PipelineServices;
import com.evrinex.search.common.pipeline.message.EntryLinkMessage;

/**
 * An entry link put on queue generalcontent is extracted by the Extractor service into entry XML
 * under extracted.contentfiles.dir, keeping the document's text (AbstractContentProcessor.addContent).
 * The console's Extract gives each file its own result, with the file name as entry id.
 */
public class ExtractorTest {

	/**
	 * Created before each test and stopped after it, so no test sees another's running service.
	 */
	private PipelineServices services;
	/**
	 * Console port of the Extractor; only the Extract command test talks to it.
	 */
	private int port;

	@Before
	public void startService() throws Exception {
		// The tests look for results under dataDir/extracted, so this extracted.contentfiles.dir
		// setting must point there.
		services = new PipelineServices("extracted.contentfiles.dir=@data/extracted", "cached.data.dir=@data/cached");
		port = PipelineServices.freePort();
		services.start(Extractor.class.getName(), port);
	}

	@After
	public void stopService() {
		services.stop();
	}

	@Test
	public void rtfLinkBecomesEntryXmlWithItsText() throws Exception {
		// The link carries an absolute path, resolved here against the working directory.
		String file = new File("conf/pipeline/files/nut-spec.rtf").getAbsolutePath();
		EntryLinkMessage link = new EntryLinkMessage("urn:feed:sample-supplier", "urn:entry:part-002", "nut-spec.rtf", file);
		link.setReplyerName("pipeline-test-replies");
		PipelineServices.send("generalcontent", XStream.toXML(link));

		// assertNotNull below fails the test if await hands back no file within 30 s.
		File xml = PipelineServices.await(services.dataDir.resolve("extracted"), ".content.xml", 30000);
		assertNotNull(xml);
		String entry = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		// Sent by queue, the entry keeps the link's id; the Extract command test expects file
		// names as ids instead.
		assertTrue(entry, entry.contains("<id>urn:entry:part-002</id>"));
		assertTrue(entry, entry.contains("<content type=\"text\">") && entry.contains("width across flats 13 mm"));
	}

	@Test
	public void extractCommandWritesOneResultPerFile() throws Exception {
		for (String name : new String[] {"nut-spec.rtf", "bolt-spec.html"}) {
			// Each command waits up to 3 s for the console; its reply is not checked.
			PipelineServices.command(port, "Extract " + new File("conf/pipeline/files/" + name).getAbsolutePath(), 3000);
		}
		Path extracted = services.dataDir.resolve("extracted");
		// Replaced by each fresh scan, so it always holds the latest full list and not an
		// accumulation.
		List<Path> results = new ArrayList<Path>();
		for (int i = 0; i < 100 && results.size() < 2; i++) { // the console's wait may end before the second result
			Thread.sleep(300);
			// Files.walk throws NoSuchFileException on a missing start folder, and nothing may
			// have been written yet.
			if (!Files.exists(extracted)) {
				continue;
			}
			// The walk stream holds directory handles, so try-with-resources closes it each round.
			try (Stream<Path> files = Files.walk(extracted)) {
				results = files.filter(p -> p.toString().endsWith(".content.xml")).collect(Collectors.toList());
			}
		}
		assertEquals(results.toString(), 2, results.size());
		// Walk order is not fixed, so both files are joined and each id is looked for in the
		// joined text.
		String both = new String(Files.readAllBytes(results.get(0)), "UTF-8") + new String(Files.readAllBytes(results.get(1)), "UTF-8");
		assertTrue(both, both.contains("<id>nut-spec.rtf</id>") && both.contains("<id>bolt-spec.html</id>"));
	}

	@Test
	public void officeFilesWithoutOptionalPartsKeepTheirText() throws Exception {
		// a workbook of numbers has no shared strings part, neither file has core properties, and an
		// .xls written by POI has no summary information streams
		Path dir = Files.createTempDirectory("office");
		Path xls = dir.resolve("nuts.xls");
		// HSSFWorkbook writes the binary .xls format.
		try (HSSFWorkbook book = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(xls)) {
			book.createSheet("nuts").createRow(0).createCell(0).setCellValue("M8 hex nut");
			book.write(out);
		}
		// The .xlsx and .docx are bare zips holding only the single part their text lives in.
		Path xlsx = zip(dir.resolve("sizes.xlsx"), "xl/worksheets/sheet1.xml",
				"<worksheet><sheetData><row r=\"1\"><c r=\"A1\"><v>1250</v></c></row></sheetData></worksheet>");
		Path docx = zip(dir.resolve("note.docx"), "word/document.xml",
				"<w:document xmlns:w=\"urn:w\"><w:body><w:p><w:r><w:t>Torque 25 Nm</w:t></w:r></w:p></w:body></w:document>");
		send("urn:entry:part-010", xlsx);
		send("urn:entry:part-011", docx);
		send("urn:entry:part-012", xls);

		// All three sends go out before this single wait for three results.
		String all = awaitResults(3);
		assertTrue(all, all.contains("<id>urn:entry:part-010</id>") && all.contains("1250"));
		assertTrue(all, all.contains("<id>urn:entry:part-011</id>") && all.contains("Torque 25 Nm"));
		assertTrue(all, all.contains("<id>urn:entry:part-012</id>") && all.contains("M8 hex nut"));
	}

	@Test
	public void htmlPageWithStylesheetLinkKeepsItsText() throws Exception {
		Path page = Files.createTempDirectory("html").resolve("washer-spec.html");
		// The stylesheet the link names does not exist beside the page.
		Files.write(page, ("<html><head><title>Washer M8</title><link rel=\"stylesheet\" href=\"site.css\"></head>"
				+ "<body><table><tr><td>inner diameter<br>8.4 mm</td></tr></table><p>Flat washer, zinc plated.</p></body></html>")
				.getBytes("UTF-8"));
		send("urn:entry:part-013", page);

		String entry = awaitResults(1);
		// the text content keeps the cell and the paragraph after the link tag (the html content joins the cell)
		assertTrue(entry, entry.contains("inner diameter 8.4 mm\nFlat washer, zinc plated."));
	}

	@Test
	public void htmlPageKeepsTheTextOfItsDeclaredCharset() throws Exception {
		Path page = Files.createTempDirectory("html").resolve("scheibe.html");
		// In ISO-8859-1 the u-umlaut is a single byte that is not valid UTF-8 on its own, so the
		// word survives only if the declared charset is honoured.
		Files.write(page, ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">"
				+ "<title>Scheibe</title></head><body><p>Unterlegscheibe f\u00fcr M8</p></body></html>").getBytes("ISO-8859-1"));
		send("urn:entry:part-014", page);

		String entry = awaitResults(1);
		assertTrue(entry, entry.contains("Unterlegscheibe f\u00fcr M8"));
	}

	private static void send(String id, Path file) throws Exception {
		// Same feed id and replyer as the RTF test; the file's name and full path go into the
		// link.
		EntryLinkMessage link = new EntryLinkMessage("urn:feed:sample-supplier", id, file.getFileName().toString(), file.toString());
		link.setReplyerName("pipeline-test-replies");
		PipelineServices.send("generalcontent", XStream.toXML(link));
	}

	private static Path zip(Path file, String name, String xml) throws Exception {
		// Closing the stream finishes the archive before the path is returned.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(xml.getBytes("UTF-8"));
		}
		return file;
	}

	/** Waits up to 30 s for n entry XML files and returns their text. */
	private String awaitResults(int n) throws Exception {
		Path extracted = services.dataDir.resolve("extracted");
		// After 100 rounds it returns whatever was found, even fewer than n, and leaves the
		// failure to the caller's asserts.
		List<Path> results = new ArrayList<Path>();
		for (int i = 0; i < 100 && results.size() < n; i++) {
			Thread.sleep(300);
			if (Files.exists(extracted)) {
				try (Stream<Path> files = Files.walk(extracted)) {
					results = files.filter(p -> p.toString().endsWith(".content.xml")).collect(Collectors.toList());
				}
			}
		}
		Thread.sleep(300); // the last one may still be written
		StringBuilder text = new StringBuilder();
		for (Path p : results) {
			// Read as UTF-8, the encoding the tests' expected strings are compared in.
			text.append(new String(Files.readAllBytes(p), "UTF-8"));
		}
		return text.toString();
	}
}
