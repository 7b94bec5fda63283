/*
 * Calls each command handler's execute in this JVM with one argument, the URL-encoded job XML, and
 * a DataOutputStream over a byte buffer. run then decodes the reply as a four-byte length followed
 * by that many UTF-8 bytes. Each test writes its inputs into its own temporary folder: a small PNG
 * converted to GIF, the same with an accented name, and a ZIP with one PNG entry in a subfolder.
 * Each then checks the reply and the files the handler wrote.
 */
package com.evrinex.cv.convertor.image;

import static org.junit.Assert.assertTrue;

import com.evrinex.cv.extractor.dispatchers.jobbuilder.JobBuilderFactory;
import com.evrinex.cv.model.JobsBuilderUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Rules of the image host's commands (run in process, as NetServer calls them).
 */
public class ImageHostRulesTest {

	/** A job without metadata (Convert) still gets its length-prefixed job result. */
	@Test
	public void jobWithoutMetadataIsAnswered() throws Exception {
		File dir = Files.createTempDirectory("cvrule").toFile();
		File png = new File(dir, "in.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		File out = new File(dir, "out.gif");
		// Only the first of the built Convert jobs is run, with gif as target format and out as
		// output path.
		String xml = JobsBuilderUtil.buildConvertJobs(png.getAbsolutePath(), "gif", out.getAbsolutePath()).getJob(0).toXML();
		String reply = run(new ImageConvertCmdHandler(), xml);
		assertTrue(reply, reply.startsWith("<jobresult") && reply.contains(out.getAbsolutePath()));
		// The reply must name the output, and the GIF must actually be written.
		assertTrue(out.length() > 0);
	}

	/** A job result naming a file with an accented letter reaches the caller as UTF-8 with its byte count. */
	@Test
	public void jobResultKeepsAnAccentedFileName() throws Exception {
		File dir = Files.createTempDirectory("cvrule").toFile();
		File png = new File(dir, "caf\u00e9.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		File out = new File(dir, "caf\u00e9.gif");
		String xml = JobsBuilderUtil.buildConvertJobs(png.getAbsolutePath(), "gif", out.getAbsolutePath()).getJob(0).toXML();
		String reply = run(new ImageConvertCmdHandler(), xml);
		// é takes two bytes in UTF-8, so a reply that reaches its closing tag shows the length
		// prefix counts bytes, not characters.
		assertTrue(reply, reply.contains(out.getAbsolutePath()) && reply.endsWith("</jobresult>"));
	}

	/** ZIP2PNG stores the extracted files where its .meta links point. */
	@Test
	public void zipEntriesAreStoredWhereTheMetaListsThem() throws Exception {
		File dir = Files.createTempDirectory("cvzip").toFile();
		File zip = new File(dir, "pics.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("imgs/a.png"));
			// ImageIO.write leaves the stream open, so the entry can still be closed and the
			// archive finished by try-with-resources.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", z);
			z.closeEntry();
		}
		File folder = new File(dir, "out");
		String xml = JobBuilderFactory.getInstance("zip").buildJob(zip.getAbsolutePath(), folder.getAbsolutePath()).getJob(0).toXML();
		String reply = run(new ZIPConversionCmdHandler(), xml);
		assertTrue(reply, reply.startsWith("<jobresult"));
		// The entry's inner path imgs/a.png is kept below the output folder.
		File extracted = new File(folder, "imgs/a.png");
		assertTrue(extracted.length() > 0);
		File[] metas = folder.listFiles((d, n) -> n.endsWith(".meta"));
		// The first .meta found must contain the extracted file's absolute path.
		assertTrue(new String(Files.readAllBytes(metas[0].toPath()), "UTF-8").contains(extracted.getAbsolutePath()));
	}

	private static String run(com.evrinex.cv.convertor.AbstractCmdHandler handler, String jobXml) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		handler.execute(new String[] { URLEncoder.encode(jobXml, "UTF-8") }, new DataOutputStream(bytes));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// readInt reads the four-byte big-endian length; bytes after that reply are ignored.
		byte[] reply = new byte[in.readInt()];
		in.readFully(reply);
		return new String(reply, "UTF-8");
	}
}
