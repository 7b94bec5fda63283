/*
 * Converts the images of a directory: execute gives the first two parameters and a ConvertAction
 * to a DirBrowser and starts its scan, and the action, called with a file, reads the full
 * parameter array back from the browser. For each file, ImageMagickUtils writes a copy whose name
 * has the extension replaced by parameter 2, unless that copy already exists and regeneration is
 * off. Errors for a single file are only logged; errors while setting up the scan go to the output
 * stream.
 */
package com.evrinex.search.processor.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.DirBrowser;
import com.evrinex.framework.util.ImageMagickUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CommandConvert implements INetServerCommandHandler {

	private static final Logger LOGGER = Logger.getLogger(CommandConvert.class);

	/**
	 * The command name. It is used in the dispatcheable command handlers
	 * lookup.
	 */
	public static final String COMMAND_CONVERT = "Convert";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.evrinex.framework.net.INetServerCommandHandler#usage()
	 */
	@Override
	public String usage() {		
		return "Convert imagedir extn postfixName regen(true/false)";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.evrinex.framework.net.INetServerCommandHandler#execute(java.lang
	 * .String[], java.io.DataOutputStream)
	 */
	@Override
	public void execute(String[] params, DataOutputStream ds)
			throws IOException {

		try {
			// With fewer than two parameters this throws ArrayIndexOutOfBoundsException, which is
			// reported through the failure message below.
			DirBrowser browse = new DirBrowser(params[0], params[1],
					new ConvertAction(),params);
			browse.scanDirectory();

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error("error thrown while processing entries.", e);
			ds.writeBytes(NetServer.STANDARD_FAILURE_MESSAGE + ":"
					+ e.getMessage());
		}

	}

	/**
	 * The action class, that converts each file to the target extension.
	 * 
	 */
	static class ConvertAction implements DirBrowser.FileAction {

		@Override
		public void execute(DirBrowser browser, File file) {

			try {
				String fileName = file.getCanonicalPath();
				// Keeps everything before the last dot: /img/a.tif with parameter 2 set to jpg
				// gives /img/a.jpg; a path with no dot makes substring throw, and the outer catch
				// logs it.
				String fileNameWithoutExtn = fileName.substring(0,fileName.lastIndexOf("."));

				// A failing existence check does not prevent the conversion
				try {
					if (browser.getParameters().length > 3) {

						// parseBoolean is true only for "true" in any case, so any other value
						// skips files whose target already exists.
						boolean regen = Boolean
								.parseBoolean((String) browser.getParameters()[3]);

						String exitsFile = fileNameWithoutExtn + "."
								+ (String) browser.getParameters()[2];

						if (!regen && new File(exitsFile).exists()) {

							LOGGER.info("File " + exitsFile + " exists..so skipping");
							return;
						}
					}
				} catch (Exception e) {
				}

				ImageMagickUtils.convertImage(file.getCanonicalPath(),fileNameWithoutExtn + "."+ browser.getParameters()[2]);

			} catch (Exception e) {
				LOGGER.error("error thrown while converting file " + file, e);
			}
		}

	}

}
