package com.evrinex.search;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Starts the pipeline services of these tests as their README commands do (a JVM on the service's main with a
 * config folder and a free -Dport). The config folder is a copy of conf/ whose main property file gets
 * overrides appended (later keys win), so each test keeps its data under its own temporary folder. The
 * folder is passed relative to the working folder, as Spring reads the bean file path as a relative one.
 * Relies on the ActiveMQ broker at localhost:61616 (and MariaDB for the metrics test).
 */
public class PipelineServices {

	public final Path rootDir;
	public final Path dataDir;
	private final List<Process> processes = new ArrayList<Process>();
	/** Extra JVM options of the services started next (e.g. -Djava.library.path). */
	public final List<String> jvmOptions = new ArrayList<String>();
	/** Runs the services in the temporary folder instead of the working folder (files they write by relative names stay there). */
	public boolean inTempFolder;

	public PipelineServices(String... overrides) throws IOException {
		Path base = Files.createTempDirectory("pipeline-test");
		rootDir = base.resolve("conf");
		dataDir = base.resolve("data");
		try (Stream<Path> files = Files.walk(new File("conf").toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = rootDir.resolve(new File("conf").toPath().relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		try (FileWriter w = new FileWriter(rootDir.resolve("app.properties").toFile(), true)) {
			w.write("\n# test overrides\ncom.evrinex.data.dir=" + dataDir + "\n");
			for (String o : overrides) {
				w.write(o.replace("@data", dataDir.toString()) + "\n");
			}
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts mainClass on the given console port and waits until the console answers. */
	public void start(String mainClass, int port, String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		File workDir = inTempFolder ? rootDir.getParent().toFile() : new File("").getAbsoluteFile();
		List<String> cmd = new ArrayList<String>(Arrays.asList(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"-DrootDir=" + workDir.toPath().relativize(rootDir), "-DpropertyFile=app.properties", "-Denv=local", "-Dport=" + port));
		cmd.addAll(jvmOptions);
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		String name = mainClass.substring(mainClass.lastIndexOf('.') + 1);
		Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true)
				.redirectOutput(rootDir.getParent().resolve(name + "-" + port + ".log").toFile()).start();
		processes.add(p);
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (i > 600 || !p.isAlive()) {
					throw new IOException(name + " did not start, see " + rootDir.getParent(), e);
				}
				Thread.sleep(100);
			}
		}
		Thread.sleep(1500); // queue listeners register after the console opens
	}

	/** Sends one console command (prompt off) and returns what came back within the wait. */
	public static String command(int port, String command, long waitMillis) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			readUntil(in, ">");
			out.write("Prompt-off\r\n".getBytes());
			readUntil(in, "<eor/>" + System.getProperty("line.separator"));
			out.write((command + "\r\n").getBytes());
			s.setSoTimeout((int) waitMillis);
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try {
				for (int b; (b = in.read()) >= 0; ) {
					reply.write(b);
				}
			} catch (java.net.SocketTimeoutException done) {
				// prompt off: replies carry no end marker
			}
			return reply.toString("UTF-8");
		}
	}

	private static void readUntil(InputStream in, String end) throws IOException {
		StringBuilder text = new StringBuilder();
		while (text.indexOf(end) < 0) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("closed after: " + text);
			}
			text.append((char) b);
		}
	}

	/** Puts a text message on a broker queue, as framework/queue/Message.send does. */
	public static void send(String queue, String text) throws Exception {
		Connection c = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
		try {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer p = s.createProducer(s.createQueue(queue));
			p.send(s.createTextMessage(text));
		} finally {
			c.close();
		}
	}

	/** Waits until a file under dir whose path ends with suffix exists; returns it or null. */
	public static File await(Path dir, String suffix, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (Files.exists(dir)) {
				try (Stream<Path> s = Files.walk(dir)) {
					Path found = s.filter(p -> p.toString().endsWith(suffix)).findFirst().orElse(null);
					if (found != null) {
						// the service may still be writing it
						for (long size = -1; (size != Files.size(found) || size == 0) && System.currentTimeMillis() < end; ) {
							size = Files.size(found);
							Thread.sleep(300);
						}
						return found.toFile();
					}
				}
			}
			Thread.sleep(200);
		}
		return null;
	}

	public void stop() {
		for (Process p : processes) {
			p.destroy();
			try {
				p.waitFor();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
