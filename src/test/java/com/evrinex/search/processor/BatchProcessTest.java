package com.evrinex.search.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import com.evrinex.search.PipelineServices;

/**
 * BatchProcess on the ProcessorMain console with the shipped local storage and forceupload=true: the files are
 * downloaded, thumbnailed by ImageMagick (Batch.command, 120x120) and uploaded under their own paths, which must
 * leave the source image intact and the thumbnail in place. Needs /usr/bin/convert and the broker on localhost:61616.
 */
public class BatchProcessTest {

	private PipelineServices services;

	@After
	public void stopServices() {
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
}
