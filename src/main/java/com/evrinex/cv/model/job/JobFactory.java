/*
 * Builds validated jobs. The public overloads supply a random UUID id, the default timeout and no
 * thumbnails wherever the caller gives none, then delegate to one private method. That method
 * constructs the Job, attaches the Validator matching its operation and calls validate(), so every
 * job returned here has passed its operation's checks; any failure reaches the caller as
 * InvalidJobException.
 */
package com.evrinex.cv.model.job;

import com.evrinex.cv.Constants;
import com.evrinex.cv.model.Input;
import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.Output;
import com.evrinex.cv.model.Parameter;

import java.util.Map;
import java.util.UUID;

public class JobFactory {
	/**
	 * Wraps the single output in a one-element array so it follows the array-based path.
	 */
	public static Job createJob(Operation operation, Input input,
			Map<Parameter, String> params, Output out) throws InvalidJobException {
		return createJob(UUID.randomUUID().toString(), operation, input, params,
				new Output[] { out }, null,Constants.DefaultJobTimeOut);
	}
	
	public static Job createJob(Operation operation, Input input,
			Map<Parameter, String> params, Output out, long timeout) throws InvalidJobException {
		return createJob(UUID.randomUUID().toString(), operation, input, params,
				new Output[] { out }, null,timeout);
	}
	
	public static Job createJob(Operation operation, Input input,
			Map<Parameter, String> params, Output[] outs) throws InvalidJobException {
		return createJob(UUID.randomUUID().toString(), operation, input, params,
				outs, null,Constants.DefaultJobTimeOut);
	}
	public static Job createJob(Operation operation, Input input,
			Map<Parameter, String> params, Output[] outs,Thumbnail[] thumbs) throws InvalidJobException {
		return createJob(UUID.randomUUID().toString(), operation, input, params,
				outs, thumbs,Constants.DefaultJobTimeOut);
	}
	
	public static Job createJob(Operation operation, Input input,
			Map<Parameter, String> params, Output[] outs,long timeout) throws InvalidJobException {
		return createJob(UUID.randomUUID().toString(), operation, input, params,
				outs, null,timeout);
	}
	
	private static Job createJob(String id, Operation operation, Input input,
			Map<Parameter, String> parameters, Output[] outputs,Thumbnail[] thumbs,long timeout) throws InvalidJobException {
		// thumbs may be null here; the Job constructor then keeps its empty array.
		Job job = new Job(id, operation, input, parameters, outputs,timeout,thumbs);
		// Every Operation constant has a case, so the default is reached only for a constant added
		// without one. The two Revit operations share RevitValidator and the two DWF ones share
		// DWF2BMPValidator; the remaining ones get DefaultJobValidator, which checks only the
		// outputs.
		switch (operation) {
		case Convert:
			job.validator = new ConvertValidator();
			break;
		case Resize:
			job.validator = new ResizeValidator();
			break;
		case Revit2DWF:
			job.validator = new RevitValidator();
			break;
		case Revit2PNG:
			job.validator = new RevitValidator();
			break;
		case DWF2BMP:
			job.validator = new DWF2BMPValidator();
			break;
		case DWF2PNG:
			job.validator = new DWF2BMPValidator();
			break;
		case DWG2DWF:
			job.validator = new DWG2DWFValidator();
			break;
		case GeneralContentExtract:
			job.validator = new DefaultJobValidator();
			break;
		case GenerateThumnail:
			job.validator = new DefaultJobValidator();
			break;
		case Image2Thumb:
			job.validator = new DefaultJobValidator();
			break;
		case DWG2PNG:
			job.validator = new DefaultJobValidator();
			break;
		case ZIP2PNG:
			job.validator = new DefaultJobValidator();
			break;
		default:
			throw new InvalidJobException("Currently we do not support operation:"+operation);
		}
		// Runs after the validator is set; on failure the job is discarded and the exception
		// propagates.
		job.validate();
		return job;
	}
}
