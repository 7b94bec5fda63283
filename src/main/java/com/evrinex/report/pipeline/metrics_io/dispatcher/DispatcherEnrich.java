/*
 * Handles an enrich message by running a fixed chain of local-folder stages for one day and
 * metrics type: download the raw logs, merge them, fetch the product entries they refer to, build
 * an additional-info log, enrich the merged logs with it, then upload the result and announce
 * completion. Each stage reads the folder the previous stage wrote. Each stage is called even when
 * an earlier one returned false; a false result only suppresses the completion message.
 */
package com.evrinex.report.pipeline.metrics_io.dispatcher;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.report.pipeline.message.MsgEnrich;
import com.evrinex.report.pipeline.message.MsgEnrichComplete;
import com.evrinex.report.tools.entrymerger.EnrichMetricsLogs;
import com.evrinex.report.tools.entrymerger.GenerateAdditionalInfosMetricsLog;
import com.evrinex.report.tools.merger.MergeMetricsLogs;
import com.evrinex.report.tools.sync.SyncMetricsLogs;
import com.evrinex.report.tools.sync.SyncProductEntriesByMetricsLogs;
import com.evrinex.report.tools.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class DispatcherEnrich implements IMessageDispatcher {
    private static Logger LOGGER = Logger.getLogger(DispatcherEnrich.class);
    public static String Topic = "MetricsMsgEnrich";

    /**
     * Shared by all calls and used to build path segments. The pattern contains slashes, so a day
     * becomes three nested folders. Because of the Los Angeles zone, an instant shortly after
     * midnight UTC is filed under the previous day.
     */
    protected static SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");

    static {
        formatter.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
    }

    @Override
    public boolean process(Message message) {
        LOGGER.info("Receive message, start enrich processing " + message.getMessage());

        // The cast succeeds only if the XML root is the metrics-message-enrich alias; a
        // ClassCastException here, or an XStream error on bad XML, leaves process.
        MsgEnrich msgEnrich = (MsgEnrich) MsgEnrich.fromXML(message.getMessage());
        List<String> logs = msgEnrich.getLogs();

        Date time = msgEnrich.getDate();

        // Stays true only if every stage reports success; it decides whether the completion
        // message is sent, not what process returns.
        boolean processStatus = true;
        LOGGER.info("download original logs from s3 , " + msgEnrich.getLocation());
        if (!syncLogsFromS3(msgEnrich.getMetricsType(), time, logs)) {
            LOGGER.info("failure download original logs from S3, " + msgEnrich.getLocation());
            processStatus = false;
        }

        LOGGER.info("Merge the same metrics type logs together, " + msgEnrich.getLogs());
        if (!mergeMetricsLogs(msgEnrich.getMetricsType(), time)) {
            processStatus = false;
        }

        LOGGER.info("download product entries xml base on productURL from S3 " + msgEnrich.getLogs());
        if (!syncProductEntries(msgEnrich.getMetricsType(), time)) {
            processStatus = false;
        }

        LOGGER.info("enrich the origianal logs with additional information logs " + msgEnrich.getLogs());
        if (!generateEnrichMetricsLogs(msgEnrich.getMetricsType(), time)) {
            processStatus = false;
        }

        if (!uploadEnrichMetricsLogs(msgEnrich.getMetricsType(), time)) {
            processStatus = false;
        }

        if (processStatus) {
            sendEnrichCompleteMsg(msgEnrich.getMetricsType(), time);
        }

        // Returns true whatever the stages reported and whether or not the completion message went
        // out.
        return true;
    }

    /**
     * Downloads the listed logs into w3c-original/<day>/<type> using the downloader from
     * FileFactory; returns false on a false result or on any exception, which is logged.
     */
    protected boolean syncLogsFromS3(String metricsType, Date time, List<String> logs) {
        String timeString = formatter.format(time);


        SyncMetricsLogs syncer = new SyncMetricsLogs();
        syncer.setOutputFolder("/data/metrics/w3c-original/" + timeString + "/" + metricsType);
        try {
            if (syncer.download(logs, FileFactory.getDownloaderInstance())) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("Download original logs failure", e);
            return false;
        }
    }

    /**
     * Merges the raw logs of w3c-original/<day>/<type> into w3c-merged; only IOException is
     * caught, so other exceptions leave process.
     */
    protected boolean mergeMetricsLogs(String metricsType, Date time) {
        String timeString = formatter.format(time);

        MergeMetricsLogs merger = new MergeMetricsLogs(timeString);
        merger.setInputFolder("/data/metrics/w3c-original/" + timeString + "/" + metricsType);
        merger.setOutputFolder("/data/metrics/w3c-merged/" + "/" + timeString + "/" + metricsType);
        try {
            merger.merge();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the merged logs and writes the product entries they reference into
     * product-entries/<day>/<type>; IOException and PersistenceException are logged and give
     * false.
     */
    protected boolean syncProductEntries(String metricsType, Date time) {
        String timeString = formatter.format(time);

        SyncProductEntriesByMetricsLogs syncer = new SyncProductEntriesByMetricsLogs(timeString);
        syncer.setInputFolder("/data/metrics/w3c-merged/" + timeString + "/" + metricsType);
        syncer.setOutputFolder("/data/metrics/product-entries/" + timeString + "/" + metricsType);

        try {
			syncer.sync();

			return true;
		} catch (IOException e) {
			LOGGER.error("sync product entries failure," , e);
			return false;
		} catch (PersistenceException e) {
			LOGGER.error("Sync product entries failure", e);
			return false;
		}
    }

    /**
     * The additional-info file must be built from the product entries first, because the enricher
     * then reads that same file alongside the merged logs and writes w3c-enriched/<day>/<type>.
     * Returns true unconditionally, and any exception from either step propagates.
     */
    protected boolean generateEnrichMetricsLogs(String metricsType, Date time) {
        String timeString = formatter.format(time);

        GenerateAdditionalInfosMetricsLog generater = new GenerateAdditionalInfosMetricsLog(formatter.format(time));
        generater.setInputFolder("/data/metrics/product-entries/" + timeString + "/" + metricsType);
        generater.setOutputFile("/data/metrics/w3c-additional/" + timeString + "/" + metricsType + "/additional.log");
        generater.generate();

        EnrichMetricsLogs enricher = new EnrichMetricsLogs(timeString);
        enricher.setInputFolder("/data/metrics/w3c-merged/"  + timeString + "/" + metricsType);
        enricher.setOutputFolder("/data/metrics/w3c-enriched/" + timeString + "/" + metricsType);
        enricher.setAdditionalInfoFile("/data/metrics/w3c-additional/" + timeString + "/" + metricsType + "/additional.log");

        enricher.enrich();

        return true;
    }

    /**
     * Uploads each file in the local enriched folder for this type under the day folder plus the
     * bare file name, dropping the type segment: <day>/<type>/x.log is uploaded as
     * w3c-enriched/<day>/x.log.
     */
    protected boolean uploadEnrichMetricsLogs(String metricsType, Date time) {
        String timeString = formatter.format(time);

        try {
            IFileUploader uploader = FileFactory.getUploaderInstance();

            String s3W3cEnrichedFolder = "/data/metrics/w3c-enriched/" + timeString + "/";
            String localEnrichedFolder = "/data/metrics/w3c-enriched/" + timeString + "/" + metricsType;
            List<String> fileList = FileUtils.getFileListUnderFolder(localEnrichedFolder);

            for (String f : fileList) {
                // Try-with-resources closes each stream. The first exception ends the loop, and
                // files already uploaded stay where they are.
                try (FileInputStream inputStream = new FileInputStream(f)) {
                    String s3FileName = s3W3cEnrichedFolder + new File(f).getName();

                    uploader.upload(s3FileName, inputStream);
                }
            }

            return true;
        } catch (PersistenceException e) {
            LOGGER.error("Error", e);
            return false;
        } catch (IOException e) {
            LOGGER.error("Error in read files", e);
            return false;
        }
    }

    /**
     * Sends MsgEnrichComplete, with the day folder as location, on the MetricsMsgEnrichComplete
     * topic, trying up to three times with no pause between attempts. Only JMSException is
     * retried, and after the third failure the method just logs an error.
     */
    protected void sendEnrichCompleteMsg(String metricsType, Date time) {
        MsgEnrichComplete enrich = new MsgEnrichComplete();
        enrich.setDate(time);
        enrich.setLocation("/data/metrics/w3c-enriched/" + formatter.format(time));
        enrich.setMetricsType(metricsType);

        int retryCount = 3;
        while (retryCount > 0) {
            try {
                new Message("MetricsMsgEnrichComplete", enrich.toXML()).send();

                return;
            } catch (JMSException e) {
                retryCount--;

                LOGGER.warn("Can't send out SQS message", e);
            }
        }

        LOGGER.error("Can't send SQS message");
    }


}
