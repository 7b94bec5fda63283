/*
 * Runs conversion jobs on an external net-console engine over pipe connections borrowed from
 * ResourceManager pool 1. doConversion asks the subclass for a console name, and convert then
 * checks out a connection, restarts it after too many uses, sends the job as one line of XML, and
 * turns the reply into output files or a typed error. The per-name use counter and the map of busy
 * connections are static, shared by all subclasses, and guarded by the class lock. A watcher
 * thread also takes that lock and closes connections that have been busy too long.
 */
package com.evrinex.cv.convertor;

import com.evrinex.cv.error.EngineConvertError;
import com.evrinex.cv.error.ErrorInfoBuilder;
import com.evrinex.cv.error.InternalConversionError;
import com.evrinex.cv.model.JobResult;
import com.evrinex.cv.model.Output;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.rm.PipeConnection;
import com.evrinex.framework.rm.ResourceManager;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class NetConsoleBasedCmdHandler extends AbstractCmdHandler {

    String engineName;

    protected NetConsoleBasedCmdHandler(String engineName) {
        this.engineName = engineName;
    }

    private static Logger LOGGER= Logger
            .getLogger(NetConsoleBasedCmdHandler.class);

    /**
     * Counts checkouts per console name, not per connection, so every connection under one name
     * adds to the same count.
     */
    static Map<String,Integer> CheckOutCounter = new HashMap<String,Integer>();

    /**
     * With the default 60, the 61st checkout of a name raises the count to 61 and triggers a
     * restart.
     */
    protected static int MaxCheckoutNumber = PropertiesManager.getProperties().getIntProperty("netconsole.restart.max.count", 60);

    /**
     * Maps each connection that is executing a job to the time, in milliseconds, at which its
     * request was sent.
     */
    static Map<PipeConnection, Long> CheckOutTimeoutWatcher = new HashMap<PipeConnection, Long>();

    /**
     * Seconds, not milliseconds: the watcher multiplies by 1000, so the default 2*60 allows 120000
     * ms before it closes a connection.
     */
    protected static int NetConsolePipeConnectionTimeout = PropertiesManager.getProperties().getIntProperty("netconsole.pipeconnection.timeout", 2*60);

    static {
        // One watcher thread, started when the class initializes; it checks once a second, never
        // exits, and only logs an interrupt.
        new Thread(new Runnable() {
            public void run () {
                while(true) {
                    synchronized (NetConsoleBasedCmdHandler.class) {
                        for (Map.Entry<PipeConnection, Long> pipePair: CheckOutTimeoutWatcher.entrySet()) {
                            if (pipePair.getValue().longValue() + NetConsolePipeConnectionTimeout * 1000 < System.currentTimeMillis()) {
                                LOGGER.warn("The pipeconnection seems long time not response, so will restart it.");
                                try {
                                    pipePair.getKey().closeConnection();
                                } catch (Exception e) {
                                    LOGGER.warn("Fail to close the pipeconnection when timeout restarting", e);
                                }
                            }
                        }
                    }

                    try {
                        Thread.sleep(1 *1 *1000);
                    }catch (InterruptedException e) {
                        LOGGER.warn(e);
                    }
                }
            }
        }).start();
    }

    @Override
    protected List<File> doConversion(Job job, File localInput) throws EngineConvertError, InternalConversionError {
        return convert(job, localInput, findNetConsole());
    }

    /**
     * The returned name is both the pool key for checkout and check-in and the key of the use
     * counter.
     */
    public abstract String findNetConsole();

    /**
     * Returns the count after this use, so a name not yet seen goes from 0 to 1.
     */
    private static int incrementCount(String engine) {
        synchronized (NetConsoleBasedCmdHandler.class) {
            int count = 0;
            if (CheckOutCounter.containsKey(engine)) {
                count = CheckOutCounter.get(engine);
            }
            count +=1;
            CheckOutCounter.put(engine, count);
            return count;
        }
    }

    private static void resetCount(String engine) {
        synchronized (NetConsoleBasedCmdHandler.class) {
            CheckOutCounter.put(engine, 0);
        }
    }

    public List<File> convert(Job job, File localInput, String netConsoleName) throws EngineConvertError, InternalConversionError
    {
        PipeConnection pc = null;
        JobResult jobResult = null;
        try {
            pc = (PipeConnection) ResourceManager.checkOut(1,
                    netConsoleName);
            int workcount = incrementCount(netConsoleName);
            // Restarts an overused connection before the job runs: close errors are logged and
            // ignored, then it is reopened and the count is reset to 0.
            if (workcount >MaxCheckoutNumber) {
                LOGGER.info("Restarting the " + netConsoleName +" pipe connection, it has worked '" + workcount +"' times.");
                try{
                    pc.closeConnection();
                } catch (Exception e) {
                    LOGGER.error("Fail to close the pipeconnection -" + netConsoleName, e);
                }
                pc.openConnection();
                resetCount(netConsoleName);
            }

            LOGGER.info("checkout the pipe connection for netconsole - '" + netConsoleName + "'.");

            // Points the job at the local copy of the input, then flattens its XML onto one line
            // by turning each CR and LF into a space.
            String netconsoleXML = job.replaceInputURL(localInput.getAbsolutePath()).toXML().replaceAll("[\r\n]", " ").trim();
            synchronized (NetConsoleBasedCmdHandler.class) {
                CheckOutTimeoutWatcher.put(pc, System.currentTimeMillis());
            }
            String xmlResult = pc.execute(netconsoleXML);
            if (StringUtil.isEmpty(xmlResult))
                throw new Exception("Pipe Connection Fail to return result xml - " + netconsoleXML);

            LOGGER.info("From .NET host server, get the job result xml: " + xmlResult);

            // The first character of the reply is dropped before parsing.
            xmlResult = xmlResult.substring(1).trim();
            jobResult = null;
            try {

                jobResult = JobResult.fromXML(xmlResult);

            }catch (Exception e1) {
                // A reply that is not a job result is read as an error document. The
                // internal-failure code maps to InternalConversionError and any other code to
                // EngineConvertError with the job's operation name; if this parse also fails, the
                // generic catch wraps it.
                ConversionError error = ConversionError.fromXML(xmlResult);
                LOGGER.warn("native engine return exception xml " + error.toXML());
                if (ErrorInfoBuilder.ERROR_CODE_INTERNAL_FAIL.equals(error.getErrorCode())) {
                    throw new InternalConversionError(error.getErrorMessage(), error);
                } else
                    throw new EngineConvertError(error.getErrorCode(), job.getOperation().name(), error.getErrorMessage(), error);
            }

            List<File> result = new ArrayList<File>();
            // A null output list becomes a no-export error rather than an empty result.
            if (jobResult.getOuputList() == null) {
                String msg = "No output files generated from input file - " + localInput.getName();
                LOGGER.error(msg);
                throw new EngineConvertError(ErrorInfoBuilder.ERROR_CODE_NO_EXPORTED_FAIL, job.getOperation().name(), msg, new Exception());
            }

            for (Output output: jobResult.getOuputList()) {
                result.add(new File(output.getOutputURL()));
            }
            return result;
        }catch (EngineConvertError ee) {
            // Both typed errors are rethrown as they are, so the generic catch below does not
            // rewrap them.
            throw ee;
        }catch (InternalConversionError ie) {
            throw ie;
        }catch (Exception e) {
            String msg = "Internal Error : When converting the file '" + job.getInputURL() + "'";
            LOGGER.error(msg, e);
            throw new InternalConversionError(msg, e);
        }
        finally {
            // Runs after every checkout that succeeded: the connection goes back to pool 1 and
            // leaves the watcher map, so the watcher stops timing it.
            if (pc != null) {
                ResourceManager.checkIn(1, netConsoleName, pc);
                synchronized (NetConsoleBasedCmdHandler.class) {
                    CheckOutTimeoutWatcher.remove(pc);
                }
                LOGGER.info("Check in the pipe connection.");
                pc = null;
            }
        }
    }


}
