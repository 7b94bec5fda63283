package com.evrinex.search.generalcontentextractor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.PipelineServices;
import com.evrinex.search.common.pipeline.message.EntryLinkMessage;

/**
 * Job D6: an entry link put on queue generalcontent is extracted by the Extractor service into entry XML
 * under extracted.contentfiles.dir, keeping the document's text (AbstractContentProcessor.addContent).
 */
public class ExtractorTest {

	private PipelineServices services;

	@Before
	public void startService() throws Exception {
		services = new PipelineServices("extracted.contentfiles.dir=@data/extracted", "cached.data.dir=@data/cached");
		services.start(Extractor.class.getName(), PipelineServices.freePort());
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
}
