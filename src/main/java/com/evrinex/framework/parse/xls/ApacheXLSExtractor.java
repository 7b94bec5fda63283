/*
 * Reads a binary Excel workbook from a byte array through Apache POI HSSF, turns its rows, columns
 * and document properties into strings, and writes string values back into it. extract must run
 * first: it parses the bytes, loads the summary property sets and drops the caches, and the other
 * methods throw until a workbook is loaded. Rows and columns read as string lists are cached per
 * sheet, and every write path clears both caches so the next read rebuilds from the workbook.
 * startModifications sets a flag that endModifications needs before it serialises the workbook
 * into a new byte array.
 */
package com.evrinex.framework.parse.xls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ApacheXLSExtractor implements IXLSExtractor {
	private static final Logger LOGGER = Logger.getLogger(ApacheXLSExtractor.class);
	private HSSFWorkbook xlsWorkbook;
	/**
	 * Maps sheet index to a map of row index to XLSRow. Only getRow adds entries, and every write
	 * method drops it, so the next read reflects the workbook.
	 */
	private HashMap<Integer, HashMap<Integer, XLSRow>> sheetIndexToXLSRowMap;
	/**
	 * Same shape as the row cache, keyed by sheet index then column index; getColumn fills it, and
	 * extract and every write method set it to null.
	 */
	private HashMap<Integer, HashMap<Integer, XLSColumn>> sheetIndexToXLSColumnMap;
	/**
	 * Both property sets are taken from the workbook in readProperties during extract; each getter
	 * below throws while the set it reads is null.
	 */
	private DocumentSummaryInformation docSummaryInformation;
	private SummaryInformation summaryInformation;
	/**
	 * Set by startModifications and cleared by endModifications, both synchronized on this object;
	 * a second start before an end throws.
	 */
	private boolean isModificationStarted;
	
	@Override
	public void extract(byte[] xlsFileToExtract) throws Exception {
		// Each call replaces the loaded workbook, so this instance works on one file at a time.
		getWorkbook(xlsFileToExtract);
	}
	@Override
	public int getSheetCount() throws Exception {
		if(xlsWorkbook == null) {
			throw new Exception("Cannot call any method before extracting the excel sheet");
		}
		return xlsWorkbook.getNumberOfSheets();
	}
	@Override
	public String getSheetName(int sheetIndex) throws Exception {
		if(xlsWorkbook == null) {
			throw new Exception("Cannot call any method before extracting the excel sheet");
		}
		validateSheetIndex(sheetIndex);
		
		return xlsWorkbook.getSheetName(sheetIndex);
		
	}
	@Override
	public XLSRow getRow(int rowIndex, String sheetName) throws Exception {

		// The name is turned into an index first; a null or empty name throws
		// IllegalArgumentException before any cache is touched.
		return getRow(rowIndex, getSheetIndex(sheetName));
	}
	@Override
	public XLSRow getRow(int rowIndex, int sheetIndex) throws Exception {
		if(xlsWorkbook == null) {
			throw new Exception("Cannot call any method before extracting the excel sheet");
		}
		validateSheetIndex(sheetIndex);
		HashMap<Integer, XLSRow> indexToXLSRowMap = null;
		
		// Both cache levels are created lazily, since extract and every write reset the outer map
		// to null.
		if(sheetIndexToXLSRowMap == null) {
			sheetIndexToXLSRowMap = new HashMap<Integer, HashMap<Integer,XLSRow>>();
		}
		indexToXLSRowMap = sheetIndexToXLSRowMap.get(new Integer(sheetIndex));
		
		if(indexToXLSRowMap == null) {
			indexToXLSRowMap = new HashMap<Integer, XLSRow>();
			sheetIndexToXLSRowMap.put(new Integer(sheetIndex), indexToXLSRowMap);
		}
		
		XLSRow xlsRow = null;
		// A hit returns the same XLSRow instance as the earlier call, so callers share it until
		// the cache is dropped.
		if(!indexToXLSRowMap.isEmpty()) {
			xlsRow = indexToXLSRowMap.get(new Integer(rowIndex));
			
			if(xlsRow != null) {
				return xlsRow;
			}
		}
		
		HSSFSheet sheet = null;
		try {
			sheet = xlsWorkbook.getSheetAt(sheetIndex);
		}
		catch(Exception e) {
			sheet = null;
			LOGGER.error(e);
			throw new Exception(String.format("Error accessing the sheet at %d", sheetIndex), e);
		}
		
		if(sheet == null) {
			throw new Exception(String.format("Cannot find the sheet with name %d", sheetIndex));
		}
		
		HSSFRow row  = null;
		try {
			// sheet.getRow gives null for a row that holds no cells; it is read as an empty row.
			row = sheet.getRow(rowIndex);
			// Item k of the list is column k; getAllCellsInRowAsStrings fills the gaps.
			ArrayList<String> cellsInRow = row == null ? new ArrayList<String>() : getAllCellsInRowAsStrings(row);
			xlsRow = new XLSRow(rowIndex, cellsInRow);
			indexToXLSRowMap.put(new Integer(rowIndex), xlsRow); //Add it to our hashmap
			return xlsRow;
		} catch (Exception e) {
			LOGGER.error(e);
			// The failure is logged and rethrown as is, and nothing is cached for this row index,
			// since the put above comes after the row is built.
			throw e;
		}
		
	}
	@Override
	public int getRowCount(String sheetName) throws Exception {
		return getRowCount(getSheetIndex(sheetName));
	}
	@Override
	public int getRowCount(int sheetIndex) throws Exception {
		// validateSheetIndex also throws when no workbook is loaded, which is the only such check
		// on this path.
		validateSheetIndex(sheetIndex);
		HSSFSheet sheet =  null;
		sheet = xlsWorkbook.getSheetAt(sheetIndex);
		int lastRowNum = sheet.getLastRowNum();
		// getLastRowNum is 0 both for an empty sheet and for a sheet whose only row is row 0, so
		// the physical row count tells them apart.
		if(sheet.getPhysicalNumberOfRows() == 0) {
			return 0;
		}
		// Counts from row 0, including gaps, as getRow takes the row index. With rows 2 to 7 in
		// use, 7 + 1 = 8.
		return lastRowNum + 1;	
	}
	@Override
	public XLSColumn getColumn(int columnIndex, String sheetName) throws Exception {
		return getColumn(columnIndex, getSheetIndex(sheetName));
	}
	@Override
	public XLSColumn getColumn(int columnIndex, int sheetIndex) throws Exception {
		validateSheetIndex(sheetIndex);
		XLSColumn xlsColumn = null;
		
		HashMap<Integer, XLSColumn> indexToXLSColumnMap = null;
		if(sheetIndexToXLSColumnMap == null) {
			sheetIndexToXLSColumnMap = new HashMap<Integer, HashMap<Integer,XLSColumn>>();
		}
		indexToXLSColumnMap = sheetIndexToXLSColumnMap.get(new Integer(sheetIndex));
		if(indexToXLSColumnMap == null) {
			indexToXLSColumnMap = new HashMap<Integer, XLSColumn>();
			sheetIndexToXLSColumnMap.put(new Integer(sheetIndex), indexToXLSColumnMap);
		}
		// No isEmpty shortcut here; a lookup in an empty map simply misses.
		xlsColumn = indexToXLSColumnMap.get(new Integer(columnIndex));
		if(xlsColumn != null) {
			return xlsColumn;
		}
		
		// On a miss the column is built from every row from 0 to getLastRowNum and then cached.
		ArrayList<String> columnStrings = getAllCellsInColumnAsStrings(columnIndex, sheetIndex);
		xlsColumn = new XLSColumn(columnIndex, columnStrings);
		indexToXLSColumnMap.put(new Integer(columnIndex), xlsColumn);
		return xlsColumn;
	}
	@Override
	public String getAuthor() throws Exception {
		// A missing property set gives the same message as a call before extract.
		if(xlsWorkbook == null || summaryInformation == null) {
			throw new Exception("Cannot call any method before extracting the excel sheet");
		}
		return summaryInformation.getAuthor();
	}
	@Override
	public String getCompany() throws Exception {
		if(xlsWorkbook == null || docSummaryInformation == null) {
			throw new Exception("Cannot call any method before extracting the excel sheet");
		}
		return docSummaryInformation.getCompany();
	}
	@Override
	public String getTitle() throws Exception {
		if(xlsWorkbook == null || summaryInformation == null) {
			throw new Exception("Cannot call any method before extracting the excel sheet");
		}
		return summaryInformation.getTitle();
	}
	@Override
	public Timestamp getUpdatedTime() throws Exception {
		if(xlsWorkbook == null || summaryInformation == null) {
			throw new Exception("Cannot call any method before extracting the excel sheet");
		}
		// The saved date becomes a Timestamp with the same millisecond value; with no saved date
		// recorded, null is returned.
		return summaryInformation.getLastSaveDateTime() == null ? null : new Timestamp(summaryInformation.getLastSaveDateTime().getTime());
	}
	@Override
	public synchronized void startModifications() throws Exception {
		if(xlsWorkbook == null) {
			throw new Exception("Cannot call any method before extracting the excel sheet");
		}
		if(isModificationStarted) {
			throw new Exception("Modification is already started");
		}
		isModificationStarted = true;
	}

	@Override
	public synchronized byte[] endModifications() throws Exception {
		byte[] modifiedXls = null;
		// Only this flag is checked; the workbook was present when startModifications set it.
		if(!isModificationStarted) {
			throw new Exception("First start the modification");
		}
		ByteArrayOutputStream byteStream = null;
		try {
			// The whole workbook, including edits made through the set and add methods, is written
			// to memory and copied out as one array.
			byteStream = new ByteArrayOutputStream();
			//First write the workbook
			xlsWorkbook.write(byteStream);
			//Flush it
			byteStream.flush();
			//Now get the bytes
			modifiedXls = byteStream.toByteArray();
		}
		catch (Exception e) {
			modifiedXls = null;
			throw new Exception("Exception caught while commiting modifications", e);
		}
		finally {
			// The flag is reset even when writing fails, so startModifications can be called again
			// after an error.
			isModificationStarted = false;
			
			try {
				if(byteStream != null) {
					byteStream.close();
					byteStream = null;
				}
			}catch (Exception ignore) {
				
			}
		}
		return modifiedXls;
	}

	@Override
	public void setRow(int sheetIndex, XLSRow rowToBeSet) throws Exception {
		// set is true: existing rows and cells at the target are reused instead of created.
		addOrSetCells(rowToBeSet, sheetIndex, true);
	}

	@Override
	public void setColumn(int sheetIndex, XLSColumn columnToBeSet) throws Exception {
		addOrSetCells(columnToBeSet, sheetIndex, true);
	}

	@Override
	public void addRow(int sheetIndex, XLSRow rowToBeAdded) throws Exception {
		// set is false: the row or cell is created at the target, per addOrSetRow and
		// addOrSetColumn.
		addOrSetCells(rowToBeAdded, sheetIndex, false);
	}

	@Override
	public void addColumn(int sheetIndex, XLSColumn columnToBeAdded) throws Exception {
		addOrSetCells(columnToBeAdded, sheetIndex, false);
	}

	@Override
	public void setRow(int rowIndex, int sheetIndex, ArrayList<String> rowToBeSet) throws Exception {
		// This and the three overloads below wrap the list in an XLSRow or XLSColumn and defer to
		// the strip-based versions.
		setRow(sheetIndex, new XLSRow(rowIndex, rowToBeSet));
	}

	@Override
	public void setColumn(int columnIndex, int sheetIndex, ArrayList<String> columnToBeSet) throws Exception {
		setColumn(sheetIndex, new XLSColumn(columnIndex, columnToBeSet));
	}

	@Override
	public void addRow(int rowIndex, int sheetIndex, ArrayList<String> rowToBeAdded) throws Exception {
		addRow(sheetIndex, new XLSRow(rowIndex, rowToBeAdded));
		
	}

	@Override
	public void addColumn(int columnIndex, int sheetIndex, ArrayList<String> columnToBeAdded) throws Exception {
		addColumn(sheetIndex, new XLSColumn(columnIndex, columnToBeAdded));
	}

	@Override
	public void setCellValue(int rowIndex, int columnIndex, int sheetIndex, String valueToBeSet) throws Exception {
		if(xlsWorkbook == null) {
			throw new Exception("Cannot call any method before extracting the excel sheet");
		}
		validateSheetIndex(sheetIndex);
		HSSFSheet sheet = xlsWorkbook.getSheetAt(sheetIndex);
		HSSFRow row = null;
		try {
			row = sheet.getRow(rowIndex);
		}catch(Exception e) {
			row = null;
		}
		
		// A missing row or cell is created, so the value can land anywhere in the sheet, not only
		// inside used rows.
		if(row == null) {
			row = sheet.createRow(rowIndex);
		}
		
		HSSFCell cell = null;
		try {
			// The column index is narrowed to short for this HSSFRow call; indexes from 0 to 32767
			// pass unchanged.
			cell = row.getCell((short)columnIndex);
		}
		catch(Exception e) {
			cell = null;
		}
		
		if(cell == null) {
			cell = row.createCell((short)columnIndex);
		}
		
		// The value is stored as rich text, so a number written here reads back through
		// getCellValue as a string cell, "5" rather than "5.0".
		cell.setCellValue(new HSSFRichTextString(valueToBeSet));
		// Both caches are dropped whole rather than just the changed row and column, as either may
		// now be stale.
		sheetIndexToXLSRowMap = null;
		sheetIndexToXLSColumnMap = null;
	}

	/**
	 * If reading fails, xlsWorkbook is null afterwards and every other method throws. A later
	 * extract replaces the workbook and drops the row and column caches of the earlier file.
	 */
	private void getWorkbook(byte[] xlsFileToExtract) throws Exception {
		// A null array is rejected before the old workbook or caches are touched.
		if(xlsFileToExtract == null) {
			throw new Exception("Null stream for xls file for extraction");
		}
		ByteArrayInputStream xlsByteStream = null;
		try {
			xlsByteStream = new ByteArrayInputStream(xlsFileToExtract);
			//Create the workbook
			try {
				// The caches go before parsing so that no rows of an earlier file survive, even
				// when this parse fails.
				sheetIndexToXLSRowMap = null;
				sheetIndexToXLSColumnMap = null;
				xlsWorkbook = new HSSFWorkbook(xlsByteStream, true);
				//Read any properties
				readProperties();
			}catch (Exception xlsException) {
				xlsWorkbook = null;
				LOGGER.error(xlsException);
				throw new Exception("Exception thrown while reading excel file", xlsException);
			}
			
			if(xlsWorkbook == null) {
				throw new Exception("Could not read the excel file");
			}
		}
		catch (Throwable e) {
			LOGGER.error(e);
			throw new Exception("Error extracting the excel sheet", e);
		}
		finally {
			if(xlsByteStream != null) {
				xlsByteStream.close();
				xlsByteStream = null;
			}
		}
	}
	
	private void readProperties() throws IOException {
		// If POI gives null for a property set absent from the file, the matching getters throw.
		docSummaryInformation = xlsWorkbook.getDocumentSummaryInformation();
		summaryInformation= xlsWorkbook.getSummaryInformation();
	}
	
	/**
	 * Item k of the list is column k, as the set and add methods write it. Gaps become "". With
	 * cells at columns 2 and 4, lastCellNum is 5, giving ["", "", "v2", "", "v4"]. A row with no
	 * cells gives an empty list.
	 */
	private ArrayList<String> getAllCellsInRowAsStrings(HSSFRow row) throws Exception {
		if(row == null) {
			throw new NullPointerException("Input HSSFRow is null");
		}
		
		
		ArrayList<String> cellsInRow = new ArrayList<String>();
		short lastCellNum = -1;
		lastCellNum = row.getLastCellNum();
		
		for (short i = 0; i < lastCellNum; i++) {
			HSSFCell currentCell = null;
			try {
				// A failure to read one cell is logged and treated as a gap instead of aborting
				// the row.
				currentCell = row.getCell(i);
			}
			catch (Exception e) {
				LOGGER.error(e);
				currentCell = null;
			}
			if(currentCell == null) {
				//Add an empty string to indicate an empty cell
				cellsInRow.add("");
				continue;
			}
			cellsInRow.add(getCellValue(currentCell));
		}

		return cellsInRow;
	}

	private ArrayList<String> getAllCellsInColumnAsStrings(int columnIndex, int sheetIndex) throws Exception {
		HSSFSheet sheet = null;
		try {
			sheet = xlsWorkbook.getSheetAt(sheetIndex);
		}
		catch(Exception e) {
			sheet = null;
			LOGGER.error(e);
			throw new Exception(String.format("Error accessing the sheet at %d", sheetIndex), e);
		}
		if(sheet == null) {
			throw new Exception(String.format("Cannot find the sheet with name %d", sheetIndex));
		}
		ArrayList<String> columnStrings = new ArrayList<String>();
		int lastRowNum = -1;
		// For a sheet with no rows this is 0, so the loop still runs once and the list holds one
		// empty string.
		lastRowNum = sheet.getLastRowNum();
		//getLastRowNum is the index of the last row, so it is included
		for(int i = 0; i <= lastRowNum; i++) {
			// A missing row comes back null, so the getCell call below throws. That exception is
			// caught and the row is stored as "". Item k of the list is row k.
			HSSFRow row = sheet.getRow(i);
			HSSFCell cell = null;
			try {
				cell = row.getCell((short)columnIndex);
			}catch(Exception e) {
				cell = null;
				LOGGER.error(e);
			}
			if(cell == null) {
				columnStrings.add("");
			}
			else {
				columnStrings.add(getCellValue(cell));
			}
		}

		return columnStrings;

	}
	/**
	 * Every public method that takes a sheet index runs this; with three sheets, index 3 or -1
	 * throws and the message gives the range 0 to 2.
	 */
	private void validateSheetIndex(int sheetIndex) throws Exception {
		if(xlsWorkbook == null) {
			throw new Exception("Cannot call any method before extracting the excel sheet");
		}
		int nSheets = xlsWorkbook.getNumberOfSheets();
		// A workbook without sheets fails here for any index.
		if(nSheets <= 0) {
			throw new Exception("No sheets found in the excel workbook");
		}
		if(sheetIndex < 0 || sheetIndex >=nSheets) {
			throw new Exception(String.format("Sheet index %d out of boound. Valid range is 0 to %d", sheetIndex, (nSheets - 1)));
		}
	}
	/**
	 * Resolves a sheet name for the name-based overloads; null or an empty name is rejected with
	 * IllegalArgumentException.
	 */
	private int getSheetIndex(String sheetName) throws Exception {
		int sheetIndex = -1;
		if(xlsWorkbook == null) {
			throw new Exception("Cannot call any method before extracting the excel sheet");
		}
		if(sheetName != null && sheetName.length() > 0) {
			try {
				// POI's lookup gives -1 for an unknown name, which is returned here and then
				// refused by validateSheetIndex as out of range.
				sheetIndex = xlsWorkbook.getSheetIndex(sheetName);
				return sheetIndex;
			}
			catch(Exception e) {
				sheetIndex = -1;
				LOGGER.error(e);
				throw new Exception(String.format("Cannot find the sheet with name %s", sheetName));
			}
		}
		else {
			throw new IllegalArgumentException(String.format("%s is not a valid sheet name",sheetName));
		}
	}
	
	/**
	 * Renders one cell as text: numbers through String.valueOf of a double, so 5 reads as "5.0";
	 * booleans as "true" or "false"; blank cells as "".
	 */
	private String getCellValue(HSSFCell cell) throws Exception {
		int cellType = cell.getCellType();
		String stringCellValue = null;
		switch(cellType) {
		case HSSFCell.CELL_TYPE_NUMERIC:
		{
			stringCellValue = String.valueOf(cell.getNumericCellValue());
		}
		break;
		
		case HSSFCell.CELL_TYPE_STRING:
		{
			stringCellValue = cell.getRichStringCellValue().getString();
		}
		break;
		
		case HSSFCell.CELL_TYPE_BLANK:
		{
			stringCellValue = "";
		}
		break;
		
		case HSSFCell.CELL_TYPE_BOOLEAN:
		{
			stringCellValue = cell.getBooleanCellValue() ? "true": "false";
		}
		break;
		
		// Any other type, such as a formula or error cell, is read as an empty string.
		default:
		{
			stringCellValue = "";
		}
		break;
		}
		return stringCellValue;
	}
	private void cleanSheetHashMap(@SuppressWarnings("rawtypes") HashMap sheetIndexHashMapToClean) {
		if(sheetIndexHashMapToClean != null && !sheetIndexHashMapToClean.isEmpty()) {
			Set<Integer> sheetIndices = sheetIndexHashMapToClean.keySet();
			Iterator<Integer> sheetIndicesItr = sheetIndices.iterator();
			while(sheetIndicesItr.hasNext()) {
				Integer sheetIndex = sheetIndicesItr.next();
				@SuppressWarnings("unchecked")
				HashMap<Integer, Object> rowOrColumnIndexToObjectMap = null;
				rowOrColumnIndexToObjectMap = (HashMap<Integer, Object>)sheetIndexHashMapToClean.get(sheetIndex);
				if(rowOrColumnIndexToObjectMap != null && !rowOrColumnIndexToObjectMap.isEmpty()) {
					Set<Integer> rowIndices = rowOrColumnIndexToObjectMap.keySet();
					Iterator<Integer> rowIndicesItr = rowIndices.iterator();
					while(rowIndicesItr.hasNext()) {
						Integer  roworColumnIndex = rowIndicesItr.next();
						//Clear the row or column
						Object rowOrColumn = rowOrColumnIndexToObjectMap.get(roworColumnIndex);
						rowOrColumn = null;
						rowOrColumnIndexToObjectMap.remove(roworColumnIndex);
					}
				}
				rowOrColumnIndexToObjectMap.clear();
				rowOrColumnIndexToObjectMap = null;
				//Clear the sheetIndex
				sheetIndexHashMapToClean.remove(sheetIndex);
			}
			sheetIndexHashMapToClean.clear();
		}
		
	}
	/**
	 * Shared body of the four set and add methods: it checks the workbook, sheet index and values,
	 * drops both caches, then sends the strip to the row or column writer by its type.
	 */
	private void addOrSetCells(XLSStrip strip, int sheetIndex, boolean set) throws Exception {
		if(xlsWorkbook == null) {
			throw new Exception("Cannot call any method before extracting the excel sheet");
		}
		validateSheetIndex(sheetIndex);
		
		ArrayList<String> values = strip.getValues();
		XLSStrip.StripType type = strip.getType();
		
		int index = strip.getIndex();
		
		// A null or empty list is rejected before any cache is dropped or cell written.
		if(values == null || values.size() <= 0) {
			throw new IllegalArgumentException("Values to be added or set cannot be null or empty list");
		}

		HSSFSheet sheet = xlsWorkbook.getSheetAt(sheetIndex);
		if(sheet == null) {
			throw new Exception("Sheet could not be found at given index");
		}

		// The caches are dropped before writing, so they are gone even if a write fails part way.
		sheetIndexToXLSRowMap = null;
		sheetIndexToXLSColumnMap = null;
		if(type.equals(XLSStrip.StripType.XLS_ROW)) {
			addOrSetRow(values, index, sheet, set);
		}
		else {
			addOrSetColumn(values, index, sheet, set);
		}
	}

	/**
	 * Value k goes to row k at the strip's column index, starting from row 0; rows that do not
	 * exist yet are created, and other columns are not shifted.
	 */
	private void addOrSetColumn(ArrayList<String> values, int index, HSSFSheet sheet, boolean set) {
		int i = 0;
		for(String value: values) {
			HSSFRow row = null;
			try {
				row = sheet.getRow(i);
			}
			catch(Exception e) {
				row = null;
			}
			
			if(row == null) {
				row = sheet.createRow(i);
			}
			HSSFCell cell = null;
			try {
				// In set mode an existing cell is reused; in add mode a cell is created directly.
				// Either way a null result falls back to createCell below.
				if(set) {
					cell = row.getCell((short) index);
				}
				else {
					cell = row.createCell((short) index);
				}
			}catch(Exception e) {
				cell = null;
			}
			if(cell == null) {
				cell = row.createCell((short) index);
			}

			cell.setCellValue(new HSSFRichTextString(value));
			i++;
		}
		
	}
	/**
	 * Value k goes to column k of the row at index; when an existing row is reused, cells past the
	 * end of the list keep their values.
	 */
	private void addOrSetRow(ArrayList<String> values, int index,
			HSSFSheet sheet, boolean set) {
		HSSFRow newRow = null; 
		// Set mode reuses the row at index when there is one; add mode asks createRow for it.
		if(set) {
			HSSFRow existingRow = null;
			try {
				existingRow = sheet.getRow(index);
			}catch(Exception e) {
				existingRow = null;
			}
			if(existingRow != null) {
				newRow = existingRow;
			}
		}
		else {
			try {
				newRow = sheet.createRow(index);
			}
			catch (Exception e) {
				newRow = null;
			}
		}

		// Covers set mode on a missing row and a failed createRow in add mode by creating the row
		// here.
		if(newRow == null) {
			newRow = sheet.createRow(index);
		}
		// The counter is a short as this HSSFRow API takes; it starts at 0, so the row is written
		// from its first column.
		short i = 0;
		for(String value : values) {
			HSSFCell cell = null;
			try {
				cell = newRow.getCell(i);
			}
			catch (Exception e){
				cell = null;
			}
			if(cell == null) {
				cell = newRow.createCell(i);
			}
			cell.setCellValue(new HSSFRichTextString(value));
			i++;
		}
		
	}
}
