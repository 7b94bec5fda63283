/*
 * Reads an Excel workbook into a list of maps, with one map per data row, keyed by the attribute
 * names in the header row above it. A caller first supplies data in one of two ways: setSourceData
 * (a file name and bytes, which picks an extractor and then extracts and validates at once) or
 * setSourceDataExtractorHolder (an extractor that has already run). Both reset the cached rows.
 * getFlattenedPartAtomData then walks the sheets on first use and caches the result. The
 * flattening and metadata getters throw if no extractor is held.
 */
package com.evrinex.plato.transformers.reader.xls;

import com.evrinex.framework.parse.xls.IXLSExtractor;
import com.evrinex.framework.parse.xls.XLSExtractorFactory;
import com.evrinex.framework.parse.xls.XLSRow;
import com.evrinex.framework.validation.IValidationInfoCollector;
import com.evrinex.framework.validation.ValidationUtil;
import com.evrinex.plato.transformers.IPartAtomDataExtractorHolder;
import com.evrinex.plato.transformers.IPartAtomSourceReader;
import com.evrinex.plato.transformers.PartAtomSourceReaderFactory.PartAtomSourceType;
import com.evrinex.plato.transformers.TemplateParserFactory.DataSourceTemplateType;
import com.evrinex.plato.transformers.template.xls.XLSTemplateParser;
import com.evrinex.plato.validation.xls.XlsValidationObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

public class XLSPartAtomSourceReader implements IPartAtomSourceReader{
	private static final Logger LOGGER = Logger.getLogger(XLSPartAtomSourceReader.class);
	private String xlsFileName = null;
	private IXLSExtractor xlsExtractor = null;
	private byte[] sourceData = null;
	/**
	 * Cache of flattened rows, where null means not built yet. It also stays null when no data row
	 * is found, so each later call flattens again.
	 */
	private ArrayList<HashMap<String, String>> flattenedPartAtomData = null;
	/**
	 * Fixed at construction; it supplies the entry ID that marks header rows and the set of sheet
	 * names that may be read.
	 */
	private DataSourceTemplateType templateType = DataSourceTemplateType.DATA_SOURCE_TEMPLATE_UNKNOWN;
	private IValidationInfoCollector validationInfoCollector = null;
	
	public XLSPartAtomSourceReader(DataSourceTemplateType templateType){
		this.templateType = templateType;
	}
	
	public void setValidationInfoCollector(IValidationInfoCollector validationInfoCollector) {
		this.validationInfoCollector = validationInfoCollector;
	}
	
	@Override
	public void setSourceData(String fileName, byte[] data) throws Exception{
		LOGGER.info(String.format("Extracting excel file %s", fileName));
		if(fileName == null || fileName.length() <= 0)
			throw new IllegalArgumentException("Null or invalid filename for xls data file");
		xlsFileName = fileName;
		
		if(data == null || data.length <= 0)
			throw new IllegalArgumentException("Source data cannot be null or zero length");
		
		// Dropped so that getFlattenedPartAtomData rebuilds from the new workbook instead of
		// returning the previous rows.
		if(flattenedPartAtomData != null){
			flattenedPartAtomData.clear();
			flattenedPartAtomData = null;
		}
		
		// Cleared first so that a failed creation or extraction leaves no earlier workbook's
		// extractor behind for the getters to use.
		xlsExtractor = null;
		sourceData = data;
		// Only an ".xlsx" suffix, in any case, selects the XLSX extractor; every other name goes
		// to the Apache xls extractor.
		if(fileName.toLowerCase().endsWith(".xlsx")){
			xlsExtractor = XLSExtractorFactory.createXLSExtractor(XLSExtractorFactory.XLSExtractorType.XLSX_EXTRACTOR);
		}
			
		else{
			xlsExtractor = XLSExtractorFactory.createXLSExtractor(XLSExtractorFactory.XLSExtractorType.APACHE_XLS_EXTRACTOR);
		}
			
		if(xlsExtractor == null)
			throw new Exception("Cannot create XLSExtractor");
		
		try{
			xlsExtractor.extract(data);
			
			XlsValidationObject xlsObject = new XlsValidationObject(xlsExtractor, templateType);
			// Uses the template type from construction and whatever collector was last set, so
			// setValidationInfoCollector has to be called before this to take part.
			ValidationUtil.validate(xlsObject, validationInfoCollector);
		}
		catch(Exception e){
			LOGGER.error("Exception caught while extracting excel workbook", e);
			// The extractor is dropped so that every later getter fails in validateWasInitialized;
			// the original exception still reaches the caller.
			xlsExtractor = null;
			
			throw e;
		}
	}
	
