/*
 * Runs image jobs through ImageMagickUtil. Image2Thumb makes a JPEG, Convert changes the format,
 * Resize scales, and GenerateThumnail writes and uploads one resized file per job thumbnail.
 * generateMetaData then uploads the first input image under a hashed name, plus a .meta XML Link
 * that points at it. The static thumbnail path uses the shared namingConversion to find the upload
 * folder. A test main fires 1000 resize jobs through execute on a 100-thread pool.
 */
package com.evrinex.cv.convertor.image;

import com.evrinex.cv.convertor.AbstractCmdHandler;
import com.evrinex.cv.convertor.FileManager;
import com.evrinex.cv.convertor.MetaOutput;
import com.evrinex.cv.error.ConversionIOError;
import com.evrinex.cv.error.EngineConvertError;
import com.evrinex.cv.error.ErrorInfoBuilder;
import com.evrinex.cv.error.InternalConversionError;
import com.evrinex.cv.extractor.dispatchers.jobbuilder.ImageJobs;
import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.model.JobsBuilderUtil;
import com.evrinex.cv.model.Parameter;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.model.job.Thumbnail;
import com.evrinex.cv.naming.OutputFile;
import com.evrinex.cv.util.CVUtil;
import com.evrinex.cv.util.ImageMagickUtil;
import com.evrinex.cv.util.OutputNamingUtil;
import com.evrinex.framework.threads.ThreadPool;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.seek.common.entry.Link;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ImageConvertCmdHandler extends AbstractCmdHandler {
	private static Logger LOGGER = Logger
			.getLogger(ImageConvertCmdHandler.class);

	public final static String CommandName = "Convert";

	public String usage() {
		return "convert <jobxml>";
	}
	
	/**
	 * Every outcome except GenerateThumnail returns a single file. Any Throwable, including the
	 * failure exception thrown below, leaves as an EngineConvertError with the image failure code
	 * and a message naming the input and the expected output.
	 */
	protected List<File> doConversion(Job job, File inputFile) throws EngineConvertError {
		List<File> result = new ArrayList<File>();
		String localOutputFile = null;
		try {
			boolean isConversionSuccessful = false;
			switch (job.getOperation()) {

			case Image2Thumb: {
				// Extensions are lowercased before the JPEG check. A non-JPEG such as /tmp/a.png
				// becomes /tmp/a.jpg, while a JPEG input is returned as its own output.
				String extension = IOUtils.getFileExtension(inputFile.getAbsolutePath(), "");
				if (!ImageJobs.JPEGExtension.contains(extension.toLowerCase())) {
					File jpgFile = new File(FileManager.removeExt(inputFile.getAbsolutePath()) + ".jpg");
					isConversionSuccessful = ImageMagickUtil.convertImage(
							inputFile.getAbsolutePath(), jpgFile.getAbsolutePath());
					if (isConversionSuccessful) {
						localOutputFile = jpgFile.getAbsolutePath();
					}
				} else {
					isConversionSuccessful = true;
					localOutputFile = inputFile.getAbsolutePath();
				}
			} break;
			// This case returns early and skips the success check, so it can return an empty list
			// without an error.
			case GenerateThumnail: {
				result.addAll(extractThumbnail(job, inputFile));
				return result;
			}
			case Convert:
				localOutputFile = FileManager.getLocalOutputFile(
						inputFile.getAbsolutePath(),
						job.getParameter(Parameter.OutputFormat));
				isConversionSuccessful = ImageMagickUtil.convertImage(
						inputFile.getAbsolutePath(), localOutputFile);
				break;
			case Resize: {
				localOutputFile = FileManager.getLocalOutputFile(
						inputFile.getAbsolutePath(),
						job.getParameter(Parameter.OutputFormat));
				// A missing or non-numeric Height or Width throws NumberFormatException, which the
				// catch below reports as a conversion failure.
				int height = Integer.parseInt(job
						.getParameter(Parameter.Height));
				int width = Integer
						.parseInt(job.getParameter(Parameter.Width));
				isConversionSuccessful = ImageMagickUtil.resizeImage(
						inputFile.getAbsolutePath(), localOutputFile, width,
						height);
			} break;
			// The success flag stays false here, so an unsupported operation ends in the failure
			// exception with a null output path.
			default:
				LOGGER.error("Not supported operation:" + job.getOperation());
				break;
			}
			if (!isConversionSuccessful) {
				String msg = "ImageMagick fail to do conversion, for input' "
						+ inputFile.getAbsolutePath() + "',expecting output '"
						+ localOutputFile + "', operation '"
						+ job.getOperation();
				// The plain Exception is thrown only so that the catch block turns it into an
				// EngineConvertError carrying this message.
				throw new Exception(msg);
			}

			LOGGER.info("Successfully use ImageMagick to convert file '"
					+ localOutputFile + "'.");
			result.add(new File(localOutputFile));
			return result;
		} catch (Throwable e) {
			String msg = "Fail to use ImageMagick to convert file '"
					+ inputFile.getAbsolutePath() + "' into file '"
					+ localOutputFile + "',reason '" + e.getMessage() + "'.";
			LOGGER.error(msg);
			throw new EngineConvertError(
					ErrorInfoBuilder.ERROR_CODE_CONVERSION_FAIL_IMAGE,
					"imageconvert", msg, e);
		}
	}

	/**
	 * A non-JPEG input is first converted to a sibling .jpg; if that fails, an empty list is
	 * returned with no error. Each thumbnail is resized to CX by CY beside the input and uploaded
	 * under its own file name. A resize that fails is skipped, so the result holds only the
	 * thumbnails that were made.
	 */
	public static List<File> extractThumbnail(Job job, File inputFile) throws InternalConversionError, EngineConvertError, ConversionIOError {
		OutputFile outputFile = namingConversion.nameOutputFile(job);
		String uploadFolder = outputFile.getOutputFileUrl();
		String pictureFileName = IOUtils.extractFilename(job.getInputURL());
		
		List<File> result = new ArrayList<File>();
		String extension = IOUtils.getFileExtension(inputFile.getAbsolutePath(), "");
		if (!ImageJobs.JPEGExtension.contains(extension.toLowerCase())) {
			File jpgFile = new File(FileManager.removeExt(inputFile.getAbsolutePath()) + ".jpg");
			if (ImageMagickUtil.convertImage(inputFile.getAbsolutePath(), jpgFile.getAbsolutePath())) {
				inputFile = jpgFile;
			} else {
				return result;
			}
		}
		
		Thumbnail[] thumbs = job.getThumbnails();
		for (Thumbnail thumb : thumbs) {
			// The name joins the file name taken from the input URL, a dot and the thumbnail's
			// ext, all inside the input file's folder.
			File thumbFile = new File(inputFile.getParent()
					+ "/" + pictureFileName
					+ "." + thumb.getExt());
			// The name comes from the URL, so it could contain segments such as ".." that resolve
			// outside that folder; such thumbnails are logged and skipped.
			if (!isInsideFolder(inputFile.getAbsoluteFile().getParentFile(), thumbFile)) {
				LOGGER.error("Thumbnail file '" + thumbFile.getPath()
						+ "' is outside of folder '" + inputFile.getParent() + "'.");
				continue;
			}
	
			if (ImageMagickUtil.resizeImage(inputFile.getAbsolutePath(),
					thumbFile.getAbsolutePath(), thumb.getCX(),
					thumb.getCY())) {
				result.add(thumbFile);
				FileManager.upload(thumbFile, uploadFolder + "/" + 
						IOUtils.extractFilename(thumbFile.getAbsolutePath()));
			}
		}
		return result;
	}

	/**
	 * Both paths are canonicalised, so ".." segments are resolved before the prefix test. The
	 * trailing separator stops folder /tmp/a from accepting /tmp/ab/x. A null folder or an
	 * IOException yields false.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		if (folder == null) {
			return false;
		}
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The first input file is uploaded, not an output; its URL becomes the Link's thumbnail, with
	 * the input URL as href and the input's id as rel.
	 */
	protected MetaOutput generateMetaData(Job job, List<File> localInputFiles, List<File> localOutputFiles)
		throws InternalConversionError, ConversionIOError, EngineConvertError {

		File imageFile = localInputFiles.get(0);

		// upload image file
		OutputFile outputFile = namingConversion.nameOutputFile(job);
		String uploadFolder = outputFile.getOutputFileUrl();

		String imageUploadURL = uploadFolder + "/"
				+ OutputNamingUtil.hashFileName(job.getInputURL(), imageFile.getName());
		FileManager.upload(imageFile, imageUploadURL);

		// upload meta data
		Link link = new Link();
		link.setHref(job.getInputURL());
		link.setThumbnailFile(imageUploadURL);
		link.setRel(job.getInput().getId());

		String metaUploadURL = uploadFolder + "/"
				+ OutputNamingUtil.hashFileName(job.getInputURL(),
						imageFile.getName() + ".meta");
		String xml = null;
		try {
			xml = linkToXML(link);
		} catch (Exception e) {
			// A failure while serialising the Link is reported as an internal error tagged
			// "Link2XML".
			throw new EngineConvertError(
					ErrorInfoBuilder.ERROR_CODE_INTERNAL_FAIL, "Link2XML", "", e);
		}
		// The XML header is stripped before the bytes are uploaded to the hashed .meta name.
		FileManager.upload(CVUtil.removeXMLHeader(xml).getBytes(), metaUploadURL);

		return new MetaOutput(imageFile.getAbsolutePath(),
				imageUploadURL, metaUploadURL);
	}

	// testing method to process the image.
	public static void main(String[] argv) {
		try {
			// Main sleeps 10 seconds and then returns without waiting on the pool.
			ThreadPool tp = new ThreadPool(100);
			for (int i = 0; i < 1000; i++) {
				tp.assign(new Multi());
			}
			Thread.sleep(10000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class Multi implements Runnable {
		/**
		 * Shared by every task; the increment and print run under the class lock, so each output
		 * line gets its own number.
		 */
		static volatile int count = 0;

		public void run() {

			try {
				Jobs jobs = JobsBuilderUtil
						.buildResizeJobs(
								"http://storage.example/samples/concealed top inlet water closet_14872.jpg",
								50, 50);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				DataOutputStream dos = new DataOutputStream(bos);
				// The job is passed as its XML form, the single argument that usage describes, and
				// the response that execute writes is captured in the byte buffer.
				String[] params = { jobs.getJob(0).toXML() };

				new ImageConvertCmdHandler().execute(params, dos);
				synchronized (Multi.class) {
					System.out.println(++count + "---" + bos.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
