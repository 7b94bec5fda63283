/*
 * Turns a DWG design job into DWF files by rebuilding it as a DWG2DWF job and passing that to
 * DWG2DWFCmdHandler, which fills the design2dwfs step of the DesignFile2PNGCmdHandler base. A test
 * main walks a folder for .dwg files and hands each one to a five-thread pool as a Multi task.
 * Each task builds a job, runs the conversion and prints success or failure.
 */
package com.evrinex.cv.convertor.cad;

import com.evrinex.cv.convertor.DesignFile2PNGCmdHandler;
import com.evrinex.cv.error.EngineConvertError;
import com.evrinex.cv.error.ErrorInfoBuilder;
import com.evrinex.cv.error.InternalConversionError;
import com.evrinex.cv.extractor.dispatchers.jobbuilder.JobBuilderFactory;
import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.Parameter;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.model.job.JobFactory;
import com.evrinex.framework.threads.ThreadPool;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.DirBrowser;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWG2PNGCmdHandler extends DesignFile2PNGCmdHandler {

	public static String CommandName = "dwg2png";

	@Override
	protected List<File> design2dwfs(Job job, File localInput)
			throws EngineConvertError, InternalConversionError {
		// Every parameter key of the incoming job is copied, so the new job has the same
		// parameters, input and outputs; only the operation changes to DWG2DWF.
		Job dwg2dwfJob = null;
		try {
			Map<Parameter, String> params = new HashMap<Parameter, String>();
			for (Parameter p : job.getParameterKeys()) {
				params.put(p, job.getParameter(p));
			}
			dwg2dwfJob = JobFactory.createJob(Operation.DWG2DWF,
					job.getInput(), params, job.getOutputs());
		} catch (Exception e) {
			// Any failure while building the job is wrapped as an EngineConvertError tagged
			// "dwg2dwf".
			throw new EngineConvertError(
					ErrorInfoBuilder.ERROR_CODE_CONVERSION_FAIL_REVIT,
					"dwg2dwf", "", e);
		}

		DWG2DWFCmdHandler dwg2dwf = new DWG2DWFCmdHandler();
		// The net console is looked up on the same handler instance that does the conversion, and
		// its list of DWF files is returned unchanged.
		return dwg2dwf.convert(dwg2dwfJob, localInput, dwg2dwf.findNetConsole());
	}

	public String usage() {
		return CommandName + " <jobxml>";
	}

	// entry point for testing this class.
	public static void main(String[] argv) {
		// The first argument replaces the default folder, and the whole argv is also handed to
		// DirBrowser.
		String folder = "/data/dwg2dwf/";
		if (argv.length > 0) {
			folder = argv[0];
		}
		try {

			DirBrowser browser = new DirBrowser(folder, ".dwg", new DirBrowser.FileAction() {
				// The pool is a field of the single action object, so every file found by the scan
				// shares these five threads.
				ThreadPool pool = new ThreadPool(5);

				public void execute(DirBrowser browser, File file)
						throws ActionException {
					String inputFile = file.getAbsolutePath();

					try {
						String folder = file.getParent();
						// A failed assignment is only printed, and the scan goes on to the next
						// file.
						pool.assign(new Multi(inputFile, folder));
					} catch (Exception e) {
						System.out.println("#### Failed: "
								+ file.getAbsolutePath());

					}
				}
			}, argv);

			System.out.println("Total dwg: " + browser.scanDirectory()
					+ ", conveting ...");
			// Nothing joins the pool, so main sleeps 1,000,000 ms (about 16.7 minutes) to let
			// queued conversions finish.
			Thread.sleep(1000000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static  class Multi implements Runnable {
		String file;
		String folder;

		Multi(String file, String folder) {
			this.file = file;
			this.folder = folder;
		}

		public void run() {

			try {
				Jobs jobs = JobBuilderFactory.getInstance("dwg").buildJob(
						file, folder);
				// Only the first built job is converted. If the returned list is empty, get(0)
				// throws, and the task prints a failure.
				List<File> dwfs = new DWG2PNGCmdHandler().doConversion(jobs.getJob(0),
						new File(file));
				System.out.println("!!!!! Success: " + file
						+ ",generated file - "
						+ dwfs.get(0).getAbsolutePath());
			} catch (Exception e) {
				System.out.println("###### Failed: " + file);

			}

		}
	}

}
