package com.evrinex.search.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import com.evrinex.search.PipelineServices;
import com.evrinex.search.processor.idrop.IDrop;
import com.evrinex.search.processor.idrop.IDropUtil;

/**
 * BatchProcess on the ProcessorMain console with the shipped local storage and forceupload=true: the files are
 * downloaded, thumbnailed by ImageMagick (Batch.command, 120x120) and uploaded under their own paths, which must
 * leave the source image intact and the thumbnail in place. Needs /usr/bin/convert and the broker on localhost:61616.
 * The auto-process timer takes a taxonomy dropped in the taxonomy folder's drop/, maps the entries with it into
 * a new version folder and makes it the current taxonomy.
 */
public class BatchProcessTest {

	private PipelineServices services;

	@After
	public void stopServices() {
		if (services != null)
			services.stop();
	}

	@Test
	public void batchProcessKeepsSourceAndWritesThumbnail() throws Exception {
		services = new PipelineServices();
		Path dir = services.dataDir.resolve("batch");
		Files.createDirectories(dir);
		File jpg = dir.resolve("bolt.jpg").toFile();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		byte[] source = Files.readAllBytes(jpg.toPath());
		int port = PipelineServices.freePort();
		services.start("com.evrinex.search.processor.ProcessorMain", port);

		String reply = PipelineServices.command(port, "BatchProcess " + dir, 3000);
		assertFalse(reply, reply.contains("Command Failed"));
		File png = PipelineServices.await(dir, "bolt.png", 20000);
		assertNotNull("no thumbnail in " + dir, png);
		assertArrayEquals("source image changed", source, Files.readAllBytes(jpg.toPath()));
		BufferedImage thumb = ImageIO.read(png);
		assertNotNull("thumbnail is no image (" + png.length() + " bytes)", thumb);
		assertEquals(120, thumb.getWidth());
		assertEquals(90, thumb.getHeight());
	}

	/** With ImageMagick's debug output on (more than a pipe holds), GenerateThumbnail still does every image. */
	@Test
	public void generateThumbnailWithImageMagickDebugOutput() throws Exception {
		services = new PipelineServices("com.evrinex.imagemagick.resize.command=/usr/bin/convert -debug All <1> -thumbnail %wx%h <2>");
		Path dir = services.dataDir.resolve("thumbs");
		Files.createDirectories(dir);
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("a.jpg").toFile());
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("b.jpg").toFile());
		int port = PipelineServices.freePort();
		services.start("com.evrinex.search.processor.ProcessorMain", port);

		PipelineServices.command(port, "GenerateThumbnail " + dir + " jpg png 120 120", 3000);
		assertNotNull("no thumbnail of a.jpg", PipelineServices.await(dir, "a.png", 20000));
		assertNotNull("no thumbnail of b.jpg", PipelineServices.await(dir, "b.png", 20000));
	}

	/** An image whose file name has a space gets its thumbnail under the same name. */
	@Test
	public void generateThumbnailOfANameWithASpace() throws Exception {
		services = new PipelineServices();
		Path dir = services.dataDir.resolve("thumbs");
		Files.createDirectories(dir);
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("wall bracket.jpg").toFile());
		int port = PipelineServices.freePort();
		services.start("com.evrinex.search.processor.ProcessorMain", port);

		PipelineServices.command(port, "GenerateThumbnail " + dir + " jpg png 120 120", 3000);
		assertNotNull("no thumbnail of 'wall bracket.jpg'", PipelineServices.await(dir, "wall bracket.png", 20000));
	}

	/** An i-drop that unmarshall rejects (a proxy without its source) fails fromXML. */
	@Test(expected = IOException.class)
	public void rejectedIDropXmlFailsFromXML() throws Exception {
		IDropUtil.fromXML(new IDrop(), "<package><proxy/></package>");
	}

	@Test
	public void autoProcessorMapsEntriesWithDroppedTaxonomy() throws Exception {
		services = new PipelineServices("processed.entry.dir=@data/processed");
		services.inTempFolder = true; // com.evrinex.taxonomy.dir (conf/search/taxonomy) is then the copy's
		Path entries = services.dataDir.resolve("product/entry");
		Files.createDirectories(entries.resolve("T-2024-01-01-00-00"));
		Files.copy(new File("conf/pipeline/partatom/sample-feed.xml").toPath(), entries.resolve("T-2024-01-01-00-00/feed.xml"));
		Path taxonomies = services.rootDir.resolve("search/taxonomy");
		Path drop = taxonomies.resolve("drop");
		Files.createDirectories(drop.resolve("mapped"));
		Files.createDirectories(drop.resolve("canonical"));
		Files.copy(taxonomies.resolve("T-2024-01-01-00-00/canonical/adsk.taxonomy.xml"), drop.resolve("canonical/adsk.taxonomy.xml"));
		String mapped = new String(Files.readAllBytes(taxonomies.resolve("T-2024-01-01-00-00/mapped/shop.taxonomy.xml")), "UTF-8");
		Files.write(drop.resolve("mapped/shop.taxonomy.xml"), mapped.replace("'shop.10' mappedid='adsk.1'", "'shop.10' mappedid='adsk.1.2'").getBytes("UTF-8"));
		services.start("com.evrinex.search.processor.ProcessorMain", PipelineServices.freePort());

		File part = PipelineServices.await(entries, "urnentrypart002/partatom.xml", 30000);
		assertNotNull("no re-processed entry under " + entries, part);
		String xml = new String(Files.readAllBytes(part.toPath()), "UTF-8");
		String version = part.toPath().subpath(entries.getNameCount(), entries.getNameCount() + 1).toString();
		assertTrue(xml, xml.contains("<id>adsk.1.2</id>") && xml.contains("<version>" + version + "</version>"));
		for (int i = 0; i < 50 && Files.exists(drop); i++) {
			Thread.sleep(200);
		}
		assertEquals(version, new String(Files.readAllBytes(taxonomies.resolve("taxonomy.version")), "UTF-8"));
		assertTrue(Files.exists(taxonomies.resolve(version + "/mapped/shop.taxonomy.xml")));
	}
}
