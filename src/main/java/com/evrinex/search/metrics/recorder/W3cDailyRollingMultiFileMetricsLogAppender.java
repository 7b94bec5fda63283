/*
 * Writes metrics into one W3C-style log file per metric type and starts a new file for a type on
 * its first append of each calendar day. Every method is static and synchronized on the class. A
 * static map holds the one open writer per type, and all calls share it. Append calls create on
 * first use of a type, then roll, then writes and flushes one line, so roll can swap the writer
 * before the lookup.
 */
package com.evrinex.search.metrics.recorder;

import com.evrinex.framework.util.DateUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.model.IMetricFields;
import com.evrinex.search.metrics.model.MetricType;
import com.evrinex.search.metrics.model.WebContextMetric;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class W3cDailyRollingMultiFileMetricsLogAppender {

    private final static Logger LOGGER = Logger.getLogger(W3cDailyRollingMultiFileMetricsLogAppender.class);

    private final static String strDelimiter = "\t";
    private final static String strVersion = "#Version: 1.0";
    private final static String strDate = "#Date: ";
    private final static String strFields = "#Fields: ";
    private final static String fileExtension = ".log";

    private static W3cDailyRollingMultiFileMetricsLogAppender instance = new W3cDailyRollingMultiFileMetricsLogAppender();
    // store a reference to each file we write to.
    private static HashMap<MetricType, W3cBufferedWriter> logFileHandles = new HashMap<MetricType, W3cBufferedWriter>();

    private W3cDailyRollingMultiFileMetricsLogAppender() {
        // prevent class instantiation
    }


    public synchronized static void append(Metric m){
        if(!logFileHandles.containsKey(m.getType())){
            //creates a file for us, and populates hashmap for future calls
            create(m);
        }
        roll(m);

        W3cBufferedWriter handle = null;
        String metricsDataToWrite = m.toString();
        try {
            handle = logFileHandles.get(m.getType());
            // The handle is null only when opening the file failed, since create logs its
            // IOException and leaves no map entry.
            if(handle!=null){
                handle.append(metricsDataToWrite);
                handle.newLine(); //separate every line with a line
            } else {
                LOGGER.info("Curiously; there was no file handle to write metrics data for. Metic Type: " + m.getType().toString());
            }
        }catch(IOException ioe) {
            LOGGER.error("unable to append to metrics file for"+ m.getType().toString(), ioe);
        } finally{
            try{
                if(handle!=null){
                    // Flushing after every line puts each metric in the file at once rather than
                    // when the buffer fills.
                    handle.flush();
                }
            }catch (IOException ioe) {
                StringBuilder sb = new StringBuilder();
                sb.append("failed to flush data for metrics type: ");
                sb.append("<type>" + m.getType().toString()+"</type>");
                sb.append("<data>" + metricsDataToWrite +"</data>");
                LOGGER.error(sb.toString(), ioe);
            }
        }
    }

    /**
     * Opens the type's file in append mode and maps the writer before writing the header. The
     * created date is the file's last-modified time when the file exists, else now. So a file last
     * written yesterday rolls within the same append. The header is written in both cases, so
     * reopening an existing file adds another header block.
     */
    private synchronized static void create(Metric m){
        try{
            boolean bAppend=true;
            String fileName = getFileNameNoExtension(m.getType())+ fileExtension;
            File f = new File(fileName);
            if(f.exists()){
                Date date = new Date(f.lastModified());
                W3cBufferedWriter handle = new W3cBufferedWriter(new FileWriter(fileName, bAppend), date);
                logFileHandles.put(m.getType(), handle);
            } else {
                long now=  System.currentTimeMillis();
                Date date = new Date(now);
                W3cBufferedWriter handle = new W3cBufferedWriter(new FileWriter(fileName, bAppend), date);
                logFileHandles.put(m.getType(), handle);
            }
            writeHeader(m);
        }catch(IOException ioe) {
            LOGGER.error("unable to write to metrics log file for "+ m.getType().toString(), ioe);
        }
    }

    /**
     * Runs only when a writer exists and timeIsUp reports a new day. It closes and unmaps the
     * writer, then renames <name>.log to <name>.<date from DateUtil>.log, deleting any file
     * already at that name. Finally it calls create for a fresh file and header.
     */
    private synchronized static void roll(Metric m){
        MetricType type = m.getType();
        if(logFileHandles.get(type)!=null && timeIsUp(type)){
            try{
                close(m.getType());
                String renameFilename =getFileNameNoExtension(m.getType()) + fileExtension;
                String toFilename = getFileNameNoExtension(m.getType()) +"."+ DateUtil.getW3cLogFileDate() +fileExtension;
                File fromFile = new File(renameFilename);
                File toFile = new File(toFilename);
                if(toFile.exists()){
                    toFile.delete();
                }
                boolean result = fromFile.renameTo(toFile);
                if(!result) {
                    LOGGER.info("failed to rename metrics log file for type "+ m.getType().toString());
                }
                create(m);
            }catch(SecurityException se) {

            }
        }
    }

    /**
     * Writes the version line, the date line and the #Fields line, then a blank line, and flushes
     * so the header comes before any metric line.
     */
    private synchronized static void writeHeader(Metric m) {
        try{
            //look up the writer for this metric type
            BufferedWriter handle = logFileHandles.get(m.getType());
            // Throwing here sends a missing writer down the same logged IOException path as a
            // failed write.
            if(handle==null){
                throw new IOException("File not found in logfile hashmap ?"+ m.getType().toString());
            }
            //write the header for the file
            handle.append(strVersion);
            handle.newLine();
            handle.append(strDate + DateUtil.getW3cHeaderDate());
            handle.newLine();
            writeHeaderFields(handle,m); //places fields after header
            handle.newLine();
            handle.flush();
        }catch(IOException ioe){
            LOGGER.error("could not write header to w3c log file. ", ioe );
        }
    }

    /**
     * The path is <com.evrinex.logs.dir>/metrics/<type>; with a directory of /logs and type X, the
     * active file is /logs/metrics/X.log.
     */
    private synchronized static String getFileNameNoExtension(MetricType type){
        return PropertiesManager.getProperties().getProperty("com.evrinex.logs.dir")+"/metrics/"+type.toString();
    }

    /**
     * Column names are the web context names first, when the metric asks for them, then the type's
     * own field names, each followed by a tab. Nothing is written when the type has no field list.
     */
    private synchronized static void writeHeaderFields(BufferedWriter handle, Metric m)
    {
        try{
            StringBuilder sb = new StringBuilder();
            sb.append(strFields);
            if(m.logWebContextFields()){
                for(WebContextMetric wcf : WebContextMetric.values()){
                    sb.append(wcf.toString()+strDelimiter);
                }
            }
            m.getType();
            IMetricFields[] fieldList = MetricType.getFields(m.getType());
            if(fieldList!=null){
                for(IMetricFields mf : fieldList){
                    sb.append(mf.toString()+strDelimiter);
                }
                handle.append(sb.toString());
                handle.newLine();
            } else {
                LOGGER.error("MetricType was not set on Metric object. Did you mean to use the local or remote metrics capture method instead?");
            }
        }catch(IOException ioe){
            LOGGER.error("failed to write webcontext header fields to w3c log file", ioe);
        }
    }

    /**
     * The entry is removed in finally, so even after a failed close the next append for this type
     * creates a new writer.
     */
    private synchronized static void close(MetricType type){
        try{
            W3cBufferedWriter handle = logFileHandles.get(type);
            if(handle!=null){
                handle.close();
            }
        }catch(IOException ioe){
            LOGGER.error("unable to close file for metrics type"+type.toString(), ioe);
        } finally{
            logFileHandles.remove(type);
        }
    }
    
    public synchronized static void flush(MetricType type){
        try{
            W3cBufferedWriter handle = logFileHandles.get(type);
            if( handle != null )
            {
                handle.flush();
            }
        }catch(IOException ioe){
            LOGGER.error("unable to close file for metrics type"+type.toString(), ioe);
        }
    }    

    /**
     * Compares the year and day-of-year of the created date and the current time in one fixed time
     * zone, so a file rolls at that zone's midnight, not after 24 hours. For example, a file
     * created at 23:50 and checked at 00:05 the next day gives true. The type must already have a
     * writer; roll checks this first.
     */
    public synchronized static boolean timeIsUp(MetricType type){
        W3cBufferedWriter handle = logFileHandles.get(type);
        Calendar logStart = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
        logStart.setTime(handle.getCreatedDate());
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
        if((now.get(Calendar.YEAR) == logStart.get(Calendar.YEAR)) && (now.get(Calendar.DAY_OF_YEAR) == logStart.get(Calendar.DAY_OF_YEAR))){
            return false;
        }else{
            return true;
        }
    }
}
