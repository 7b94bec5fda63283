/*
 * Generates resized copies of the images in a directory: execute gives the first two parameters
 * and a GenerateThumbnailAction to a DirBrowser and starts its scan, and the action, called with a
 * file, reads the full parameter array back from the browser. Each file is resized by
 * ImageMagickUtils to the width and height in parameters 3 and 4. The result is saved under the
 * file's name with the extension replaced by parameter 2, unless that copy exists and regeneration
 * is off.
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

public class CommandGenerateThumbnail implements INetServerCommandHandler {

	private static final Logger LOGGER = Logger.getLogger(CommandGenerateThumbnail.class);

	/**
	 * The command name. It is used in the dispatcheable command handlers
	 * lookup.
	 */
	public static final String COMMAND_GENERATE_THUMBNAIL = "GenerateThumbnail";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.evrinex.framework.net.INetServerCommandHandler#usage()
	 */
	@Override
	public String usage() {
		return "GenerateThumbnail imagedir extn postfixName width height regen(true/false)";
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
			DirBrowser browse = new DirBrowser(params[0], params[1],
					new GenerateThumbnailAction(),params);
			browse.scanDirectory();

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error("error thrown while processing entries.", e);
			ds.writeBytes(NetServer.STANDARD_FAILURE_MESSAGE + ":"
					+ e.getMessage());
		}

	}

	/**
	 * The action class, that generates a resized thumbnail for each file.
	 * 
	 */
	static class GenerateThumbnailAction implements DirBrowser.FileAction {

		@Override
		public void execute(DirBrowser browser, File file) {

			try {
				String fileName = file.getCanonicalPath();
				 // Keeps everything before the last dot: /img/a.png with parameter 2 set to
				 // small.jpg gives /img/a.small.jpg as the output name.
				 String fileNameWithoutExtn = fileName.substring(0, fileName.lastIndexOf("."));
					
				// A failing existence check does not prevent the thumbnail generation
				try {
					if( browser.getParameters().length > 4){

						// The flag is read from the sixth parameter, as in the usage string; only
						// "true" in any case forces regeneration over an existing copy.
						boolean regen = Boolean.parseBoolean((String) browser.getParameters()[5]);

						String exitsFile = fileNameWithoutExtn + "." + (String) browser.getParameters()[2];

						if(!regen && new File(exitsFile).exists()){
							
		                    LOGGER.info("File " + exitsFile + " exists..so skipping");
							return;
						}
					}
				} catch (Exception e) {
				}

				// Width and height must parse as integers; a NumberFormatException or a missing
				// index is caught below and only logged, so this file's action ends without a
				// thumbnail and without any error reaching the caller.
				ImageMagickUtils.resizeImage(file.getCanonicalPath(),fileNameWithoutExtn + "."+ browser.getParameters()[2],
						Integer.parseInt((String) browser.getParameters()[3]),
						Integer.parseInt((String) browser.getParameters()[4]));

			} catch (Exception e) {
				LOGGER.error("error thrown while generating thumbnail for " + file, e);
			}
		}

	}

}
