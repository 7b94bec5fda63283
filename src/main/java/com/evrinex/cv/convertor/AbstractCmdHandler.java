/*
 * Runs one conversion command end to end: it parses the job XML from the parameters, downloads the
 * input (unpacking zip archives), calls the subclass's doConversion on each input file, uploads
 * the results, then writes marker and done files. Every outcome goes back to the caller on the
 * DataOutputStream as a four-byte length followed by UTF-8 XML, either a job result or an error
 * info. The static namingConversion bean, loaded once when the class is initialised, supplies
 * every remote URL used for outputs, error files and markers. On a conversion error, the error XML
 * is also uploaded to the job's error file URL and to a copy named by its error code.
 */
package com.evrinex.cv.convertor;

import com.evrinex.cv.convertor.image.ImageConvertCmdHandler;
import com.evrinex.cv.error.AbstractConversionErrorCause;
import com.evrinex.cv.error.ConversionIOError;
import com.evrinex.cv.error.EngineConvertError;
import com.evrinex.cv.error.ErrorInfo;
import com.evrinex.cv.error.ErrorInfoBuilder;
import com.evrinex.cv.error.InternalConversionError;
import com.evrinex.cv.model.JobResult;
import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.Output;
import com.evrinex.cv.model.job.InvalidJobException;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.naming.OutputFile;
import com.evrinex.cv.naming.OutputNamingConversion;
import com.evrinex.cv.util.CVUtil;
import com.evrinex.cv.util.OutputNamingUtil;
import com.evrinex.cv.util.ZipFile;
import com.evrinex.framework.Initializer;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.spring.Spring;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.seek.common.entry.Link;

import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The command handler of the conversion application.common logic is implemented
 * here.Subclass will implement the"doConversion"function to do the real work.
 *
 * This class will call "doConversion"function to do the conversion &print
 * the output information after conversion under different cases.
 */
public abstract class AbstractCmdHandler implements INetServerCommandHandler {

    private static final Logger LOGGER = Logger.getLogger(AbstractCmdHandler.class);
    
    /**
     * Set once by the static block below and left null if that block fails; every naming step in
     * this class reads it.
     */
    public static OutputNamingConversion namingConversion = null;
    
    static {
        try {
            // A failure here is only logged, so the class still loads and namingConversion keeps
            // its null value.
            Initializer.init();
            namingConversion = (OutputNamingConversion) Spring.getBean("namingConversion");
        } catch (Exception e) {
            LOGGER.error("fail to get bean 'namingConversion' from spring", e);
        }
    }
    
