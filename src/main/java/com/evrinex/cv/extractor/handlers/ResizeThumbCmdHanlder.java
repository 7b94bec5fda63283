/*
 * Handles the resizethumb command: it lists the .png keys under a root directory of a given bucket
 * and submits two resize conversion jobs for each. One job makes a 64x64 copy beside the source
 * with a .thumb suffix; the other makes a 256x256 copy with a .detail suffix. execute collects all
 * keys first, then turns each into a bucket URL and calls resizeThumb and resizeDetail, writing a
 * success or failure line per file to the client.
 */
package com.evrinex.cv.extractor.handlers;

import com.evrinex.cv.ConversionException;
import com.evrinex.cv.client.ConversionContext;
import com.evrinex.cv.client.ConvertClient;
import com.evrinex.cv.model.Input;
import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.model.JobsBuilder;
import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.Output;
import com.evrinex.cv.model.Parameter;
import com.evrinex.cv.model.job.InvalidJobException;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.model.job.JobFactory;
import com.evrinex.cv.util.S3Util;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.persistence.FileAction;
import com.evrinex.framework.persistence.FileActionExtensionFilter;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jets3t.service.model.S3Object;

public class ResizeThumbCmdHanlder implements INetServerCommandHandler
{
    public static final String COMMAND = "resizethumb";
    static Logger LOGGER = Logger.getLogger(ResizeThumbCmdHanlder.class);
    /**
     * Filled once in the static block and passed as the job parameters by resizeThumb;
     * detailResizeParams plays the same role for resizeDetail.
     */
    static Map<Parameter, String> thumbResizeParams = new HashMap<Parameter, String>();
    static Map<Parameter, String> detailResizeParams = new HashMap<Parameter, String>();

    static
    {
        thumbResizeParams.put(Parameter.Width, "64");
        thumbResizeParams.put(Parameter.Height, "64");

        detailResizeParams.put(Parameter.Width, "256");
        detailResizeParams.put(Parameter.Height, "256");
    }

    /**
     * Builds a Jobs holding one Resize job and runs it through ConvertClient. Returns true once
     * execute returns, and false on InvalidJobException or ConversionException, which are logged.
     * Each call uses a random UUID as the input id.
     */
    public boolean resizeThumb(String orgPngFile)
    {
        String outputUrl = orgPngFile + ".thumb";
        Job thumbJob = null;
        JobsBuilder jb = null;
        Jobs jobs = null;
        ConversionContext context = null;

        try
        {
            // The output URL is the input URL plus .thumb, so a source a.png yields a.png.thumb in
            // the same place.
            thumbJob = JobFactory.createJob(Operation.Resize, new Input(UUID.randomUUID().toString(), orgPngFile), thumbResizeParams, new Output[]
            { new Output("", outputUrl, Output.Type.S3FileURL) });
            jb = new JobsBuilder(thumbJob);
            jobs = jb.toJobs();
            context = new ConversionContext(jobs);
            ConvertClient.execute(context);
            
            LOGGER.info("send cv job to regenerate the thumb file - " + outputUrl + ", jobs xml - " + jobs.toXML());
            return true;
        }
        catch (InvalidJobException e)
        {
            LOGGER.error("bad job.", e);
        }
        catch (ConversionException e)
        {
            LOGGER.error(e);
        }

        return false;

    }

    /**
     * Same flow as resizeThumb with the 256x256 parameters and a .detail suffix; the two methods
     * share no state.
     */
    public boolean resizeDetail(String orgPngFile)
    {
        String outputUrl = orgPngFile + ".detail";
        Job detailJob = null;
        JobsBuilder jb = null;
        Jobs jobs = null;
        ConversionContext context = null;

        try
        {
            detailJob = JobFactory.createJob(Operation.Resize, new Input(UUID.randomUUID().toString(), orgPngFile), detailResizeParams, new Output[]
            { new Output("", outputUrl, Output.Type.S3FileURL) });
            jb = new JobsBuilder(detailJob);
            jobs = jb.toJobs();
            context = new ConversionContext(jobs);
            ConvertClient.execute(context);

            LOGGER.info("send cv job to regenerate the detail file - " + outputUrl + ", jobs xml - " + jobs.toXML());
            return true;
        }
        catch (InvalidJobException e)
        {
            LOGGER.error("bad job.", e);
        }
        catch (ConversionException e)
        {
            LOGGER.error(e);
        }

        return false;
    }

    @Override
    public void execute(String[] params, DataOutputStream ds) throws IOException
    {
        if (params.length < 2)
        {
            ds.writeBytes(usage() + "\r\n");
            ds.flush();
            return;
        }
        String bucket = params[0];
        String rootdir = params[1];
        // final so the anonymous action below can append to it; the whole listing completes before
        // any job is sent.
        final List<String> pngFiles = new ArrayList<String>();
        try
        {
            String filePattern = ".png";
            IFileDownloader downloader = FileFactory.getDownloaderInstance(FileFactory.PersistenceType.JETS3, bucket);
            downloader.getFileInfo(rootdir, new FileAction(new FileActionExtensionFilter(filePattern))
            {
                @Override
                public void execute(S3Object object)
                {
                    // Stores the raw key; it is combined with the bucket into a URL only when the
                    // jobs are built.
                    pngFiles.add(object.getKey());
                }
            });

            ds.writeBytes("There are " + pngFiles.size() + " " + filePattern + " files totally.\r\n");

            for (String pngFile : pngFiles)
            {
                String url = "";
                try
                {
                    url = S3Util.path2URL(bucket, pngFile);
                    boolean sent = resizeThumb(url);
                    // resizeDetail is evaluated before the &&, so it runs even when the thumb job
                    // failed; sent ends true only if both succeeded.
                    sent = resizeDetail(url) && sent;
                    if (sent)
                    {
                        ds.writeBytes("Send resize file '" + url + "' over.\r\n");
                    }
                    else
                    {
                        ds.writeBytes("Fail to send resize file '" + url + "'.\r\n");
                    }
                }
                catch (Exception e)
                {
                    // Any other exception for one file is logged, and the loop moves on to the
                    // next key.
                    LOGGER.warn("fail to send resize message for the thumb " + url, e);
                }
            }
        }
        catch (PersistenceException e)
        {
            // A failure to create the downloader or to list the directory sends only the exception
            // message to the client.
            ds.writeBytes(e.getMessage());
        }

        ds.flush();
    }

    @Override
    public String usage()
    {
        return "resize the specified bucket and root dir's thumbnail into 64x64, and detail file into 256x256," + "including *.png, usage:\n"
                + "resizethumb <bucket> <rootdir>";
    }
}
