package com.evrinex.search.revitcontentextractor;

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
 * A Revit family link put on queue revit goes through the Revit extractor service: Revit2DWF.exe
 * (stand-in in stubs/cad) exports a 3D and a 2D view, which become hosted DWF child links; the 3D view gives
 * the thumbnail (DWF printer stand-in + ImageMagick); the entry XML lands in extracted.contentfiles.dir.
 */
public class RevitExtractorTest {

	private PipelineServices services;

	@Before
	public void startService() throws Exception {
		services = new PipelineServices("extracted.contentfiles.dir=@data/extracted", "cached.data.dir=@data/cached");
		services.jvmOptions.add("-Dbasedir=" + new File("").getAbsolutePath());
		services.start(Extractor.class.getName(), PipelineServices.freePort());
	}

	@After
	public void stopService() {
		services.stop();
	}

	@Test
	public void familyLinkBecomesEntryWithViewLinksAndThumbnail() throws Exception {
		String file = new File("conf/pipeline/files/washer.rfa").getAbsolutePath();
		EntryLinkMessage link = new EntryLinkMessage("urn:feed:sample-supplier", "urn:entry:part-005", "washer.rfa", file,
				"design", "<link xmlns=\"http://www.w3.org/2005/Atom\" href=\"" + file + "\" rel=\"design\"/>");
		link.setReplyerName("pipeline-test-replies");
		PipelineServices.send("revit", XStream.toXML(link));

		File xml = PipelineServices.await(services.dataDir.resolve("extracted"), ".content.xml", 40000);
		assertNotNull(xml);
		String entry = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		assertTrue(entry, entry.contains("<id>urn:entry:part-005</id>") && entry.contains("type=\"application/rfa\""));
		assertTrue(entry, entry.contains("<link rel=\"design-3d\"") && entry.contains("-3DView.dwf\""));
		assertTrue(entry, entry.contains("<link rel=\"design-2d\"") && entry.contains("-Level1.dwf\""));
		assertTrue(entry, entry.contains("<A:thumbnail-file src=\"{hosted}/thumbnails/") && entry.contains("-3DView.thumb.bmp\""));
		assertNotNull(PipelineServices.await(services.dataDir.resolve("hosted/extracted"), "-Level1.dwf", 20000));
		assertNotNull(PipelineServices.await(services.dataDir.resolve("hosted/thumbnails"), "-3DView.thumb.bmp", 20000));
	}
}
