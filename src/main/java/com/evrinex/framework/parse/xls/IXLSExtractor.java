package com.evrinex.framework.parse.xls;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Every method except extract needs an earlier successful extract. Otherwise it throws. Sheet, row
 * and column indexes are zero-based. Read values come back as strings, and empty or missing cells
 * come back as "". Rows and columns that have been read are cached, so a later write is not
 * reflected in them. The set and add methods write every value as text, starting at row 0 for
 * columns and at column 0 for rows. Call endModifications to get the resulting file bytes, and
 * call startModifications before it.
 */
public interface IXLSExtractor {
	/**
	 * Starts the extraction
	 * @param xlsFileToExtract
	 * @throws Exception
	 */
	public void extract(byte[] xlsFileToExtract) throws Exception;
	/**
	 * Gets the total number of sheets in the xls
	 * @return
	 * @throws Exception
	 */
	public int getSheetCount()throws Exception;
	
	/**
	 * Gets the name of the sheet at the given index
	 * @param sheetIndex
	 * @return
	 * @throws Exception
	 */
	public String getSheetName(int sheetIndex)throws Exception;
	
	/**
	 * Gets the row at rowIndex from sheet with give sheetname
	 * @param rowIndex
	 * @param sheetName
	 * @return
	 * @throws Exception
	 */
	public XLSRow getRow(int rowIndex, String sheetName)throws Exception;
	
	/**
	 * Gets the row at rowIndex from sheet with give sheetIndex
	 * @param rowIndex
	 * @param sheetIndex
	 * @return
	 * @throws Exception
	 */
	public XLSRow getRow(int rowIndex, int sheetIndex)throws Exception;
	
	/**
	 * Returns the total number of rows in sheet with given sheetName
	 * @param sheetName
	 * @return
	 * @throws Exception
	 */
	public int getRowCount(String sheetName)throws Exception;
	/**
	 * Returns the total number of rows in sheet with given sheetIndex
	 * @param sheetIndex
	 * @return
	 * @throws Exception
	 */
	public int getRowCount(int sheetIndex)throws Exception;
	
	/**
	 * Returns the column at columnIndex from sheetName
	 * @param columnIndex
	 * @param sheetName
	 * @return
	 * @throws Exception
	 */
	public XLSColumn getColumn(int columnIndex, String sheetName)throws Exception;
	/**
	 * Returns the column at columnIndex from sheetindex sheetIndex
	 * @param columnIndex
	 * @param sheetIndex
	 * @return
	 * @throws Exception
	 */
	public XLSColumn getColumn(int columnIndex, int sheetIndex)throws Exception;
	/**
	 * Returns the author of xls
	 * @return
	 * @throws Exception
	 */
	public String getAuthor()throws Exception;
	/**
	 * Returns the company name associated with the xls
	 * @return
	 * @throws Exception
	 */
	public String getCompany()throws Exception;
	/**
	 * Returns the title set on the xls
	 * @return
	 * @throws Exception
	 */
	public String getTitle()throws Exception;
	
	/**
	 * Return the last modification timestamp set on the xls
	 * @return
	 * @throws Exception
	 */
	public Timestamp getUpdatedTime()throws Exception;
	
	//---------------------------------------------------------------------------------------
	//------------------------------Modification section-------------------------------------
	//---------------------------------------------------------------------------------------
	
	/**
	 * This method should be called first to indicate that modifications are going to be done on this object
	 * After calling this method you should not call extract again
	 * You must call endModifications() to finish modifications
	 * @throws Exception
	 */
	public void startModifications()throws Exception;
	
	/**
	 * Sets the row to the row object and the sheet with sheet index to xls object
	 * @param sheetIndex
	 * @param rowToBeSet
	 * @throws Exception
	 */
	public void setRow(int sheetIndex, XLSRow rowToBeSet)throws Exception;
	
	/**
	 * Sets the column to the column object and the sheet with sheet index
	 * @param sheetIndex
	 * @param colToBeSet
	 * @throws Exception
	 */
	public void setColumn(int sheetIndex, XLSColumn colToBeSet)throws Exception;
	
	/**
	 * Adds the row at the given index ro the row object and the sheet with sheet index to xls object
	 * @param sheetIndex
	 * @param rowToBeAdded
	 * @throws Exception
	 */
	public void addRow(int sheetIndex, XLSRow rowToBeAdded)throws Exception;
	
	
	/**
	 * Adds the column at the given  index to the column object and the sheet with sheet index to xls object
	 * @param sheetIndex
	 * @param colToBeAdded
	 * @throws Exception
	 */
	public void addColumn(int sheetIndex, XLSColumn colToBeAdded)throws Exception;
	
	/**
	 * Sets the row to the row values at given row index and sheet index with give sheetIndex
	 * @param rowIndex
	 * @param sheetIndex
	 * @param rowToBeSet
	 * @throws Exception
	 */
	public void setRow(int rowIndex, int sheetIndex, ArrayList<String> rowToBeSet)throws Exception;
	
	/**
	 * Sets the column at given column index to the sheet with  given sheet index
	 * @param columnIndex
	 * @param sheetIndex
	 * @param columnToBeSet
	 * @throws Exception
	 */
	public void setColumn(int columnIndex, int sheetIndex, ArrayList<String> columnToBeSet)throws Exception;
	
	/**
	 * Adds the row at given row index to the sheet with given sheet index
	 * @param rowIndex
	 * @param sheetIndex
	 * @param rowToBeAdded
	 * @throws Exception
	 */
	public void addRow(int rowIndex, int sheetIndex, ArrayList<String> rowToBeAdded)throws Exception;
	
	/**
	 * Adds the column at give column index in the sheet with sheet index
	 * @param columnIndex
	 * @param sheetIndex
	 * @param columnToBeAdded
	 * @throws Exception
	 */
	public void addColumn(int columnIndex, int sheetIndex, ArrayList<String> columnToBeAdded)throws Exception;
	
	
	/**
	 * Sets the value at rowIndex, columnIndex and sheetIndex
	 * @param rowIndex
	 * @param columnIndex
	 * @param sheetIndex
	 * @param valueToBeSet
	 * @throws Exception
	 */
	public void setCellValue(int rowIndex, int columnIndex, int sheetIndex, String valueToBeSet)throws Exception;
	
	/**
	 * Indicates end of the modification and gets the binary blob as byte[]
	 * @return
	 * @throws Exception
	 */
	public byte[] endModifications()throws Exception;
}
