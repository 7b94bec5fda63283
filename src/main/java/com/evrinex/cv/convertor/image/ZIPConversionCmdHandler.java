/*
 * Handles ZIP2PNG jobs. The archive is downloaded as a single file and unpacked with
 * ZipFile.unZip. Every extracted file is uploaded under the job's output folder, keeping its path
 * relative to the archive's folder. A .meta XML Link for the archive then lists each extracted
 * file with its type, size and upload URL. Thumbnail generation is overridden to do nothing, and
 * operations other than ZIP2PNG return an empty list.
 */
package com.evrinex.cv.convertor.image;

import com.evrinex.cv.convertor.AbstractCmdHandler;
import com.evrinex.cv.convertor.FileManager;
import com.evrinex.cv.convertor.MetaOutput;
import com.evrinex.cv.error.ConversionIOError;
import com.evrinex.cv.error.EngineConvertError;
import com.evrinex.cv.error.ErrorInfoBuilder;
import com.evrinex.cv.error.InternalConversionError;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.util.CVUtil;
import com.evrinex.cv.util.OutputNamingUtil;
import com.evrinex.cv.util.ZipFile;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.entry.Link;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ZIPConversionCmdHandler extends AbstractCmdHandler {
	private static Logger LOGGER = Logger
			.getLogger(ZIPConversionCmdHandler.class);

	public final static String CommandName = "zip2png";

	public String usage() {
		return null; 
	}
	
	protected List<File> doConversion(Job job, File inputFile) throws EngineConvertError {
		List<File> result = new ArrayList<File>();
		switch (job.getOperation()) {

		case ZIP2PNG:
			try {
				// The empty list is replaced by the files unZip extracted, and an IOException
				// becomes an EngineConvertError tagged "zip2png".
				result = ZipFile.unZip(inputFile);
			} catch (IOException e) {
				String msg = "Fail to unzip file '" + inputFile.getAbsolutePath() 
						+ ",reason '" + e.getMessage() + "'."; 
				LOGGER.error(msg);
				throw new EngineConvertError(
						ErrorInfoBuilder.ERROR_CODE_CONVERSION_FAIL_IMAGE,
						"zip2png", msg, e);
			}
			break;
		default:
			break;
		}
		return result;
	}
	
	@Override
	protected void generateThumbnail(Job job, String localPictureFile, String pictureURL) {
	}

	protected MetaOutput generateMetaData(Job job, List<File> localInputFiles, List<File> localOutputFiles)
		throws InternalConversionError, ConversionIOError, EngineConvertError {

		File zipFile = localInputFiles.get(0);
		// This folder's path is the prefix cut from each extracted path to form its relative
		// upload path.
		String localInputFolder = zipFile.getParent();

		String uploadFolder = namingConversion.nameOutputFile(job).getOutputFileUrl();

		// URL of the zip file
		String zipUploadURL = uploadFolder + "/"
				+ OutputNamingUtil.hashFileName(job.getInputURL(), zipFile.getName());

		// build meta data
		Link link = new Link();
		link.setSize(zipFile.length());
		link.setHref(job.getInputURL());
		link.setType("application/zip");

		// one link per extracted file
		for (File outputFile : localOutputFiles) {
			Link l = new Link();
			String extension = IOUtils.getFileExtension(outputFile.getAbsolutePath(), "");
			// Unlike the other handlers, the extension is not lowercased here, and an unknown
			// extension gives an empty type instead of a missing one.
			String mimetype = PropertiesManager.getProperties().getProperty(
					"extension." + extension, "");
			l.setType(mimetype);
			// Extracted files are expected to lie under the zip's folder. For example, with the
			// zip at /tmp/j/x.zip and a file at /tmp/j/x/a.png, the href becomes uploadFolder +
			// "/x/a.png", with backslashes turned into slashes.
			l.setHref(uploadFolder
					+ outputFile.getPath().substring(
							localInputFolder.length()).replace("\\", "/"));
			l.setSize(outputFile.length());
			// Each file is uploaded to exactly the href recorded in its child Link.
			FileManager.upload(outputFile, l.getHref());
			link.addLink(l); // add include file
		}

		String metaUploadURL = uploadFolder + "/"
				+ OutputNamingUtil.hashFileName(job.getInputURL(), zipFile.getName() + ".meta");
		String xml = null;
		try {
			xml = linkToXML(link);
		} catch (Exception e) {
			throw new EngineConvertError(
					ErrorInfoBuilder.ERROR_CODE_INTERNAL_FAIL, "Link2XML", "", e);
		}
		FileManager.upload(CVUtil.removeXMLHeader(xml).getBytes(), metaUploadURL);

		// Returns the local zip path, the hashed zip URL worked out above, and the meta URL.
		return new MetaOutput(zipFile.getAbsolutePath(),
				zipUploadURL, metaUploadURL);
	}
	
	protected List<File> downloadFiles(Job job) throws ConversionIOError, InternalConversionError {
		List<File> result = new ArrayList<File>();
		// The local name is the operation name followed by the job ID, for example "ZIP2PNG" plus
		// the ID, and the result always holds just this one file.
		File file = FileManager.download(job.getInputURL(),
				job.getOperation().name() + job.getID());
		result.add(file);
		return result;
	}
}
