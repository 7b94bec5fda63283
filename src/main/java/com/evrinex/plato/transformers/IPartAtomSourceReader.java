/*
 * Defines a reader that takes raw source bytes with their file name and exposes them as flattened
 * rows of string maps. It also exposes feed metadata: author, company, title and update time.
 * getType reports which PartAtomSourceReaderFactory source type the reader handles.
 */
package com.evrinex.plato.transformers;

import com.evrinex.framework.validation.IValidationInfoCollector;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

public interface IPartAtomSourceReader {

	public void setSourceData(String fileName, byte[] sourceData)
			throws Exception;

	public void setSourceDataExtractorHolder(
			IPartAtomDataExtractorHolder partAtomDataExtractorHolder)
			throws Exception;

	public void setValidationInfoCollector(
			IValidationInfoCollector validationInfoCollector);

	public ArrayList<HashMap<String, String>> getFlattenedPartAtomData()
			throws Exception;

	public PartAtomSourceReaderFactory.PartAtomSourceType getType();

	public String getAuthor() throws Exception;

	public String getCompany() throws Exception;

	public String getTitle() throws Exception;

	public Timestamp getUpdatedTime() throws Exception;
}