    /**
     * Job failures become replies rather than exceptions: a bad job XML gets an error reply and
     * returns at once, an AbstractConversionErrorCause also uploads error files, and any other
     * exception is wrapped as an InternalConversionError reply.
     */
    public void execute(String[] params, DataOutputStream ds)
            throws IOException {
        String jobXml = CVUtil.paramsToStr(params);
        Job job = null;
        try {
            // A malformed job replies and returns before the stopwatch starts, so the final timing
            // log below is never written for it.
            job = Job.fromXML(jobXml);
        } catch (Exception t) {
            InternalConversionError error = new InternalConversionError(
                    "job xml is invalid", t);
            LOGGER.error("Bad job xml:" + jobXml);
            printConversionException(ds, ErrorInfoBuilder.toErrorInfo(error, true));
            return;
        }
        LOGGER.info("Start to process job :\r\n" + job.toXML());

        // The stopwatch gives the elapsed time reported in the result XML and in the final log,
        // while startTimestamp is handed to postProcess for the time written into the .done file.
        StopWatch watcher = new StopWatch();
        watcher.start();
        long startTimestamp = System.currentTimeMillis();
        String resultDesc = null;
        String uploadUrl = "";
        try {
        	// Writes the optional .sta start marker before anything is downloaded, so a naming or
        	// upload failure here already takes the error branch.
        	preProcess(job);
        	
            // download the input file.if it is zip file, it will be unzipped
            List<File> localInputFiles = downloadFiles(job);
            LOGGER.info("Download files Over, totally download '"
                    + localInputFiles.size() + "' files.");

            // do conversion, and generate target files
            List<File> localOutputFiles = new ArrayList<File>();
            // Each input may yield several outputs, and all are gathered in order into one list; a
            // zip of 2 files each giving 3 outputs yields 6.
            for (File f : localInputFiles) {
                List<File> outFiles = doConversion(job, f);
                StringBuilder fileStr = new StringBuilder();
                for (File out : outFiles) {
                    localOutputFiles.add(out);
                    fileStr.append(out.getAbsolutePath());
                    fileStr.append(";");
                }
                LOGGER.info("Converting over for input file '"
                        + f.getAbsolutePath()
                        + "', and generated files count '" + outFiles.size()
                        + "' output file list '" + fileStr + "'.");
            }
            // An empty list, whether from no inputs or no outputs, fails the job with a
            // conversion-fail engine error that is handled by the error branch below.
            if (CVUtil.isNullOrEmpty(localOutputFiles)) {
                throw new EngineConvertError(
                        ErrorInfoBuilder.ERROR_CODE_CONVERSION_FAIL, job
                                .getOperation().name(), "No Output Generated",
                        new Exception("There are not any files rendered from '"
                                + job.getInputURL() + "'."));
            }

            // remove the old error file
            try{
                // A stale error file from an earlier failed run is removed before success is
                // published; failing to remove it only logs a warning.
                removeErrorFile(job);
            }catch(Exception ex){
                LOGGER.warn("fail to remove the old error file", ex);
            }
            
            // upload output files to some place, and record the output file
            // path
            uploadUrl = uploadFiles(job, localOutputFiles);
            // Runs after the upload, so the .done file and end marker are written only once the
            // outputs are in place.
            postProcess(job, localInputFiles, localOutputFiles, startTimestamp);
            try {
                // Only the first declared output's id and type are reported, paired with the
                // single URL that uploadFiles returned.
                resultDesc = printJobResult(ds, job.getOperation(), job.getID(),
                        watcher.getTimeElapsed(), job.getOutputs()[0].getId(),uploadUrl, job.getOutputs()[0].getType());
            } catch (Exception e) {
                // A failed write of the reply is rewrapped so it enters the error branch below,
                // which then tries to write an error reply instead.
                throw new InternalConversionError("Net connection exception : " +
                        "the conversion job result xml can't be output", e);
            }
        } catch (AbstractConversionErrorCause e) {
            // Stays null only if building the ErrorInfo itself throws; then no reply is written
            // and only an internal error is logged.
            ErrorInfo error = null;
            try {
                LOGGER.warn(
                        "Get error when processing job, error code : "
                                + e.getErrorCode(), e);
                error = ErrorInfoBuilder.toErrorInfo(e, true);
                String errorUploadURL = namingConversion.nameOutputFile(job).getOutputErrorFileUrl();
                
                // remove the old error file
                try{
                    removeErrorFile(job);
                }catch(Exception ex){
                	LOGGER.warn("fail to remove the old error file", ex);
                }
                
                // upload error file to "genericErrorFileUrl"
                try {
                    FileManager.upload(error.toXML().getBytes(), errorUploadURL);
                } catch (AbstractConversionErrorCause e2) {
                    String msg = "can't upload the error message to "
                            + errorUploadURL
                            + ", should be net connection excetion";
                    LOGGER.error(msg, e2);
                    // When the first upload fails, the reported error is replaced by an internal
                    // error about that upload, and its code is what names the second file and what
                    // the caller receives.
                    error = ErrorInfoBuilder.toErrorInfo(
                            new InternalConversionError(msg, e2), true);
                }
                
                // upload error file to "# errorCode #"
                String codeNamedErrorFileUrl = OutputNamingUtil.buildDetailErrorURL(errorUploadURL, error.errorCode);
                // Failure of this second upload is only logged by the catch below; the finally
                // block still sends the error reply.
                FileManager.upload(error.toXML().getBytes(), codeNamedErrorFileUrl);
            } catch (Exception e1) {
                LOGGER.error(ErrorInfoBuilder.getStackTraceInfo(e1));
            } finally {
                try {
                    if (error != null) {
                        resultDesc = printConversionException(ds, error);
                    }else{
                    	LOGGER.error("Internal Error: error message is not generated, check the program!!!");
                    }
                } catch (Exception ioe) {
                    LOGGER.error("Internal Error: can't output the exception message to caller!!!", ioe);
                }
            }
        } catch (Exception e) {
        	// if it can't be handled or exception other than "AbstractConversionErrorCause"
        	LOGGER.error("Internal error : some exception can't hanlding or not expecting!!!", e);
            // Any exception outside the conversion error hierarchy becomes a generic internal
            // error reply; a failed write is only logged.
            try {
                resultDesc = printConversionException(ds, ErrorInfoBuilder.toErrorInfo(
                        new InternalConversionError("Internal error when processing job", e), true));
            } catch (Exception ioe) {
                LOGGER.error("Internal Error: can't output the exception message to caller!!!", ioe);
            }
        } finally {
            watcher.stop();
            StringBuilder msg = new StringBuilder("Job processed over, time used ");
            msg.append(watcher.getTimeElapsed()).append("ms, job result as - ")
               .append(resultDesc == null ? "" : resultDesc.replaceAll("\r|\n", ""));
            LOGGER.info(msg.toString());
        }
    }
    
