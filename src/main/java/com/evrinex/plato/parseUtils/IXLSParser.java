/*
 * Declares a spreadsheet parser: parse a workbook from bytes or a file stream, with isXlsx
 * choosing the format, then read its text and document properties.
 */
package com.evrinex.plato.parseUtils;

import java.io.FileInputStream;
import java.sql.Timestamp;

public interface IXLSParser {
	
	public boolean parse(byte[] xlsFileStream, boolean isXlsx) throws Throwable;
	
	public boolean parse(FileInputStream xlsFileStream, boolean isXlsx) throws Throwable;
	
	public String getAuthor() throws Throwable;
	
	public String getCompany() throws Throwable;
	
	public String getTitle() throws Throwable;
	
	public String getXlsContent() throws Throwable;
	
	public Timestamp getUpdatedTime() throws Throwable;
}
