/*
 * Copies an incoming FileMessage's content, character by character, into the configured folder
 * under a name of five random digits followed by the source's last path segment. The new path is
 * then sent as a StringMessage to the next processor, and the input message is returned unchanged.
 */
package com.evrinex.search.cadcontentextractor.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.pipeline.message.StringMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Random;

/**
 * This class receives a FileMessage copies that file to a folder using a random name.
 * The file is copied using this name and the File name is copied to a StringMessage
 * that is sent to the next Processor.
 */
public class PrepareFile extends ProcessorChain {

	/**
	 * Ends in a separator, or is empty when null, so names can be appended directly.
	 */
	private String folder;

	/**
	 * Five digits give only 100000 prefixes, so names can repeat.
	 */
	private Random random = new Random(System.currentTimeMillis());

	public PrepareFile(final Processor nextProcessor, final String folder) {
		super(nextProcessor);
		if (folder == null)
			this.folder = "";
		else if (!folder.endsWith("/") && !folder.endsWith("\\"))
			this.folder = folder + '/';
		else
			this.folder = folder;
	}

	/*
	 * (non-Javadoc)
	 * @see com
	 * .autodesk.framework.pipeline.chain.ProcessorChain#process(com.evrinex
	 * .framework.pipeline.message.Message)
	 */
	@Override
	public Message process(final Message message) throws ProcessorException {
		// Other message types, or a missing next processor, pass through with no file written.
		if (message instanceof FileMessage && this.getNextProcessor() != null) {
			final FileMessage fileMessage = (FileMessage) message;
			final String fullFilename = this.folder
					+ this.getUniqueFileName(fileMessage);
			FileWriter fileWriter = null;
			Reader reader = null;
			try {
				fileWriter = new FileWriter(new File(fullFilename));
				reader = fileMessage.getFileReader();
				int character = 0;
				while ((character = reader.read()) != -1) {
					fileWriter.write(character);
				}
				// Closed before forwarding so the next processor sees the complete file; the
				// second close in finally is harmless.
				fileWriter.close();
				this.getNextProcessor().process(
						new StringMessage(fullFilename));
			} catch (final java.io.IOException e) {
				throw new ProcessorException(e);
			} finally {
				try {
					if (fileWriter != null) {
						fileWriter.close();
					}
				} catch (final IOException e) {
				}
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (final IOException e) {
				}
			}
		}
		return message;
	}

	private String getUniqueFileName(final FileMessage fileMessage) {
		final String uri = fileMessage.getFileLocation();
		// For "C:\dir\plan.dwg" no '/' exists, so the '\' at 6 yields "plan.dwg" and a name like
		// "30417plan.dwg"; with no separator at all the name is just the five digits.
		int position = uri.lastIndexOf('/');
		if (position == -1)
			position = uri.lastIndexOf('\\');
		String filename = "";
		if (position != -1)
			filename = uri.substring(position + 1, uri.length());
		return this.randomCharGenerator() + this.randomCharGenerator()
				+ this.randomCharGenerator() + this.randomCharGenerator()
				+ this.randomCharGenerator() + filename;
	}

	private String randomCharGenerator() {
		return Integer.toString(this.random.nextInt(10));
	}
}
