/*
 * Produces a PNG thumbnail and metadata for a DWF. Conversion reuses DWF2BMPCmdHandler, and
 * generateMetaData converts the resulting BMPs to PNG with ImageMagick, uploads the first one that
 * converts, and uploads an XML Link describing the DWF. The returned MetaOutput carries the local
 * PNG path, its upload URL and the metadata URL.
 */
package com.evrinex.cv.convertor.cad;

import com.evrinex.cv.convertor.AbstractCmdHandler;
import com.evrinex.cv.convertor.FileManager;
import com.evrinex.cv.convertor.MetaOutput;
import com.evrinex.cv.error.ConversionIOError;
import com.evrinex.cv.error.EngineConvertError;
import com.evrinex.cv.error.InternalConversionError;
import com.evrinex.cv.extractor.dispatchers.jobbuilder.JobBuilderFactory;
import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.util.CVUtil;
import com.evrinex.cv.util.ImageMagickUtil;
import com.evrinex.cv.util.OutputNamingUtil;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.entry.Link;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * DWF2PNG -----> DWF2BMP---->BMP2PNG
 */
public class DWF2PNGCmdHandler extends AbstractCmdHandler {

    public static String CommandName = "dwf2png";

    private static Logger LOGGER = Logger.getLogger(DWF2PNGCmdHandler.class);


    @Override
    protected List<File> doConversion(Job job, File inputFile)
            throws EngineConvertError, InternalConversionError {
        return DWF2BMPCmdHandler.convert(job, inputFile);
    }

    @Override
    protected MetaOutput generateMetaData(Job job, List<File> localInputFiles,
            List<File> localOutputFiles) throws InternalConversionError,
            ConversionIOError, EngineConvertError {

        Link dwfLink = new Link();
        File dwfFile = localInputFiles.get(0);
        String uploadFolder = namingConversion.nameOutputFile(job).getOutputFileUrl();
        String extension = IOUtils.getFileExtension(dwfFile.getAbsolutePath(), "");
        // The type comes from a property keyed by the lower-cased extension, for example
        // extension.dwf.
        dwfLink.setType(PropertiesManager.getProperties().getProperty("extension." +extension.toLowerCase()));
        dwfLink.setSize(dwfFile.length());
        dwfLink.setHref(job.getInputURL());

        String pngFile = null;

        String pngUploadURL = null;
        // Stops at the first BMP that converts. If none do, no thumbnail is set and pngUploadURL
        // stays null, while pngFile holds the last path tried, or null when there were no BMPs.
        for (File bmpFile : localOutputFiles) {
            pngFile = FileManager.removeExt(bmpFile.getAbsolutePath()) + ".png";
            if (ImageMagickUtil.convertImage(bmpFile.getAbsolutePath(), pngFile)) {
                // The upload name is hashed from the input URL and its file name plus .png, so it
                // does not depend on which sheet was used.
                pngUploadURL = uploadFolder + "/" + OutputNamingUtil.hashFileName(job.getInputURL(), IOUtils.extractFilename(job.getInputURL() + ".png"));
                FileManager.upload(new File(pngFile), pngUploadURL);
                dwfLink.setThumbnailFile(pngUploadURL);
                break;
            }
        }
            
        String metaUploadURL = uploadFolder + "/"
            + OutputNamingUtil.hashFileName(job.getInputURL(), dwfFile.getName() + ".meta");

        try {

            // The XML header is removed before upload, and any failure here becomes a
            // ConversionIOError naming the metadata URL.
            FileManager.upload(CVUtil.removeXMLHeader(linkToXML(dwfLink)).getBytes(), metaUploadURL);
            LOGGER.info("meta data:" + linkToXML(dwfLink));
            LOGGER.info("Write meta to uploadURL:" + metaUploadURL);
        } catch (Exception e) {
            throw new ConversionIOError(metaUploadURL, e);
        }

        return new MetaOutput(pngFile, pngUploadURL, metaUploadURL);

    }

    public String usage() {
        return "dwf2png <jobxml>";
    }

    /**
     * Manual run against a fixed local DWF; it performs only the BMP conversion step, not the
     * metadata.
     */
    public static void main(String[] argv) {
        try {
            String folder = "C:/data/dwg/1224550169054";
            String inputFile = folder + "/t7.dwf";
            Jobs jobs = JobBuilderFactory.getInstance("dwf").buildJob(inputFile, folder);
            new DWF2PNGCmdHandler().doConversion(jobs.getJob(0), new File(
                    inputFile));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
