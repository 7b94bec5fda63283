/*
 * Handles generalcontentextract jobs without converting anything: the downloaded file passes
 * through as its own output, and only metadata is published. That metadata is a .meta XML Link
 * holding the input URL, a MIME type looked up from the URL's extension, and the file size. After
 * it, an empty .done marker goes into the same output folder.
 */
package com.evrinex.cv.convertor.image;

import com.evrinex.cv.convertor.AbstractCmdHandler;
import com.evrinex.cv.convertor.FileManager;
import com.evrinex.cv.convertor.MetaOutput;
import com.evrinex.cv.error.ConversionIOError;
import com.evrinex.cv.error.EngineConvertError;
import com.evrinex.cv.error.InternalConversionError;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.naming.OutputFile;
import com.evrinex.cv.util.CVUtil;
import com.evrinex.cv.util.OutputNamingUtil;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.entry.Link;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GeneralContentExtractCmdHandler extends AbstractCmdHandler {
	private static final Logger LOGGER = Logger.getLogger(GeneralContentExtractCmdHandler.class);

	public final static String CommandName = "generalcontentextract";

	public List<File> doConversion(Job job, File localInput)
			throws EngineConvertError {
		// The output list holds only the input file, which is why generateMetaData reads the
		// content file from localOutputFiles.get(0).
		List<File> outputs = new ArrayList<File>();
		outputs.add(localInput);
		return outputs;
	}

	public String usage() {
	
		return "generalcontentextract jobxml";
	}

	@Override
	protected MetaOutput generateMetaData(Job job, List<File> localInputFiles,
			List<File> localOutputFiles) throws InternalConversionError,
			EngineConvertError, ConversionIOError {
		String url = null;
		try {
			File contentFile = localOutputFiles.get(0);
			Link link = new Link();
			link.setHref(job.getInputURL());
			url = link.getHref();
			// The extension comes from the real file name in the URL and is lowercased for the
			// lookup, so an input ending in ".PDF" looks up the property "extension.pdf".
			String extension = IOUtils.getFileExtension(IOUtils.getRealFileName(url), "");
			link.setType(PropertiesManager.getProperties().getProperty("extension." + extension.toLowerCase()));
			link.setSize(contentFile.length());
			
			// upload .meta file
			OutputFile outputFile = this.namingConversion.nameOutputFile(job);
			String uploadFolder = outputFile.getOutputFileUrl();
			// The upload name is hashed from the input URL together with the content file's name
			// plus ".meta".
			String uploadMetaUrl = uploadFolder + "/"
					+ OutputNamingUtil.hashFileName(job.getInputURL(), contentFile.getName() + ".meta");
			FileManager.upload(CVUtil.removeXMLHeader(linkToXML(link)).getBytes(), uploadMetaUrl);

			// upload done file
			String uploadDoneUrl = uploadFolder + "/"
					+ OutputNamingUtil.hashFileName(job.getInputURL(), contentFile.getName() + ".done");
			// The empty .done marker is uploaded only after the .meta upload has returned; if that
			// upload throws, no marker is written.
			FileManager.upload("".getBytes(), uploadDoneUrl);

			// Only the meta URL is reported; the local path and content URL slots are null.
			return new MetaOutput(null, null, uploadMetaUrl);
		} catch (IOException ioe) {
			// Only IOException is wrapped here. Its url is still null if the failure happens
			// before the href is read back.
			throw new ConversionIOError(url, ioe);
		}
	}
}
