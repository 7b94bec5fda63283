/*
 * Static checks shared by the validators; each returns normally when the check passes and
 * otherwise throws InvalidJobException with a message naming the problem. The integer checks build
 * on CheckParameter, so they also reject missing or empty values.
 */
package com.evrinex.cv.model.job;

import com.evrinex.cv.model.Input;
import com.evrinex.cv.model.Output;
import com.evrinex.cv.model.Parameter;
import com.evrinex.cv.util.CVUtil;

import java.util.Map;

public class JobValidateUtil {
	/**
	 * Requires an exact count, so a check for 2 fails with 3 entries just as it does with 1.
	 */
	public static void CheckParameterSize(Map<Parameter, String> parameters, int size)
			throws InvalidJobException {
		if (parameters.size() != size) {
			throw new InvalidJobException("This job must have " + size
					+ " parameters");
		}
	}

	/**
	 * Checks the key's presence first, then passes its value to CVUtil.isNullOrEmpty, so a present
	 * key with an empty value fails with the second message.
	 */
	public static void CheckParameter(Map<Parameter, String> parameters, Parameter param)
			throws InvalidJobException {
		if (!CVUtil.contains(parameters.keySet(), param)) {
			throw new InvalidJobException("The job must have parameter:" + param.name());
		} else {
			String value = parameters.get(param);
			if (CVUtil.isNullOrEmpty(value)) {
				throw new InvalidJobException("The parameter " + param.name()
						+ " can not be null or empty");
			}
		}
	}

	public static void CheckIntegerParameter(Map<Parameter, String> parameters, Parameter param)
			throws InvalidJobException {
		CheckParameter(parameters, param);
		String value = parameters.get(param);
		if (!CVUtil.isInteger(value)) {
			throw new InvalidJobException("The parameter " + param
					+ " can not be convert to an integer");
		}
		// Parsing happens only after CVUtil.isInteger accepts the string; CVUtil.isNegative then
		// decides the lower bound.
		int intValue = Integer.parseInt(value);
		if (CVUtil.isNegative(intValue)) {
			throw new InvalidJobException("The parameter's value must be positive");
		}
	}
	/**
	 * Reruns all the base checks, then applies an inclusive upper bound: with maxValue 4096,
	 * "4096" passes and "4097" fails.
	 */
	public static void CheckIntegerParameter(Map<Parameter, String> parameters, Parameter param, int maxValue)
			throws InvalidJobException {
		CheckIntegerParameter(parameters,param);
		String value = parameters.get(param);
		int intValue = Integer.parseInt(value);
		if (intValue > maxValue) {
			throw new InvalidJobException("The parameter:" + param.name() +
					" 's value must be less than " + maxValue);
		}
	}
	public static void CheckInput(Input input)
			throws InvalidJobException {
		if (CVUtil.isNull(input)) {
			throw new InvalidJobException("The inputs is Null or Empty");
		}
	}

	/**
	 * Takes the array returned by Job.getOutputs, so a job with an empty output list fails here.
	 */
	public static void CheckOutput(Output[] outputs)
			throws InvalidJobException {
		if (CVUtil.isNullOrEmpty(outputs)) {
			throw new InvalidJobException("The outputs is Null or Empty");
		}
	}
}
