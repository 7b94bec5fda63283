package com.evrinex.plato.validation.reporting;

import com.evrinex.framework.validation.IValidationInfoProvider;

/**
 * This interface defines API which can be used to report errors related to
 * part-atom generation item wise.
 */
public interface IPartAtomGenerationErrorReporter {

	/**
	 * Set the validation information which can be later dumped as final
	 * output report using reportValidationInformation() method.
	 * 
	 * @param validationInfoProvider
	 */
	void setValidationInformation(IValidationInfoProvider validationInfoProvider);
	/**
	 * Report the validation information as output file.
	 * 
	 * @return Bytes of output file, with errors, warnings, etc.. reported
	 */
	byte[] reportValidationInformation();
}
