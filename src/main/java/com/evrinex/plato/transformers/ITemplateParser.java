/*
 * Defines a parser that takes flattened part atom rows through setFlattenedPartAtomData and
 * returns their attributes as lists of maps: one list keyed by Integer, the other keyed by String
 * name.
 */
package com.evrinex.plato.transformers;

import com.evrinex.framework.validation.IValidationInfoCollector;

import java.util.ArrayList;
import java.util.HashMap;

public interface ITemplateParser {

	public ArrayList<HashMap<Integer, ArrayList<String>>> getPartAtomSpecifiedAttributes()
			throws Exception;

	public ArrayList<HashMap<String, ArrayList<String>>> getPartAtomUnspecifiedAttributes()
			throws Exception;

	public void setValidationInfoCollector(
			IValidationInfoCollector validationInfoCollector);

	public void setFlattenedPartAtomData(
			ArrayList<HashMap<String, String>> flattenedPartAtomData)
			throws Exception;
}
