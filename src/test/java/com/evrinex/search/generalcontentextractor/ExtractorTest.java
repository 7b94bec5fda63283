package com.evrinex.search.generalcontentextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.PipelineServices;
import com.evrinex.search.common.pipeline.message.EntryLinkMessage;

/**
 * Job D6: an entry link put on queue generalcontent is extracted by the Extractor service into entry XML
 * under extracted.contentfiles.dir, keeping the document's text (AbstractContentProcessor.addContent).
 * The console's Extract gives each file its own result, with the file name as entry id.
 */
public class ExtractorTest {

	private PipelineServices services;
	private int port;

	@Before
	public void startService() throws Exception {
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
		String file = new File("conf/pipeline/files/nut-spec.rtf").getAbsolutePath();
		EntryLinkMessage link = new EntryLinkMessage("urn:feed:sample-supplier", "urn:entry:part-002", "nut-spec.rtf", file);
		link.setReplyerName("pipeline-test-replies");
		PipelineServices.send("generalcontent", XStream.toXML(link));

		File xml = PipelineServices.await(services.dataDir.resolve("extracted"), ".content.xml", 30000);
		assertNotNull(xml);
		String entry = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		assertTrue(entry, entry.contains("<id>urn:entry:part-002</id>"));
		assertTrue(entry, entry.contains("<content type=\"text\">") && entry.contains("width across flats 13 mm"));
	}

	@Test
	public void extractCommandWritesOneResultPerFile() throws Exception {
		for (String name : new String[] {"nut-spec.rtf", "bolt-spec.html"}) {
			PipelineServices.command(port, "Extract " + new File("conf/pipeline/files/" + name).getAbsolutePath(), 3000);
		}
		Path extracted = services.dataDir.resolve("extracted");
		List<Path> results = new ArrayList<Path>();
		for (int i = 0; i < 100 && results.size() < 2; i++) { // the console's wait may end before the second result
			Thread.sleep(300);
			if (!Files.exists(extracted)) {
				continue;
			}
			try (Stream<Path> files = Files.walk(extracted)) {
				results = files.filter(p -> p.toString().endsWith(".content.xml")).collect(Collectors.toList());
			}
		}
		assertEquals(results.toString(), 2, results.size());
		String both = new String(Files.readAllBytes(results.get(0)), "UTF-8") + new String(Files.readAllBytes(results.get(1)), "UTF-8");
		assertTrue(both, both.contains("<id>nut-spec.rtf</id>") && both.contains("<id>bolt-spec.html</id>"));
	}
}
