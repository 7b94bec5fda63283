/*
 * Converts DWG files to DWF through the net-console handling of NetConsoleBasedCmdHandler, with
 * the console name for each job picked by CADEngineServerFinder. main runs that conversion over
 * every .dwg under a folder and prints the counts, success rate and elapsed time.
 */
package com.evrinex.cv.convertor.cad;

import com.evrinex.cv.convertor.NetConsoleBasedCmdHandler;
import com.evrinex.cv.extractor.dispatchers.jobbuilder.JobBuilderFactory;
import com.evrinex.cv.model.Jobs;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.DirBrowser;
import com.evrinex.framework.util.StopWatch;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class DWG2DWFCmdHandler extends NetConsoleBasedCmdHandler {


    /**
     * Package-private; CADConverterMain and the batch test in this package create it, passing
     * dwg2dwf as the engine name.
     */
    DWG2DWFCmdHandler() {
        super("dwg2dwf");
    }

    public static String CommandName = "dwg2dwf";
    private static Logger LOGGER = Logger.getLogger(DWG2DWFCmdHandler.class);


    public String usage() {
        return "dwf2dwg <jobxml>";
    }
    
    /**
     * Called once per conversion, so with several configured servers each job may go to a
     * different one, and checkout counts are kept per chosen name.
     */
    @Override
	public String findNetConsole()
	{
		return CADEngineServerFinder.findServerName();
	}
    

    /**
     * Batch test over the .dwg files under a folder, argv[0] when given.
     */
    public static void main(String[] argv) {
        
        String folder="/data/dwg";
        if (argv.length>0) {
            folder = argv[0];
        }
                
        try {
            StopWatch watcher = new StopWatch();
            watcher.start();
            ConvertAction action = new ConvertAction();
            DirBrowser browser = new DirBrowser(folder, ".dwg", action, argv);
            browser.scanDirectory();
            long total = browser.getCount();
            System.out.println("Total dwg: " + total);
            System.out.println("Total succesful dwg: "+ action.getSuccessfulCount());
            // Adding 0.0 makes the rate a floating-point division, so 0 files gives NaN.
            System.out.println("Succesful rate: " + (action.getSuccessfulCount() / (0.0 + total)));
            watcher.stop();
            System.out.println("Time elasped: " + watcher.getTimeElapsed());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-file callback: builds an ACAD job for the file in its own folder, converts it, counts
     * the success and deletes the DWFs produced. Errors are printed and swallowed, so the scan
     * continues with the next file.
     */
    static class ConvertAction implements DirBrowser.FileAction {
        
        private int successfulCount = 0;
        
        public void execute(DirBrowser browser, File file) throws ActionException {
            try {
                String folder = file.getParent();
                try {
                    Jobs jobs = JobBuilderFactory.getInstance(JobBuilderFactory.JobBuilderType.ACAD).buildJob(file.getAbsolutePath(), folder);
                    System.out.println("Start process file: " + file);
                    List<File> dwfs = new DWG2DWFCmdHandler().doConversion(jobs.getJob(0), file);
                    System.out.println("!!!!! Success: " + file + ",generated " + dwfs.size()+" dwf files.");
                    successfulCount ++;
                    for (File dwf : dwfs) {
                        FileUtils.forceDelete(dwf);
                    }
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
