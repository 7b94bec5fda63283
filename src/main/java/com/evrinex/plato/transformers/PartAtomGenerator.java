package com.evrinex.plato.transformers;

import com.evrinex.framework.validation.IValidationInfoCollector;
import com.evrinex.framework.validation.IValidationInfoProvider;
import com.evrinex.framework.validation.ValidationObject;
import com.evrinex.framework.validation.ValidationUtil;
import com.evrinex.plato.partatom.PartAtomWriter;
import com.evrinex.plato.validation.PartAtomValidationInfoHolder;
import com.evrinex.plato.validation.PartAtomXmlValidationObject;
import com.evrinex.seek.common.entry.Entry;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * A class that generate part atom file based on the given IPartAtomInfoTransformer object
 * 
 *
 */
public class PartAtomGenerator
{
	private static final Logger LOGGER = Logger.getLogger(PartAtomGenerator.class);

	/**
	 * Genrate the part atom file with given information from IPartAtomInfoTransformer
	 * @param filePath - File path of the part atom file
	 * @param partAtomInfoTransformer - IPartAtomInfoTransformer object that contains the necessary information for part atom transformation
	 * and generation
	 * @param validationInfoCollector - Validation info collector (currently unused)
	 * @param validationInfoProvider - Provider to assist validation information collection
	 * @throws Exception
	 */
	public static void generatePartAtom(String filePath, IPartAtomInfoTransformer partAtomInfoTransformer, 
			IValidationInfoCollector validationInfoCollector, IValidationInfoProvider validationInfoProvider) throws Exception
	{
		// Declared outside the try so the finally can clear the list whether writing succeeds or
		// fails.
		ArrayList<Entry> entriesInPartAtom = null;
		
		try
		{
			if(partAtomInfoTransformer == null)
			{
				throw new IllegalArgumentException("Null IPartAtomInfoTransformer");
			}
			
			// Generate list of entries in part atom
			entriesInPartAtom = partAtomInfoTransformer.getEntries(validationInfoProvider);
			
			// A null or empty entry list is treated as failure, so no part atom file is written
			// for a source without entries.
			if(entriesInPartAtom == null || entriesInPartAtom.size() <= 0)
			{
				throw new Exception("No entry information found in the part atom data source");
			}
			
			// Clear all the validation messages that relate to entries
			if(validationInfoProvider instanceof PartAtomValidationInfoHolder)
			{
				((PartAtomValidationInfoHolder)validationInfoProvider).removeEntryValidationMessages();
			}
			
			// Entry messages above are removed only when the provider is a
			// PartAtomValidationInfoHolder. A null provider, as passed when there is no reporter,
			// skips that step.
			LOGGER.info(String.format("Number of entries in part atom = %d", entriesInPartAtom.size()));
			
			// Write entries into part atom file
			PartAtomWriter.writePartAtom(
					filePath, 
					entriesInPartAtom);
		}
		catch(Exception e)
		{
			// Rethrown unchanged; logging is left to the caller.
			throw e;
		}
		finally
		{
			if(entriesInPartAtom != null)
			{
				entriesInPartAtom.clear();
				entriesInPartAtom = null;
			}
		}
	}
	
	/**
	 * Validate the generated part atom file
	 * @param partAtomFilePath - Part atom file path
	 * @param validationInfoCollector - Validation info collector to collect the validation information
	 */
	private static void validateRawPartAtom(String partAtomFilePath, IValidationInfoCollector validationInfoCollector)
	{
		ValidationObject partAtomXmlValidationObject = new PartAtomXmlValidationObject(partAtomFilePath);
		ValidationUtil.validate(partAtomXmlValidationObject, validationInfoCollector);
	}
}
