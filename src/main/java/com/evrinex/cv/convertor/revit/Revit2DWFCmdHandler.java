/*
 * Converts Revit files to DWF by running jobs through a network console; the console server name
 * comes from RevitEngineServerFinder on each call. The main method batch-tests conversion:
 * DirBrowser walks a folder (default /data/revit, or the first argument) for .rfa and .rvt files.
 * It hands each file to ConvertAction, which builds a Revit job, converts it, counts the success
 * and deletes the produced DWFs. Totals, success rate and elapsed time are printed at the end.
 */
package com.evrinex.cv.convertor.revit;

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

public class Revit2DWFCmdHandler extends NetConsoleBasedCmdHandler {
	protected Revit2DWFCmdHandler() {
		super("revit");
	}
	private static Logger LOGGER = Logger.getLogger(Revit2DWFCmdHandler.class);

	public static final String CommandName = "revit2dwf";

	public String usage() {
		return "revit2dwf <jobxml>";
	}

	@Override
	public String findNetConsole() {
		// The name may differ between calls, since the finder picks a random numbered server
		// unless configured as localhost.
		return RevitEngineServerFinder.findServerName();
	}

	public static void main(String[] argv) {
		String folder = "/data/revit";
		if (argv.length > 0) {
			folder = argv[0];
		}
		try {
			StopWatch watcher = new StopWatch();
			watcher.start();
			ConvertAction action = new ConvertAction();
			DirBrowser browser = new DirBrowser(folder, ".rfa,.rvt", action,
					argv);
			browser.scanDirectory();
			long total = browser.getCount();
			System.out.println("Total revit: " + total);
			System.out
					.println("Total succesful revit: " + action.getSuccessfulCount());
			// Adding 0.0 forces floating division, so 3 successes of 4 files prints 0.75 rather
			// than integer 0.
			System.out.println("Succesful rate: "
					+ action.getSuccessfulCount() / (0.0 + total));
			watcher.stop();
			System.out.println("Time elasped: " + watcher.getTimeElapsed());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static class ConvertAction implements DirBrowser.FileAction {
		/**
		 * Counts files whose conversion returned normally; read by main after the scan finishes.
		 */
		private int successfulCount = 0;

		public void execute(DirBrowser browser, File file)
				throws ActionException {
			try {
				String folder = file.getParent();
				Jobs jobs;
				try {
					jobs = JobBuilderFactory
					.getInstance(JobBuilderFactory.JobBuilderType.Revit)
					.buildJob(file.getAbsolutePath(), folder);
				// A fresh handler is made per file, and only the first job built from the file is
				// converted.
				List<File> dwfs = new Revit2DWFCmdHandler().doConversion(
							jobs.getJob(0), file);
				System.out.println("!!!!! Success: " + file + ","
						+ "generated " + dwfs.size() + " dwf files.");
				this.successfulCount++;
				// The DWFs are deleted right after counting, so a batch run keeps no output.
				for (File dwf : dwfs) {
					FileUtils.forceDelete(dwf);
				}
				} catch (Exception e) {
					// The failure is printed and swallowed, so the scan goes on to the next file
					// and the success count stays unchanged.
					System.out.println("###### Failed: " + file + ":");
				}
				
			} catch (Exception e) {
				System.out.println("#### Failed: " + file.getAbsolutePath());
			}
		}

		public int getSuccessfulCount() {
			return this.successfulCount;
		}
	}

}