	@Override
	public void setSourceDataExtractorHolder(IPartAtomDataExtractorHolder partAtomDataExtractorHolder) throws Exception {
		// Only the XLS holder is accepted, because its extractor is read through a cast; null or
		// any other implementation is refused.
		if(partAtomDataExtractorHolder == null || !(partAtomDataExtractorHolder instanceof XLSPartAtomDataExtractorHolder))
			throw new IllegalArgumentException("Invalid format of data extractor holder object");
		
		// Resets the cache so the next flatten reads this extractor. Unlike setSourceData, this
		// path stores no file name or bytes.
		flattenedPartAtomData = null;
		xlsExtractor = ((XLSPartAtomDataExtractorHolder)partAtomDataExtractorHolder).getXLSExtractor();
		if(xlsExtractor == null)
			throw new NullPointerException("Xls extractor object is null");
		
		XlsValidationObject xlsObject = new XlsValidationObject(xlsExtractor, templateType);
		ValidationUtil.validate(xlsObject, validationInfoCollector);
	}
	
	@Override
	public ArrayList<HashMap<String, String>> getFlattenedPartAtomData() throws Exception{
		if(flattenedPartAtomData != null)
			return flattenedPartAtomData;
		
		validateWasInitialized();
		
		try{
			createFlattenedDataForWorkbook(xlsExtractor);
		}
		catch(Exception e){
			LOGGER.error("Exception caught while flattening workbook data", e);
			
			// Rows already added from earlier sheets are discarded so that a half-built list is
			// never cached.
			if(flattenedPartAtomData != null){
				flattenedPartAtomData.clear();
				flattenedPartAtomData = null;
			}
			throw e;
		}
		
		return flattenedPartAtomData;
	}
	
	@Override
	public PartAtomSourceType getType() {
		return PartAtomSourceType.DATA_SOURCE_XLS;
	}
	
	@Override
	public String getAuthor() throws Exception {
		validateWasInitialized();
		
		return xlsExtractor.getAuthor();
	}

	@Override
	public String getCompany() throws Exception {
		validateWasInitialized();
		
		return xlsExtractor.getCompany();
	}

	@Override
	public String getTitle() throws Exception {
		validateWasInitialized();
		
		return xlsExtractor.getTitle();
	}

	@Override
	public Timestamp getUpdatedTime() throws Exception {
		validateWasInitialized();
		
		return xlsExtractor.getUpdatedTime();
	}
	
	/**
	 * xlsExtractor is null before any source has been set, or after setSourceData failed.
	 */
	private void validateWasInitialized() throws Exception{
		if(xlsExtractor == null)
			throw new Exception("Extraction of excel sheet failed during setting of source data");
	}
	
	/**
	 * Returns, in row order, the rows where any cell equals the template's entry ID ignoring case.
	 * It returns null rather than an empty list when the sheet reports no rows. A null row or any
	 * other failure is rethrown with its row number.
	 */
	private ArrayList<XLSRow> getAllAttributeRows(IXLSExtractor xlsExtractor, int sheetIndex) throws Exception {
		int nRows = xlsExtractor.getRowCount(sheetIndex);
		
		if(nRows <= 0)
			return null;
		
		ArrayList<XLSRow> attributeRows = new ArrayList<XLSRow>();
		
		for( int i = 0 ; i < nRows ; i++){
			try{
				XLSRow xlsRow = xlsExtractor.getRow(i, sheetIndex);
				if(xlsRow == null)
					throw new Exception(String.format("Cannot get XLSRow at index %d", i));
				
				ArrayList<String> values = xlsRow.getValues();
				
				// A row holding the template's entry ID marks a header of attribute names
				boolean isAttributeRow = false;
				for(int j = 0 ; j < values.size() ; j++){
					String value = values.get(j);
					if(value.compareToIgnoreCase(XLSTemplateParser.getStringForEntryID(this.templateType)) == 0){
						isAttributeRow = true; break;
					}
				}
				
				if(isAttributeRow)
					attributeRows.add(xlsRow);
			}
			catch(Exception e){
				throw new Exception(String.format("Exception caught while looking for attribute rows at row no %d", i), e);
			}
		}
		
		return attributeRows;
	} 
	
