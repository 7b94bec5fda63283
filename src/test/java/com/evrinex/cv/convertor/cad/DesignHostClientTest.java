/*
 * Starts the CAD and Revit host mains as child processes on ports 2422 and 2423 through
 * ConversionServiceJobTest's helpers. It initialises the framework and resource manager in this
 * JVM while they boot, then waits for both ports. The first test builds a job for each file with
 * the job builder for its extension and sends it through HostClientUtil as URL-encoded XML. It
 * then checks the returned id and the files each host wrote into its output folder. The second
 * test runs ConversableCommandLine against a bash script written on the fly, without the hosts.
 * The hosts list ties start to stop, which destroys and awaits each process.
 */
package com.evrinex.cv.convertor.cad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.cv.convertor.HostClientUtil;
import com.evrinex.cv.convertor.revit.RevitConvertorMain;
import com.evrinex.cv.extractor.dispatchers.jobbuilder.JobBuilderFactory;
import com.evrinex.cv.model.JobResult;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.rm.ConversableCommandLine;
import com.evrinex.cv.site.ConversionServiceJobTest;
import com.evrinex.framework.Initializer;
import com.evrinex.framework.rm.ResourceManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DWG and Revit files sent to CADConverterMain (port 2422) and RevitConvertorMain (port 2423)
 * the way CVDispatcherMain sends them (HostClientUtil over the NET resources cad1/revit1 of conf/resource.conf).
 * The host clients drive the engine stand-ins (stubs/cv-engines, PIPE resources) and the DWF printer stand-in,
 * then convert the sheet picture with ImageMagick and store DWFs, PNG, thumbnails, .meta and .done.
 */
public class DesignHostClientTest {

	private static final List<Process> hosts = new ArrayList<Process>();

	@BeforeClass
	public static void start() throws Exception {
		hosts.add(ConversionServiceJobTest.startMain(CADConverterMain.class, 2422));
		hosts.add(ConversionServiceJobTest.startMain(RevitConvertorMain.class, 2423));
		// Done in this JVM, where HostClientUtil runs, before the port waits, so it overlaps the
		// hosts' start-up.
		Initializer.init();
		ResourceManager.initializeResources();
		ConversionServiceJobTest.waitForPort(2422);
		ConversionServiceJobTest.waitForPort(2423);
	}

	@AfterClass
	public static void stop() throws Exception {
		for (Process p : hosts) {
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	public void dwgAndRevitFilesGiveDesignLinksAndPictures() throws Exception {
		File dir = Files.createTempDirectory("cvdesign").toFile();
		File dwg = new File(dir, "plan.dwg");
		Files.write(dwg.toPath(), "placeholder drawing".getBytes());
		File rfa = new File(dir, "chair.rfa");
		Files.write(rfa.toPath(), "placeholder family".getBytes());

		File dwgOut = new File(dir, "dwg-out");
		// Only the first job built for the file is sent.
		convert("cad", "dwg2png", JobBuilderFactory.getInstance("dwg").buildJob(dwg.getAbsolutePath(), dwgOut.getAbsolutePath()).getJob(0));
		String meta = read(find(dwgOut, "plan.dwg.meta"));
		assertTrue(meta, meta.contains("plan.dwg.dwf") && meta.contains("thumbnail-file"));
		// The stored picture must be 256 pixels wide; find fails if no name ends with the suffix,
		// so a bare find call asserts that the file exists.
		assertEquals(256, ImageIO.read(find(dwgOut, "plan.dwg.png")).getWidth());
		find(dwgOut, "plan.dwg.done");

		File rfaOut = new File(dir, "rfa-out");
		convert("revit", "revit2png", JobBuilderFactory.getInstance("rfa").buildJob(rfa.getAbsolutePath(), rfaOut.getAbsolutePath()).getJob(0));
		meta = read(find(rfaOut, "chair.rfa.meta"));
		assertTrue(meta, meta.contains("rel=\"design-3d\"") && meta.contains("rel=\"design-2d\"") && meta.contains("3D View"));
		// ImageIO.read returns null when no reader recognises the data, so instanceof checks that
		// the thumbnail is a readable image.
		assertTrue(ImageIO.read(find(rfaOut, "chair.rfa.png.thumb")) instanceof BufferedImage);
	}

	/** An engine that logs much on stderr still answers, and gets an accented file name as sent. */
	@Test(timeout = 60000)
	public void engineLoggingOnStderrAnswers() throws Exception {
		File engine = new File(Files.createTempDirectory("cvpipe").toFile(), "engine");
		// For each line read, the script writes 300000 bytes of 'x' to stderr, then answers 'got'
		// plus the line with a trailing carriage return removed, then EOR; the timeout turns a
		// blocked exchange into a failure rather than a hang.
		Files.write(engine.toPath(), ("#!/bin/bash\nwhile IFS= read -r line; do head -c 300000 /dev/zero | tr '\\0' x >&2; "
				+ "echo \"got ${line%$'\\r'}\"; echo EOR; done\n").getBytes());
		engine.setExecutable(true);
		ConversableCommandLine line = new ConversableCommandLine(engine.getAbsolutePath());
		try {
			// The accented name must come back unchanged in the reply.
			assertEquals("got caf\u00e9.dwg\r\n", line.exec("caf\u00e9.dwg"));
		} finally {
			line.close();
		}
	}

	/**
	 * The job XML is URL-encoded as UTF-8 before sending, and the result must carry the job's own
	 * id.
	 */
	private static void convert(String engine, String command, Job job) throws Exception {
		JobResult result = HostClientUtil.getConversionResult(engine, command, URLEncoder.encode(job.toXML(), "UTF-8"));
		assertEquals(job.getID(), result.getID());
	}

	/**
	 * Returns the first listed file whose name ends with suffix; listFiles gives null for a
	 * missing folder, which also ends in the AssertionError naming suffix and folder.
	 */
	private static File find(File folder, String suffix) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(suffix)) {
					return f;
				}
			}
		}
		throw new AssertionError("no *" + suffix + " in " + folder);
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