    /**
     * Only when cv.create.start.file is true, uploads an empty .sta marker into the output folder.
     * Thumbnail jobs name it from the input's extracted file name, giving folder + "/" + name +
     * ".sta"; other operations pass the input URL and the real file name plus ".sta" through
     * OutputNamingUtil.hashFileName.
     */
    private void preProcess(Job job) throws ConversionIOError, InternalConversionError {
    	if (PropertiesManager.getProperties().getBooleanProperty("cv.create.start.file", false)) {
	    	String uploadFolder = namingConversion.nameOutputFile(job).getOutputFileUrl();
	    	String uploadURL = null;
	    	try {
	    		if (job.getOperation() == Operation.GenerateThumnail) {
	    			uploadURL = uploadFolder + "/" + IOUtils.extractFilename(job.getInputURL()) + ".sta";
	    		} else {
	    			uploadURL = uploadFolder + "/" + OutputNamingUtil.hashFileName(job.getInputURL(), IOUtils.getRealFileName(job.getInputURL()) + ".sta");
	    		}
			} catch (IOException e) {
				// uploadURL is still null here, since the exception comes from the step that
				// builds it.
				throw new ConversionIOError(uploadURL, e);
			}
	    	FileManager.upload("".getBytes(), uploadURL);
    	}
    }
    
    /**
     * Removes the error file at the URL the naming bean gives for this job.
     */
    private void removeErrorFile(Job job){
        String errorURL = namingConversion.nameOutputFile(job).getOutputErrorFileUrl();
        FileManager.removeFile(errorURL);
    }