	/**
	 * Sheets are read in index order. A non-empty set of template sheet names limits reading to
	 * sheets whose trimmed name is in it; otherwise every sheet is read. A failure in any sheet
	 * stops the whole workbook.
	 */
	private void createFlattenedDataForWorkbook(IXLSExtractor xlsExtractor) throws Exception {
		int nSheets = xlsExtractor.getSheetCount();
		if(nSheets <= 0)
			throw new Exception("Excel sheet does not contain any sheet");
		
		Set<String> templateSpecificSheetNames = null;
		
		templateSpecificSheetNames = XLSTemplateParser.getTemplateSpecificSheetNames(templateType);
		for(int i = 0 ; i < nSheets ; i++){
			try{
				String sheetName = null;
				sheetName = xlsExtractor.getSheetName(i);
				
				boolean shouldReadSheet = true;
				
				if(templateSpecificSheetNames != null && !templateSpecificSheetNames.isEmpty())
					shouldReadSheet = templateSpecificSheetNames.contains(sheetName.trim());
				
				if(shouldReadSheet)
					createFlattenedDataForSheet(xlsExtractor, i);
			}
			catch(Exception e){
				LOGGER.error(String.format("Exception caught while flattening excel sheet %d", i), e);
				throw e;
			}
		}
	}
	
	/**
	 * A sheet without any header row adds nothing. The finally clears the temporary header list
	 * whether or not flattening failed.
	 */
	private void createFlattenedDataForSheet(IXLSExtractor xlsExtractor, int sheetIndex) throws Exception{
		ArrayList<XLSRow> attributeRows = null;
		try{
			attributeRows = getAllAttributeRows(xlsExtractor, sheetIndex);
			if(attributeRows != null && attributeRows.size() > 0){
				generateFlattenedDataFromAttributeRows(xlsExtractor, attributeRows, sheetIndex);
			}
		}
		catch(Exception e){
			LOGGER.error(e);
			throw e;
		}
		finally{
			if(attributeRows != null){
				attributeRows.clear();
				attributeRows = null;
			}
		}
	}
	
	/**
	 * Each header row supplies the keys for the rows after it, up to the next header row, or up to
	 * the sheet's row count for the last header. Example: headers at rows 2 and 7 in a 10-row
	 * sheet give data rows 3–6 and 8–9.
	 */
	private void generateFlattenedDataFromAttributeRows(IXLSExtractor xlsExtractor, ArrayList<XLSRow> attributeRows, int sheetIndex) throws Exception {
		int totalRowCount = xlsExtractor.getRowCount(sheetIndex);
		
		String sheetName = null;
		sheetName = xlsExtractor.getSheetName(sheetIndex);
		
		for( int i = 0 ; i < attributeRows.size() ; i++){
			XLSRow attributeRow = attributeRows.get(i);
			int startIndex = attributeRow.getIndex() + 1;
			int nextAttributeRowIndex = -1;
			
			// Data rows run until the next attribute row or the end of the sheet
			if(i < (attributeRows.size() - 1)){
				XLSRow nextAttributeRow = null;
				nextAttributeRow = attributeRows.get(i+1);
				nextAttributeRowIndex = nextAttributeRow.getIndex();
			}
			else{
				nextAttributeRowIndex = totalRowCount;
			}
			
			ArrayList<String> currentAttributes = attributeRow.getValues();
			int attributeLength = currentAttributes.size();
			
			for( int j = startIndex ; j < nextAttributeRowIndex ; j++){
				try{
					XLSRow currentRow = xlsExtractor.getRow(j, sheetIndex);
					ArrayList<String> currentAttibuteValues = currentRow.getValues();
					// Rows with no values at all are skipped.
					if(currentAttibuteValues.size() > 0){
						HashMap<String, String> attributeValueMap = new HashMap<String, String>();
						
						// Keys follow the header's width, so extra cells are ignored and missing
						// trailing cells become empty strings. Keys and values are trimmed, and a
						// repeated header name keeps the later column. Example: header [ID, Name]
						// with row [42] gives {ID=42, Name=""}.
						for(int k = 0 ; k < attributeLength ; k++){
							String attributeID = currentAttributes.get(k);
							String attributeValue = null;
							if(k < currentAttibuteValues.size())
								attributeValue = currentAttibuteValues.get(k);
							
							if(attributeID == null)
								attributeID = "";
							if(attributeValue == null)
								attributeValue = "";
							
							attributeValueMap.put(attributeID.trim(), attributeValue.trim());
						}
						
						// Created on first use, which is why a workbook without data rows leaves
						// the cache null.
						if(flattenedPartAtomData == null)
							flattenedPartAtomData = new ArrayList<HashMap<String,String>>();
						
						flattenedPartAtomData.add(attributeValueMap);
					}
				}
				catch(Exception e){
					// A failing data row is only logged; the loop goes on to the next row instead
					// of aborting the sheet.
					LOGGER.error(String.format("Exception caught while parsing %s : row no: %d", sheetName, j), e);
				}
			}
		}
	}
}
