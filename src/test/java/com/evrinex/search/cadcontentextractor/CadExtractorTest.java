package com.evrinex.search.cadcontentextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.PipelineServices;
import com.evrinex.search.common.pipeline.message.EntryLinkMessage;

/**
 * A DWG link put on queue dwg goes through the CAD extractor service: the native parser (stand-in
 * library built from stubs/jni) gives the entry, script/DWG2DWF and DWF2Thumb (stubs/cad, ImageMagick) its
 * hosted thumbnail, and the entry XML lands in extracted.contentfiles.dir. The service runs in a temporary
 * folder, as DWG2DWF writes its Windows-style paths as files of the working folder.
 */
public class CadExtractorTest {

	private PipelineServices services;

	@Before
	public void startService() throws Exception {
		services = new PipelineServices("extracted.contentfiles.dir=@data/extracted", "cached.data.dir=@data/cached",
				"dwg2dwf.ext.app=" + new File("stubs/cad/dwg2dwf").getAbsolutePath());
		Path lib = services.rootDir.getParent().resolve("jni");
		assertEquals(0, new ProcessBuilder("make", "-s", "-C", "stubs/jni", "OUT=" + lib).inheritIO().start().waitFor());
		services.jvmOptions.add("-Djava.library.path=" + lib);
		services.jvmOptions.add("-Dbasedir=" + new File("").getAbsolutePath());
		services.inTempFolder = true;
		services.start(Extractor.class.getName(), PipelineServices.freePort());
	}

	@After
	public void stopService() {
		services.stop();
	}

	@Test
	public void dwgLinkBecomesEntryWithDesignFileAndThumbnail() throws Exception {
		String file = new File("conf/pipeline/files/washer.dwg").getAbsolutePath();
		EntryLinkMessage link = new EntryLinkMessage("urn:feed:sample-supplier", "urn:entry:part-003", "washer.dwg", file);
		link.setReplyerName("pipeline-test-replies");
		PipelineServices.send("dwg", XStream.toXML(link));

		File xml = PipelineServices.await(services.dataDir.resolve("extracted"), ".content.xml", 40000);
		assertNotNull(xml);
		String entry = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		assertTrue(entry, entry.contains("<id>urn:entry:part-003</id>") && entry.contains("(DWG version AC1018)"));
		assertTrue(entry, entry.contains("<A:product-version>AC1018</A:product-version>"));
		assertTrue(entry, entry.contains("<A:thumbnail-file src=\"{hosted}/thumbnails/"));
		File thumbnail = PipelineServices.await(services.dataDir.resolve("hosted/thumbnails"), ".thumb.bmp", 20000);
		assertNotNull(thumbnail);
		assertTrue(thumbnail.length() > 0);
	}
}
