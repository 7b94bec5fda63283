/*
 * Test child for the pipe protocol: reads commands from stdin line by line and runs each as its
 * own process, waiting for it. It then prints a completion line and the EOR marker, and stops when
 * stdin closes.
 */
package com.evrinex.cv.rm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SimpleHostServer
{
	public static void main(String[] args) throws IOException,
			InterruptedException
	{
		System.out.println("Simple Test App for Pipe Connection...");
		String cmd = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				System.in));

		while ((cmd = reader.readLine()) != null)
		{
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();

			System.out.println("Execute command '" + cmd + "' over!");
			// Must be the last line printed per command, because ConversableCommandLine stops
			// reading at it.
			System.out.println(ConversableCommandLine.EOR);
		}
	}
}