    /**
     * Order matters: metadata first, since the thumbnail needs its PNG paths, then the .done file
     * written next to the .meta location, then the optional .end marker.
     */
    private void postProcess(Job job, List<File> localInputFiles, List<File> localOutputFiles, long startTimestamp)
            throws InternalConversionError, EngineConvertError, ConversionIOError {
    	
    	MetaOutput metaOutput = null;
        // With the default generateMetaData this stays null, so no thumbnail and no .done file are
        // produced unless a subclass overrides it.
        if (job.isGenerateMetadata()) {
            metaOutput = generateMetaData(job, localInputFiles, localOutputFiles);
        }
        
        // generate thumbnail
        if(job.isGenerateThumbnail() && metaOutput != null &&
        		metaOutput.remotePngOutput != null &&
        		metaOutput.localPngOutput != null){
        	// Needs both the local and the remote PNG paths from the metadata step; if either is
        	// missing the thumbnail is skipped without error.
        	generateThumbnail(job, metaOutput.localPngOutput, metaOutput.remotePngOutput);
        }
        
        // output finish information
        Date date = new Date();
        // The .done body has a yyyy/MM/dd HH:mm:ss timestamp, the milliseconds since execute
        // began, and the host IP; an unknown host only drops the IP line.
        StringBuilder builder = new StringBuilder("Done timestamp : ");
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        builder.append(dateFormater.format(date)).append("\r\n");
        long timeused = System.currentTimeMillis() - startTimestamp;
        builder.append("time used : ").append(timeused).append("ms").append("\r\n");
        try {
            InetAddress addr = InetAddress.getLocalHost();
            builder.append("hostip : ").append(addr.getHostAddress());
        } catch (UnknownHostException e) {
        	LOGGER.error(e);
        }
        // jobs without metadata have no .meta to mark done
        if (metaOutput != null) {
            // The .done URL is the meta location with ".meta" replaced; String.replace changes
            // every occurrence, not just the extension.
            FileManager.upload(builder.toString().getBytes(), metaOutput.metaLocation.replace(".meta", ".done"));
        }
        
        // Same rule as preProcess, with ".end" in place of ".sta".
        if (PropertiesManager.getProperties().getBooleanProperty("cv.create.start.file", false)) {
	    	String uploadFolder = namingConversion.nameOutputFile(job).getOutputFileUrl();
	    	String uploadURL = null;
	    	try {
	    		if (job.getOperation() == Operation.GenerateThumnail) {
	    			uploadURL = uploadFolder + "/" + IOUtils.extractFilename(job.getInputURL()) + ".end";
	    		} else {
	    			uploadURL = uploadFolder + "/" + OutputNamingUtil.hashFileName(job.getInputURL(), IOUtils.getRealFileName(job.getInputURL()) + ".end");
	    		}
			} catch (IOException e) {
				throw new ConversionIOError(uploadURL, e);
			}
	    	FileManager.upload("".getBytes(), uploadURL);
    	}
    }

    /**
     * generate thumbnail File
     * @param job
     * @param localPictureFile
     * @param pictureURL
     * @throws InternalConversionError
     * @throws EngineConvertError
     * @throws ConversionIOError
     */
    protected void generateThumbnail(Job job, String localPictureFile, String pictureURL)
    						throws InternalConversionError, EngineConvertError, ConversionIOError{
    	try {
			// Builds a copy of the job whose input URL is the remote picture and passes it, with
			// the local file, to the image handler; a failure to build that job becomes an
			// internal error.
			ImageConvertCmdHandler.extractThumbnail(job.replaceInputURL(pictureURL), new File(localPictureFile));
		} catch (InvalidJobException e) {
			throw new InternalConversionError("Fail to build job", e);
		}
    }
    
    /**
     * Generate meta data for the conversion job
     * @param job
     * @param localInputFiles
     * @param localOutputFiles
     * @return MetaOutput
     * @throws InternalConversionError
     * @throws EngineConvertError
     * @throws ConversionIOError
     */
    protected MetaOutput generateMetaData(Job job, List<File> localInputFiles, List<File> localOutputFiles)
            throws InternalConversionError, EngineConvertError, ConversionIOError{
        // The default returns no metadata; subclasses override this to return a MetaOutput with
        // the meta location and PNG paths.
        return null;
    }

    /**
     * Frames the reply as a big-endian four-byte length followed by the UTF-8 bytes; the length
     * counts bytes, not characters, so a 120-byte XML is sent as 00 00 00 78 then the 120 bytes.
     */
    private String printJobResult(DataOutputStream ds, Operation op,
            String jobId, long etc, String outputId, String uploadUrl, Output.Type type) throws IOException {
        JobResult jobResult = new JobResult(op, jobId, etc, new Output[]{new Output(outputId, uploadUrl, type)});
        String xml = jobResult.toXML();
        byte[] bytes = xml.getBytes("UTF-8");
        ds.writeInt(bytes.length);
        ds.write(bytes);
        ds.flush();
        return xml;
    }

