/*
 * Runs the whole conversion path end to end. Two child JVMs and an embedded Jetty are started once
 * for the class. A single form post then submits three jobs, and the test polls the output folders
 * until the asynchronous hosts have written their files. The static fields are shared by setup,
 * the test and teardown, and the image host must be listening before Jetty starts serving. The
 * helpers are public or package-visible so that other tests can reuse process start-up, port and
 * file polling, and the form post.
 */
package com.evrinex.cv.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.cv.client.ConversionContext;
import com.evrinex.cv.convertor.image.ImageConvertorMain;
import com.evrinex.cv.dispatcher.CVDispatcherMain;
import com.evrinex.cv.extractor.dispatchers.jobbuilder.JobBuilderFactory;
import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.model.JobsBuilderUtil;
import com.evrinex.search.PipelineServices;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A job XML posted to the conversion web app (webapps/cv in Jetty) goes through the queue
 * (ActiveMQ at localhost:61616) to CVDispatcherMain, then over TCP to ImageConvertorMain (port 2421, the image1
 * entry of conf/resource.conf), which converts with ImageMagick and stores the results in the job's output folder
 * (a local folder: the storage the code picks for non-http URLs).
 */
public class ConversionServiceJobTest {

	/**
	 * Child JVMs started in setup, kept in start order. Teardown destroys each one and waits for
	 * it to exit, so no host outlives the class.
	 */
	private static final List<Process> hosts = new ArrayList<Process>();
	private static Server jetty;
	private static int webPort;

	@BeforeClass
	public static void start() throws Exception {
		// The image host gets the fixed port 2421 because the dispatcher finds it through the
		// resource configuration, not through this test.
		hosts.add(startMain(ImageConvertorMain.class, 2421));
		// The dispatcher only needs some free port for its own console, since it takes its work
		// from the queue.
		hosts.add(startMain(CVDispatcherMain.class, PipelineServices.freePort()));
		// Only the image host is awaited here; the dispatcher's port is not probed before jobs are
		// posted.
		waitForPort(2421);
		// Jetty logs to stderr: the slf4j on the class path is older than Jetty's binding expects
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		// Port 0 lets Jetty bind any free port, which is read back from the first connector after
		// start.
		jetty = new Server(0);
		jetty.setHandler(new WebAppContext("webapps/cv", "/"));
		jetty.start();
		webPort = ((org.eclipse.jetty.server.ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		for (Process p : hosts) {
			p.destroy();
			p.waitFor();
		}
		// Jetty is null when setup failed before creating it; the processes are still stopped.
		if (jetty != null) {
			jetty.stop();
		}
	}

	@Test
	public void postedJobsAreConvertedByTheImageHost() throws Exception {
		// Each run uses a fresh temporary folder, so outputs from earlier runs cannot satisfy the
		// waits below.
		File dir = Files.createTempDirectory("cvjob").toFile();
		File png = new File(dir, "sample.png");
		// A black 320x200 image: the converted copy must keep the width 320, and the thumbnail's
		// longer side must be 64.
		ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		File thumbFolder = new File(dir, "thumbs");
		File converted = new File(dir, "converted.jpg");

		List<Jobs> all = new ArrayList<Jobs>();
		all.add(JobBuilderFactory.getInstance("png").buildJob(png.getAbsolutePath(), thumbFolder.getAbsolutePath()));
		all.add(JobsBuilderUtil.buildConvertJobs(png.getAbsolutePath(), "jpg", converted.getAbsolutePath()));
		File missing = new File(dir, "missing.png"), errors = new File(dir, "errors");
		// A job on a file that does not exist, with its error report sent to its own folder so it
		// can be awaited separately.
		all.add(JobBuilderFactory.getInstance("png").buildJob(missing.getAbsolutePath(), errors.getAbsolutePath()));
		String reply = post("http://localhost:" + webPort + "/ConversionService",
				"jobxml=" + URLEncoder.encode(new ConversionContext(all).toXML(), "UTF-8"));
		// The reply arrives before conversion finishes, so it only has to name both output paths;
		// the files themselves are awaited afterwards.
		assertTrue(reply, reply.contains("<ConversionResult") && reply.contains(thumbFolder.getAbsolutePath())
				&& reply.contains(converted.getAbsolutePath()));

		File thumb = waitForFile(thumbFolder, ".png.thumb");
		BufferedImage t = ImageIO.read(thumb);
		assertEquals(64, Math.max(t.getWidth(), t.getHeight()));
		assertTrue(new String(Files.readAllBytes(waitForFile(thumbFolder, ".png.meta").toPath()), "UTF-8")
				.contains("thumbnail-file"));
		waitForFile(thumbFolder, ".png.done");
		waitForFile(dir, "converted.jpg");
		assertEquals(320, ImageIO.read(converted).getWidth());
		// an input that can't be read gives an .err whose text is the filled template
		String err = new String(Files.readAllBytes(waitForFile(errors, ".err").toPath()), "UTF-8");
		assertTrue(err, err.contains("<errorMsg>can not read or write " + missing.getAbsolutePath() + "</errorMsg>"));
	}

	/**
	 * Launches the given main class in a new JVM with this test's class path, the local conf
	 * folder and the given -Dport. Output and errors go to one temporary log file per class. The
	 * --add-opens flags open java.lang and java.util to reflection in the child.
	 */
	public static Process startMain(Class<?> main, int port) throws IOException {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens",
				"java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), "-DrootDir=conf",
				"-DpropertyFile=app.properties", "-Denv=local", "-Dport=" + port, main.getName())
				.redirectErrorStream(true).redirectOutput(File.createTempFile(main.getSimpleName(), ".log")).start();
	}

	/**
	 * Tries a TCP connect every 100 ms. After 602 failed attempts (about a minute), the last
	 * connection error is rethrown.
	 */
	public static void waitForPort(int port) throws Exception {
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			}
			catch (IOException e) {
				if (i > 600) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Waits up to 60000 ms for a file ending in the suffix. A null from the poll becomes an
	 * assertion failure that names the folder and the suffix.
	 */
	static File waitForFile(File folder, String suffix) throws Exception {
		File found = PipelineServices.await(folder.toPath(), suffix, 60000);
		if (found == null) {
			throw new AssertionError("no *" + suffix + " in " + folder);
		}
		return found;
	}

	/**
	 * Posts a URL-encoded form body and returns the response text. For status 400 or higher the
	 * error stream is read instead, so a failing servlet's message ends up in the assertion text
	 * rather than in an exception.
	 */
	static String post(String url, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.getBytes("UTF-8"));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return org.apache.commons.io.IOUtils.toString(in, "UTF-8");
		}
	}
}
