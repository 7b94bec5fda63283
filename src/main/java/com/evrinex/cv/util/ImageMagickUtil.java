/*
 * Wraps the ImageMagick command-line tools: convertImage and resizeImage each start a child
 * process with an argument array and an environment chosen when the class loads, and report the
 * outcome as a boolean. Static initialization first calls Initializer.init, then reads the resize
 * command, convert command and environment from properties. It uses the keys with a .linux suffix
 * unless the OS name contains windows. Each public method makes up to three runs and returns true
 * on the first exit code 0. It returns false after three failures, or at once on any exception,
 * which ends the retries.
 */
package com.evrinex.cv.util;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.util.PropertiesManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class ImageMagickUtil
{

	private static Logger LOGGER = Logger.getLogger(ImageMagickUtil.class);

	/**
	 * Static initializers run in textual order, so Initializer.init runs before the later block
	 * reads the properties.
	 */
	static
	{
		Initializer.init();
	}

	private static final Logger logger = Logger.getLogger(ImageMagickUtil.class);

	// This is just the name of the imagemagick command that performs image
	// resize.
	private static String ResizeCommand;

	// This is just the name of the imagemagick command that performs image
	// convert.
	private static String ConvertCommand;

	// Environment passed to the imagemagick processes, read from the
	// "|"-separated properties.
	private static String[] CommandEnv;

	static
	{
		String os = System.getProperty("os.name").toLowerCase();
		LOGGER.info("Imagemagick work in os - '" + os + "'.");
		// The test is on the lower-cased os.name, so any name containing windows takes this
		// branch, and every other system uses the .linux keys.
		if (os.indexOf("windows") != -1)
		{
			ResizeCommand = PropertiesManager.getProperties().getProperty(
					"com.evrinex.cv.imagemagick.resize.command");
			ConvertCommand = PropertiesManager.getProperties().getProperty(
					"com.evrinex.cv.imagemagick.convert.command");
			CommandEnv = extractEnv(PropertiesManager.getProperties().getProperty(
					"com.evrinex.cv.imagemagick.resize.env"));
		}
		else
		{
			ResizeCommand = PropertiesManager.getProperties().getProperty(
					"com.evrinex.cv.imagemagick.resize.command.linux");
			ConvertCommand = PropertiesManager.getProperties().getProperty(
					"com.evrinex.cv.imagemagick.convert.command.linux");
			CommandEnv = extractEnv(PropertiesManager.getProperties().getProperty(
					"com.evrinex.cv.imagemagick.resize.env.linux"));
		}
	}

	/**
	 * StringTokenizer skips empty tokens, so a||b gives two entries. A missing property returns
	 * null, and exec with a null envp lets the child inherit the parent's environment.
	 */
	private static String[] extractEnv(String envTokens)
	{
		if (envTokens == null)
			return null;

		StringTokenizer token = new StringTokenizer(envTokens, "|");
		String[] result = new String[token.countTokens()];

		int ii = 0;
		for (; token.hasMoreTokens();)
		{
			result[ii++] = token.nextToken();
		}

		return result;
	}

	// Converts the input image to the output file's format, trying up to 3
	// times.
	public static boolean convertImage(String inputFileName, String outputFileName)
	{
		boolean convertSuccessful = false;

		try
		{

			String[] commands = { ConvertCommand, inputFileName, outputFileName };

			// i takes the values 0, 1 and 2, so the logged attempt numbers start at 0.
			for (int i = 0; i < 3; i++)
			{

				LOGGER.info("Imagemagick trying " + i + " times, use cmd - " + commandString(commands));

				Process procCmd = Runtime.getRuntime().exec(commands, CommandEnv);

				// Stderr is collected before waitFor. Only exitVal decides success; the text is
				// logged on failure.
				String error = CVUtil.getProcessErrorString(procCmd);

				int exitVal = procCmd.waitFor();
				if (exitVal == 0)
				{
					convertSuccessful = true;

					logger.info("ImageMagick END convert Image: " + inputFileName);
					return convertSuccessful;
				}
				else
				{
					reportProcError(procCmd, inputFileName + "-->" + outputFileName, ConvertCommand);
					LOGGER.error(error);

					convertSuccessful = false;
				}
			}
		}
		catch (Exception e)
		{
			// An exception from exec, reading or waitFor leaves the loop, so no further attempts
			// are made.
			logger.error("ImageMagick convert threw unexpected Exception for input file " + inputFileName
					+ " and output file " + outputFileName);
			convertSuccessful = false;
		}

		return convertSuccessful;
	}

	// Downsizes the image to at most width x height (smaller images are left
	// as they are), applies a contrast stretch and then crops the result to
	// exactly width x height from the center. Tries up to 3 times.
	public static boolean resizeImage(String inputFileName, String outputFileName, int width, int height)
	{
		boolean resizeSuccessful = false;

		logger.info("ImageMagick START Resize Image: " + inputFileName);

		try
		{

			// Built once and reused unchanged by every attempt.
			String[] commands = buildResizeCommand(inputFileName, outputFileName, width, height);

			for (int i = 0; i < 3; i++)
			{

				LOGGER.info("Imagemagick trying " + i + " times, use cmd - " + commandString(commands));

				Process procCmd = Runtime.getRuntime().exec(commands, CommandEnv);

				String error = CVUtil.getProcessErrorString(procCmd);

				int exitVal = procCmd.waitFor();
				if (exitVal == 0)
				{
					resizeSuccessful = true;

					logger.info("ImageMagick END Resize Image: " + inputFileName);
					return resizeSuccessful;
				}
				else
				{
					reportProcError(procCmd, inputFileName + "-->" + outputFileName, ResizeCommand);
					LOGGER.error(error);

					resizeSuccessful = false;
				}
			}
		}
		catch (Exception e)
		{
			logger.error("ImageMagick resize threw unexpected Exception for input file " + inputFileName
					+ " and output file " + outputFileName);
			resizeSuccessful = false;
		}

		return resizeSuccessful;
	}

	/**
	 * Example: width 100 and height 80 give resize input -size 256x256 -sigmoidal-contrast 2,0%
	 * -thumbnail 100x80> -gravity center -crop 100X80+0+0! -flatten output. The -size value is
	 * fixed whatever the target size.
	 */
	private static String[] buildResizeCommand(String inputFileName, String outputFileName, int width, int height)
	{
		List<String> commands = new ArrayList<String>();

		commands.add(ResizeCommand);
		commands.add(inputFileName);
		commands.addAll(Arrays.asList("-size", "256x256", // size hint for
															// decoding
				"-sigmoidal-contrast", "2,0%", "-thumbnail")); // contrast
																// stretch
		commands.add(width + "x" + height + ">"); // downscale to at most radius
													// in the longest dimension
		commands.add("-gravity");
		commands.add("center");
		commands.add("-crop");
		commands.add(width + "X" + height + "+0+0!"); // crop to exact size from
														// the center
		commands.add("-flatten");
		commands.add(outputFileName); // write the result.

		return commands.toArray(new String[0]);
	}

	/**
	 * Makes a single read of at most 1024 bytes from each of stderr and stdout. Only the stderr
	 * bytes are logged, decoded with the platform charset, and unfilled buffer bytes appear as NUL
	 * characters.
	 */
	private static void reportProcError(Process procCmd, String entity, String cmd) throws IOException
	{
		InputStream err = procCmd.getErrorStream();
		InputStream out = procCmd.getInputStream();
		byte[] errBytes = new byte[1024];
		byte[] outBytes = new byte[1024];
		err.read(errBytes);
		out.read(outBytes);

		logger.error("ImageMagick FAILED ,cmd - " + cmd + ",entity - " + entity + " exec error stderr: "
				+ new String(errBytes));
	}

	/**
	 * Puts a space after every argument, including the last. The result is used only in log
	 * messages; exec receives the array itself.
	 */
	private static String commandString(String[] commands)
	{
		StringBuilder builder = new StringBuilder();
		for (String command : commands)
		{
			builder.append(command + " ");
		}

		return builder.toString();
	}
}
