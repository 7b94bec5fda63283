package com.evrinex.framework.build.ec2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.framework.util.PropertiesManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

/**
 * The EC2 tools: CreateInstances launches one instance per server of conf/build's sample files on
 * the EC2 stand-in (stubs/ec2, started here on a free port) and writes the instances file;
 * VerifyInstances reports them alive; TerminateInstances ends them and VerifyInstances then shows no
 * public DNS name.
 */
public class InstancesLifecycleTest {

	@Test
	public void createVerifyTerminate() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		HttpServer server = ec2.Ec2QueryServer.start(port);
		// read when EC2Base loads, below
		PropertiesManager.getProperties().setProperty("com.evrinex.aws.ec2.url", "http://localhost:" + port + "/");
		File out = File.createTempFile("ec2-instances-ec2-local", ".xml");
		try {
			CreateInstances.main(new String[] { "build/properties.ec2-local", "build/component-ec2-local.properties",
					"local-keypair", out.getPath() });
			List<EC2Instance> instances = EC2Instance.xml2Ec2Instances(new FileReader(out));
			assertEquals(3, instances.size());
			assertEquals("m1.large", instances.get(1).getType());
			assertEquals("windows", instances.get(2).getOs());
			for (EC2Instance i : instances)
				assertEquals(i.getInstanceId() + ".localhost", i.getHostname());

			String alive = run(() -> VerifyInstances.main(new String[] { out.getPath() }));
			assertTrue(alive, alive.contains("publicDns=" + instances.get(0).getHostname()));

			String terminated = run(() -> TerminateInstances.main(new String[] { out.getPath() }));
			assertTrue(terminated, terminated.contains(instances.get(2).getInstanceId() + ":" + instances.get(2).getHostname() + ";"));

			String gone = run(() -> VerifyInstances.main(new String[] { out.getPath(), "erroronalive" }));
			assertEquals(3, gone.split("publicDns=\\]", -1).length - 1);
		}
		finally {
			server.stop(0);
			out.delete();
		}
	}

	interface Main {
		void run() throws Exception;
	}

	private static String run(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}
}