    /**
     * Uses the same length-prefixed framing as printJobResult; the returned XML is what the final
     * log line prints.
     */
    private String printConversionException(DataOutputStream ds, ErrorInfo error)
            throws IOException {
        String xml = error.toXML();
        byte[] bytes = xml.getBytes("UTF-8");
        ds.writeInt(bytes.length);
        ds.write(bytes);
        ds.flush();
        return xml;
    }

    /**
     * Called once per downloaded input file; the returned files from all calls are uploaded
     * together, and an empty total fails the job.
     */
    protected abstract List<File> doConversion(Job job, File localInputFile)
            throws EngineConvertError, InternalConversionError;

    /**
     * Folder outputs upload nothing here and just return the folder URL. File outputs upload only
     * the first local file; zip outputs pack all local files into the first file's path plus
     * ".zip", with entries placed under FileManager.removeExt of the remote file name. Any other
     * type uploads nothing but still returns the URL.
     */
    private String uploadFiles(Job job, List<File> localOutputFiles)
            throws ConversionIOError, InternalConversionError {
        OutputFile outputFile = namingConversion.nameOutputFile(job);
        
        if (outputFile.getOutputType() == Output.Type.S3FolderURL) {
            LOGGER.info("The output type is folder ");
            return outputFile.getOutputFileUrl();
        }

        String uploadURL = outputFile.getOutputFileUrl();
        try {
            if (outputFile.getOutputType() == Output.Type.S3FileURL) {
                FileManager.upload(localOutputFiles.get(0), outputFile.getOutputFileUrl());
            } else if (outputFile.getOutputType() == Output.Type.S3ZipURL) {
                String zipFile = localOutputFiles.get(0) + ".zip";
                String zipBasePath = FileManager.removeExt(IOUtils.extractFilename(uploadURL));
                ZipFile.zip(localOutputFiles, zipFile, zipBasePath);
                FileManager.upload(new File(zipFile), uploadURL);
            }
        } catch (Exception e) {
            // Any upload or zip failure, including an empty output list, is reported as an IO
            // error against the target URL.
            throw new ConversionIOError(uploadURL, e);
        }
        LOGGER.info("Upload files completed, to '" + uploadURL + "' over, upload count '" + localOutputFiles.size() + "'.");
        return uploadURL;
    }

    /**
     * Downloads to a local name made of the operation name and job ID, e.g. GenerateThumnail with
     * ID 42 gives GenerateThumnail42. A zip is unpacked into its files, except for
     * GeneralContentExtract, which receives the archive itself.
     */
    protected List<File> downloadFiles(Job job) throws ConversionIOError, InternalConversionError {
        List<File> result = new ArrayList<File>();
        // download the file
        File file = FileManager.download(job.getInputURL(), job.getOperation().name() + job.getID());
        if (ZipFile.isZipFile(file.getAbsolutePath()) && job.getOperation() != Operation.GeneralContentExtract) {
            try {
                result = ZipFile.unZip(file);
            } catch (IOException e) {
                throw new ConversionIOError("UnZip IOException when download file: " + job.getInputURL(), e);
            }
        } else {
            result.add(file);
        }
        return result;
    }
    
    /**
     * Marshals the link into a standalone UTF-8 XML string; both namespace prefixes are set before
     * marshall so the link's elements are written with them. The string is taken before the
     * finally block closes the writers, and errors while closing are ignored.
     */
    protected String linkToXML(Link link) throws IOException {
        Writer writer = null;
        XMLWriter xmlWriter = null;
        try {
            writer = new CharArrayWriter();
            xmlWriter = new XMLWriter(writer);
            xmlWriter.startDocument("UTF-8", false);
            xmlWriter.setPrefix("A", "urn:schemas-autodesk-com:partatom");
            xmlWriter.setPrefix("", "http://www.w3.org/2005/Atom");
            link.marshall(xmlWriter);
            xmlWriter.endDocument();
            xmlWriter.flush();
            return writer.toString();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {}
            }
            if (xmlWriter != null) {
                try {
                    xmlWriter.close();
                } catch (IOException e) {}
            }
        }
    }
}
