package com.evrinex.cv.convertor;

import com.evrinex.cv.ConversionException;
import com.evrinex.cv.convertor.cad.DWF2BMPCmdHandler;
import com.evrinex.cv.error.ConversionIOError;
import com.evrinex.cv.error.EngineConvertError;
import com.evrinex.cv.error.ErrorInfoBuilder;
import com.evrinex.cv.error.InternalConversionError;
import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.naming.OutputFile;
import com.evrinex.cv.util.CVUtil;
import com.evrinex.cv.util.ImageMagickUtil;
import com.evrinex.cv.util.OutputNamingUtil;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.ImageUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.entry.Link;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class DesignFile2PNGCmdHandler extends AbstractCmdHandler {
	private static final Logger LOGGER = Logger
			.getLogger(DesignFile2PNGCmdHandler.class);

	@Override
	protected List<File> doConversion(Job job, File localInput)
			throws EngineConvertError, InternalConversionError {
		return design2dwfs(job, localInput);
	}

	protected abstract List<File> design2dwfs(Job job, File localInput)
			throws EngineConvertError, InternalConversionError;

	@Override
	protected MetaOutput generateMetaData(Job job, List<File> localInputFiles,
			List<File> localOutputFiles) throws InternalConversionError,
			ConversionIOError, EngineConvertError {
		Link designFileLink = new Link();

		/*
		 * extract design file meta
		 */
		File designFile = localInputFiles.get(0);
		String extension = IOUtils.getFileExtension(
				designFile.getAbsolutePath(), "");
		designFileLink.setType(PropertiesManager.getProperties().getProperty(
				"extension." + extension.toLowerCase()));
		designFileLink.setSize(designFile.length());
		OutputFile outputFile = namingConversion.nameOutputFile(job);
		String uploadFolder = outputFile.getOutputFileUrl();
		designFileLink.setHref(job.getInputURL());

		/*
		 * extract dwf file meta, upload dwf files to uploadFolder
		 */
		for (File dwfFile : localOutputFiles) {
			Link dwfLink = new Link();
			String dwfUploadURL = uploadFolder
					+ "/"
					+ OutputNamingUtil.hashFileName(job.getInputURL(),
							FileManager.removeExt(dwfFile.getName()) + "."
									+ IOUtils.getFileExtension(localInputFiles.get(0).getName(),"") + ".dwf");
			FileManager.upload(dwfFile, dwfUploadURL);
			extension = IOUtils.getFileExtension(dwfFile.getAbsolutePath(), "");
			dwfLink.setHref(dwfUploadURL);
			dwfLink.setType(PropertiesManager.getProperties().getProperty(
					"extension." + extension.toLowerCase()));
			dwfLink.setSize(dwfFile.length());
			if (job.getOperation() == Operation.Revit2PNG) {
				if (is3DFile(dwfFile.getName())) {
					dwfLink.setRel("design-3d");
				} else {
					dwfLink.setRel("design-2d");
				}
				try {
					// RFA file name without extension
					String rfaFileName = FileManager.removeExt(IOUtils
							.getRealFileName(job.getInputURL()));
					String title = dwfFile.getName().substring(
							3 + rfaFileName.length(),
							dwfFile.getName().lastIndexOf("."));
					dwfLink.setTitle(title);
				} catch (IOException e) {
					throw new ConversionIOError(
							"IOException when get the realfilename for file:"
									+ job.getInputURL(), e);
				}
			}
			designFileLink.addLink(dwfLink);
		}

		String bmp = extractBMP(localOutputFiles);
		String pngFile = null;

		/*
		 * upload png file, (png file generate from bmp file)
		 */
		if (bmp != null) {
			pngFile = FileManager.removeExt(bmp) + ".png";
			boolean toPng = ImageMagickUtil.convertImage(bmp, pngFile);
			if (!toPng) {
				LOGGER.error("BMP file can convert into png, bmp -" + bmp
						+ ",png -" + pngFile);
			} else {
				String thumbUploadURL = uploadFolder
						+ "/"
						+ OutputNamingUtil.hashFileName(job.getInputURL(),
								designFile.getName() + ".png");
				FileManager.upload(new File(pngFile), thumbUploadURL);
				// set as thumbnail
				if (bmp != null) {
					designFileLink.setThumbnailFile(thumbUploadURL);
				}
			}
			if (ImageUtil.isEmpty(pngFile)) {
				StringBuilder builder = new StringBuilder(
						"converted png file is empty - ");
				builder.append(pngFile).append(", from design file - ")
						.append(job.getInputURL());
				LOGGER.warn(builder.toString());
				throw new EngineConvertError(
						ErrorInfoBuilder.ERROR_CODE_BLANK_PICTURE_FAIL, job
								.getOperation().name(), builder.toString(),
						new Exception());
			}

			/*
			 * upload link meta data
			 */
			String metaUploadURL = uploadFolder
					+ "/"
					+ OutputNamingUtil.hashFileName(job.getInputURL(),
							designFile.getName() + ".meta");
			String xml = null;
			try {
				xml = linkToXML(designFileLink);

			} catch (Exception e) {
				throw new EngineConvertError(
						ErrorInfoBuilder.ERROR_CODE_INTERNAL_FAIL, "Link2XML",
						"", e);
			}
			FileManager.upload(CVUtil.removeXMLHeader(xml).getBytes(),
					metaUploadURL);
			LOGGER.info("Write meta to uploadURL:" + metaUploadURL
					+ ",meta data : " + xml);

			return new MetaOutput(pngFile, designFileLink.getThumbnailFile(),
					metaUploadURL);

		} else {
			StringBuffer msg = new StringBuffer(
					"Can't generate the bmp file from dwf file list for design file - ");
			msg.append(job.getInputURL())
					.append(", however dwf files have been generated out, dwf count - ")
					.append(localOutputFiles.size());
			throw new InternalConversionError(msg.toString(), new Exception(
					"No Bmp File generated from dwf files"));
		}
	}

	/**
	 * 3d dwf file name starts with "3d", all other dwf files are treated as
	 * 2d. This function generates a bmp thumbnail from the dwf files. Here is
	 * the steps:
	 * <ul>
	 * <li>Extract all 3D dwf files in the dwf file list</li>
	 * <li>Iterate all extracted dwf3d files (step 1), if success generating
	 * bmps, then stop.</li>
	 * <li>Otherwise try the same for each 2D dwf file.</li>
	 * </ul>
	 * 
	 * @param dwfFiles
	 * @return path of the first generated bmp file
	 * @throws InternalConversionError
	 *             if no bmp file can be generated
	 */
	public static String extractBMP(List<File> dwfFiles)
			throws EngineConvertError, InternalConversionError {

		List<File> _2dFiles = new ArrayList<File>();
		List<File> _3dFiles = new ArrayList<File>();

		List<File> thumbs;
		String thumb;
		Exception ex = null;

		/*
		 * separate dwf files, 2d and 3d
		 */
		for (File file : dwfFiles) {
			if (file.getName().startsWith("3d")) {
				_3dFiles.add(file);
			} else {
				_2dFiles.add(file);
			}
		}

		/*
		 * always try to extract bmp from 3d dwf file first(for later
		 * convert)
		 */
		for (File file : _3dFiles) {
			try {
				thumbs = DWF2BMPCmdHandler.dwf2bmp(file);
				thumb = pickThumbnail(thumbs);
				if (thumb == null) {
					// current dwf_file can not generate right pictures
					continue;
				}
				LOGGER.info("Generate the 3d bmp file : " + thumb
						+ " ,from dwf file : " + file.getAbsolutePath());
				return thumb;// return when find one, not all
			} catch (Exception e) {
				LOGGER.warn("fail to generate the 3d bmp from dwf file : "
						+ file.getAbsolutePath(), e);
				ex = e;
			}
		}

		/*
		 * not find bmp from 3d dwf files, then extract 2d
		 */
		for (File file : _2dFiles) {
			try {
				LOGGER.info("Trying from dwf file - " + file.getAbsolutePath()
						+ " to generate the bmp/png.");
				thumbs = DWF2BMPCmdHandler.dwf2bmp(file);
				thumb = pickThumbnail(thumbs);
				LOGGER.info("Generate the 2d bmp file : '" + thumb
						+ "' from dwf file - " + file.getAbsolutePath());
				if (thumb == null) {
					continue;
				}
				return thumb;
			} catch (Exception e) {
				LOGGER.error("Fail to generate the 2d bmp from dwf file : "
						+ file.getAbsolutePath(), e);
				ex = e;
			}
		}

		String dwfFile = "";
		if (dwfFiles.size() > 0) {
			dwfFile = dwfFiles.get(0).getAbsolutePath();
		}
		throw new InternalConversionError(
				"Can not generate bmp files using dwfprinter.exe, dwf file - "
						+ dwfFile, ex);
	}

	private boolean is3DFile(String file) {
		return file.startsWith("3d");
	}

	protected static String pickThumbnail(List<File> thumbs) {
		if (!CVUtil.isNullOrEmpty(thumbs)) {
			return thumbs.get(0).getAbsolutePath();
		}

		return null;
	}

	protected void extractFileMetaDataToLink(Link link, File file,
			String uploadFolder) throws ConversionException {
		// set file type
		String extension = IOUtils.getFileExtension(file.getAbsolutePath(), "");
		link.setType(PropertiesManager.getProperties().getProperty(
				"extension." + extension.toLowerCase()));

		// set file size
		link.setSize(file.length());

		String uploadURL = uploadFolder + "/" + file.getName();
		link.setHref(uploadURL);
	}

	public static void main(String[] args) throws EngineConvertError {
	}

}
