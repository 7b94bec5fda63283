package com.evrinex.framework.build.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * ScriptGeneratorMain, run in a folder holding conf/build's sample
 * properties.ec2-local, component-ec2-local.properties and ec2-instances-ec2-local.xml, writes
 * server-, host- and push-ec2-local files there (it works in its current directory, so it runs as a
 * child process).
 */
public class ScriptGeneratorMainTest {

	@Test
	public void generatesPushScriptsFromSampleFiles() throws Exception {
		Path dir = Files.createTempDirectory("push");
		for (String f : new String[] { "properties.ec2-local", "component-ec2-local.properties", "ec2-instances-ec2-local.xml" })
			Files.copy(Paths.get("conf/build", f), dir.resolve(f));
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-DrootDir=" + new File("conf").getAbsolutePath(), "-DpropertyFile=app.properties", "-Denv=local",
				"-cp", System.getProperty("java.class.path"), ScriptGeneratorMain.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());

		String server = new String(Files.readAllBytes(dir.resolve("server-ec2-local.properties")));
		assertTrue(server, server.contains("ec2.instances = i-00001001 i-00001002 i-00001003"));
		assertTrue(server, server.contains("server3 = i-00001003.localhost"));
		String hosts = new String(Files.readAllBytes(dir.resolve("host-ec2-local.properties")));
		assertTrue(hosts, hosts.contains("searchengine1.ec2-local = i-00001001.localhost"));
		assertTrue(hosts, hosts.contains("processor1.ec2-local = i-00001002.localhost"));
		String push = new String(Files.readAllBytes(dir.resolve("push-ec2-local.xml")));
		assertTrue(push, push.contains("<import file=\"push-amazon.xml\"/>"));
		// server3 runs windows: pushed with the windows target, without the unix service commands
		assertTrue(push, push.replaceAll("\\s", "").contains(
				"<antcalltarget=\"push-app-to-ec2-windows\"><paramname=\"deploy.server.name\"value=\"${server3}\"/></antcall>"));
		assertTrue(push, push.contains("<target name=\"deploy-cv\">"));
	}
}
