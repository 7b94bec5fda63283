/*
 * Produces PNGs from Revit files by supplying the design-to-DWF step that DesignFile2PNGCmdHandler
 * calls. The incoming job is recast as a Revit2DWF job with the same input, parameters and
 * outputs. That job is then run by a Revit2DWFCmdHandler against a console server chosen by
 * RevitEngineServerFinder.
 */
package com.evrinex.cv.convertor.revit;

import com.evrinex.cv.convertor.DesignFile2PNGCmdHandler;
import com.evrinex.cv.error.EngineConvertError;
import com.evrinex.cv.error.ErrorInfoBuilder;
import com.evrinex.cv.error.InternalConversionError;
import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.Parameter;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.model.job.JobFactory;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Revit2PNGCmdHandler extends DesignFile2PNGCmdHandler {
    public static final String CommandName = "revit2png";

    private static final Logger LOGGER = Logger.getLogger(Revit2PNGCmdHandler.class);

    @Override
    protected List<File> design2dwfs(Job job, File localInput) throws EngineConvertError, InternalConversionError {
	Job revit2dwfJob = null;
	try {
	    // Each parameter is copied so the DWF job carries the same settings as the PNG job.
	    Map<Parameter, String> params = new HashMap<Parameter, String>();
	    for(Parameter p : job.getParameterKeys()){
		params.put(p, job.getParameter(p));
	    }
	    revit2dwfJob = JobFactory.createJob(Operation.Revit2DWF, job.getInput(), params, job.getOutputs());
	} catch (Exception e) {
	    // Any failure while building the job surfaces as an EngineConvertError with the Revit
	    // conversion-fail code and the revit2dwf command name.
	    throw new EngineConvertError(ErrorInfoBuilder.ERROR_CODE_CONVERSION_FAIL_REVIT, Revit2DWFCmdHandler.CommandName, "", e);
	}

	Revit2DWFCmdHandler revit2dwf = new Revit2DWFCmdHandler();
	return revit2dwf.convert(revit2dwfJob, localInput, revit2dwf.findNetConsole());
    }

    public String usage() {
	return "revit2png <jobxml>";
    }
}
