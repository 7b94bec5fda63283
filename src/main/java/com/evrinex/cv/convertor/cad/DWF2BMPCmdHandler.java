/*
 * Turns a DWF file into per-sheet BMP images by running DWFPrinterUtil on it, then returns the
 * matching BMPs found in the input's folder. The run is skipped when a compressed thumbnail file
 * already sits beside the input. Stale BMPs are deleted first, so the folder scan after the run
 * picks up only fresh output. The job's height and width parameters supply an optional image size.
 * main runs the conversion over every .dwf under a folder and prints the counts, success rate and
 * elapsed time.
 */
package com.evrinex.cv.convertor.cad;

import com.evrinex.cv.convertor.AbstractCmdHandler;
import com.evrinex.cv.convertor.FileManager;
import com.evrinex.cv.error.EngineConvertError;
import com.evrinex.cv.error.ErrorInfoBuilder;
import com.evrinex.cv.error.InternalConversionError;
import com.evrinex.cv.extractor.dispatchers.jobbuilder.JobBuilderFactory;
import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.model.Parameter;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.util.CVUtil;
import com.evrinex.cv.util.DWFPrinterUtil;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.DirBrowser;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class DWF2BMPCmdHandler extends AbstractCmdHandler {

    public final static String CommandName = "dwf2bmp";

    private static Logger LOGGER = Logger.getLogger(DWF2BMPCmdHandler.class);

    /**
     * Extension of the thumbnail file whose presence beside the input skips the whole conversion.
     */
    private static final String DWF_THUMBNAIL_COMPRESSED_FILE_EXTENSION = PropertiesManager
    .getProperties().getProperty(
            "com.evrinex.dwfprinter.thumbnail.compressed.extension");

    public String usage() {
        return "dwf2bmp <jobxml>";
    }
    
    @Override
    protected List<File> doConversion(Job job, File inputFile)
            throws EngineConvertError, InternalConversionError {
        return convert(job, inputFile);
    }

    public static List<File> convert(Job job, File inputFile) throws EngineConvertError, InternalConversionError {
        return  dwf2bmp(inputFile, job.getParameter(Parameter.Height),job.getParameter(Parameter.Width));
    }

    public static List<File> dwf2bmp(File inputFile) throws EngineConvertError, InternalConversionError {
         return dwf2bmp(inputFile, null ,null);
    }

    public static List<File> dwf2bmp(File inputFile, String heigth, String width) throws EngineConvertError, InternalConversionError {
        // Splits the absolute path into folder and name: for /data/x/t7.dwf, path is /data/x/,
        // filenameNoExtension is t7, and the thumbnail looked for is /data/x/t7 plus the
        // configured extension. The name must contain a dot, or the substring call throws.
        String filename = IOUtils.extractFilename(inputFile.getAbsolutePath());
        String path = inputFile.getAbsolutePath().substring(0, inputFile.getAbsolutePath().indexOf(filename));
        String filenameNoExtension = filename.substring(0, filename.lastIndexOf("."));
        String compressedThumbnailFilename = filenameNoExtension + "." + DWF_THUMBNAIL_COMPRESSED_FILE_EXTENSION;
        File compressedThumbnail = new File(path + compressedThumbnailFilename);

        File root = new File(path);
        // Without a thumbnail, BMPs whose names start with the input's base name are removed, so
        // the scan at the end finds only images from this run.
        if (!compressedThumbnail.exists()) {
            for (File file : root.listFiles()) {
                if (IOUtils.getFileExtension(file.getAbsolutePath(), "").equals("bmp") && file.getName().startsWith(FileManager.removeExt(inputFile.getName()))) {
                    file.delete();
                }
            }
        }

        // An interrupt while the tool runs becomes an EngineConvertError with the CAD failure
        // code.
        try {
            if (!compressedThumbnail.exists()) {
        		String dwfPath = inputFile.getAbsolutePath();
            	// A size switch is added only when a height is given, and then width must parse
            	// too. Width comes first: width "800", height "600" gives the switch "\s=800,600".
            	String sizeSwitch = null;
            	if(!CVUtil.isNull(heigth)){
                    sizeSwitch = "\\s="+parseSize(width)+"," + parseSize(heigth);
            	}
                try{
					int exitVal = sizeSwitch == null ? DWFPrinterUtil.convert(dwfPath) : DWFPrinterUtil.convert(dwfPath, sizeSwitch);
					// A nonzero exit code is raised as an internal error, while an IOException
					// from the tool is raised as an engine error.
					if (exitVal != 0) {
						String error = "Error when extracting image from dwf file: '"
								+ inputFile + "' \n"
								+ "error code is: " + exitVal;
						LOGGER.error(error);
						throw new InternalConversionError(error,new Exception(error));
					}
                }catch (IOException e) {
                    String error = "Exception when extracting image from dwf file: '"
                            + inputFile
                            + " error is: "
                            + e.getMessage();
                    LOGGER.warn(error);
                    throw new EngineConvertError(ErrorInfoBuilder.ERROR_CODE_CONVERSION_FAIL_CAD, "dwf2bmp", null, e);
                } 
            }
        } catch (InterruptedException e) {
            throw new EngineConvertError(ErrorInfoBuilder.ERROR_CODE_CONVERSION_FAIL_CAD, "dwf2bmp", null, e);
        }
        // The folder is scanned even when the thumbnail existed and nothing ran, so whatever
        // matching BMPs are already there are returned.
        File[] files = new File(path).listFiles();
        return findDWF2BmpFiles(filenameNoExtension, files);
    }

    /**
     * Trims before parsing, so " 800 " gives 800; null or a non-number is logged and raised as an
     * EngineConvertError.
     */
    private static int parseSize(String value) throws EngineConvertError {
        try {
            return Integer.parseInt(value == null ? null : value.trim());
        } catch (NumberFormatException e) {
            LOGGER.warn("Invalid image size value: '" + value + "'");
            throw new EngineConvertError(ErrorInfoBuilder.ERROR_CODE_CONVERSION_FAIL_CAD, "dwf2bmp", null, e);
        }
    }

    /**
     * Matches by substring, not prefix: with base t7, t7_Sheet_1.bmp is returned, and any other
     * name containing t7, _Sheet_ and .bmp qualifies too.
     */
    public static List<File> findDWF2BmpFiles(String dwfFileNameNoExt, File[] fs) {
        List<File> result = new ArrayList<File>();
        for (File file : fs) {
            String name = file.getName();
            if (name.contains(dwfFileNameNoExt) && name.contains("_Sheet_")&&name.contains(".bmp")) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Batch test over the .dwf files under a folder, argv[0] when given.
     */
    public static void main(String[] argv) {

        String folder = "/data/dwf-tests";
        if (argv.length > 0) {
            folder = argv[0];
        }

        try {
            StopWatch watcher = new StopWatch();
            watcher.start();
            ConvertAction action = new ConvertAction();
            DirBrowser browser = new DirBrowser(folder, ".dwf", action, argv);
            browser.scanDirectory();
            long total = browser.getCount();
            System.out.println("Total dwf: " + total);
            System.out.println("Total succesful dwf: "+ action.getSuccessfulCount());
            // Adding 0.0 forces floating-point division, so 8 of 10 prints 0.8; with no files it
            // prints NaN.
            System.out.println("Succesful rate: " + (action.getSuccessfulCount() / (0.0 + total)));
            watcher.stop();
            System.out.println("Time elasped: " + watcher.getTimeElapsed());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-file callback for DirBrowser: builds an ACAD job for the file in its own folder,
     * converts it, deletes the BMPs produced and counts the success. Any failure is printed and
     * swallowed, so the scan goes on to the next file.
     */
    static class ConvertAction implements DirBrowser.FileAction {

        private int successfulCount = 0;

        public void execute(DirBrowser browser, File file) throws ActionException {
            try {
                String folder = file.getParent();
                try {
                    Jobs jobs = JobBuilderFactory.getInstance(JobBuilderFactory.JobBuilderType.ACAD).buildJob(file.getAbsolutePath(), folder);
                    List<File> bmps = new DWF2BMPCmdHandler().doConversion(jobs.getJob(0), file);
                    System.out.println("!!!!! Success: " + file + ",generated " + bmps.size()+" bmp files.");
                    for (File bmp : bmps) {
                        FileUtils.forceDelete(bmp);
                    }
                    successfulCount ++;
                } catch (Exception e) {
                    System.out.println("###### Failed: "+file+":");
                }
                
            } catch (Exception e) {
                System.out.println("#### Failed: " + file.getAbsolutePath());
            }
        }

        public int getSuccessfulCount() {
            return successfulCount;
        }

    }
}
