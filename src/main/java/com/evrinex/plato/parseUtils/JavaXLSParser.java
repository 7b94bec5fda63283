/*
 * Reads the text and document properties of an xls or xlsx workbook through XlsExtractor or
 * XlsxExtractor. Both public parse overloads feed the private parse(InputStream, boolean), which
 * builds the extractor chosen by isXlsx, keeps it in excelExtractor and stores its text in
 * xlsContent. The property getters read from that stored extractor, so parse must succeed first;
 * after that, further parse calls on the same instance return true without reading their input.
 */
package com.evrinex.plato.parseUtils;

import com.evrinex.search.generalcontentextractor.chain.XlsExtractor;
import com.evrinex.search.generalcontentextractor.chain.XlsxExtractor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;

public class JavaXLSParser implements IXLSParser{
	
	/**
	 * Text of the parsed workbook; null until a parse succeeds, and a non-null value makes later
	 * parse calls return at once.
	 */
	private String xlsContent;
	/*Holds either an XlsExtractor or an XlsxExtractor; the two share no common type,
	 * so each access checks for null and for the type of extractor class.
	 */
	private Object excelExtractor;
	
	
	
	public boolean parse(byte[] xlsFileStream, boolean isXlsx)throws Throwable{
		if (xlsFileStream == null){
			throw new NullPointerException("An empty excel stream was passed to the parser");
		}
		boolean returnVal = false;
		ByteArrayInputStream xlsByteStream = new ByteArrayInputStream(xlsFileStream);
		// The stream is closed only after parsing, and the parse result is returned whether or not
		// closing throws.
		returnVal = parse(xlsByteStream, isXlsx);
		try{
			if (xlsByteStream != null){
				xlsByteStream.close();
			}
		}catch(Exception ignore){
			xlsByteStream = null;
			return returnVal;
		}
		finally{
			xlsByteStream = null;
		}
		return returnVal;
	}

	public boolean parse(FileInputStream xlsFileStream, boolean isXlsx) throws Throwable{
		/*Delegates to the common parse around InputStream*/
		return parse((InputStream) xlsFileStream, isXlsx);
	}

	public String getAuthor() throws Throwable {
		if (excelExtractor == null){
			throw new Exception("Cannot access excel properties before parsing the excel sheet");
		}else if (excelExtractor instanceof XlsxExtractor){
			return ((XlsxExtractor)excelExtractor).getAuthor();
		}else {
			return ((XlsExtractor)excelExtractor).getAuthor();
		}
		
	}

	public String getCompany() throws Throwable {
		if (excelExtractor == null){
			throw new Exception("Cannot access excel properties before parsing the excel sheet");
		}else if (excelExtractor instanceof XlsExtractor){
			return ((XlsExtractor)excelExtractor).getCompany();
		}else {
			throw new Exception("Company is not a valid property for xlsx file type");
		}
		
	}

	public String getTitle() throws Throwable {
		if (excelExtractor == null){
			throw new Exception("Cannot access excel properties before parsing the excel sheet");
		}else if (excelExtractor instanceof XlsxExtractor){
			return ((XlsxExtractor)excelExtractor).getTitle();
		}else {
			return ((XlsExtractor)excelExtractor).getTitle();
		}
		
	}

	public Timestamp getUpdatedTime() throws Throwable {
		if (excelExtractor == null){
			throw new Exception("Cannot access excel properties before parsing the excel sheet");
		}else if (excelExtractor instanceof XlsxExtractor){
			// The two extractors name this accessor differently, getUpdateTime and getUpdatedTime.
			return ((XlsxExtractor)excelExtractor).getUpdateTime();
		}else {
			return ((XlsExtractor)excelExtractor).getUpdatedTime();
		}
	}

	/**
	 * Unlike the property getters this does not throw before parsing; it returns null.
	 */
	public String getXlsContent() throws Throwable {
		return xlsContent;
	}

	/**
	 * Checks by hand that a null byte array gives NullPointerException and that reading the title
	 * of an unparsed workbook throws.
	 */
	public static void main(String[] args) {
		JavaXLSParser testParser = new JavaXLSParser();
		byte[] nullStream = null;
		String testReport;
		//Test for NullPointerException --> pass byte stream that is null
		try{
			testParser.parse(nullStream, true);
			testReport = "Test Failed: Null stream was parsed without throwing an exception";
		}catch (NullPointerException e ){
			testReport = "Test successful: expected null pointer exception was thrown";
		}catch(Throwable  e){
			testReport = "Test failed: Some unexpected exception was thrown for null stream\n" + e.getMessage();
		}
		System.out.println("Null stream test results as follows:\n");
		System.out.println(testReport);
		
		//Test Case for exception while accessing a property of an unparsed excel file.
		try{
			testParser.getTitle();
			testReport = "getTitle din't thrown an exception on unparsed excel file";
		}catch(Throwable e){
			testReport = "Test successful for getTitle without parsing excel sheet";
		}

	}
	
	//Single production implementation for parsing in here
	private boolean parse(InputStream inStream, boolean isXlsx) throws Throwable{
		if (inStream == null){
			throw new NullPointerException("Input stream for parsing cannot be null");
		}
		// Only the first successful parse is kept; the new stream is not read.
		if (xlsContent != null){
			return true;
		}
		
		try{
			if (isXlsx){
				excelExtractor = new XlsxExtractor(inStream);
				xlsContent = ((XlsxExtractor)excelExtractor).getText();
			}else{
				excelExtractor = new XlsExtractor(inStream);
				xlsContent = ((XlsExtractor)excelExtractor).getText();
			}
		}catch (Throwable e){
			// Clearing the text on any failure lets a later parse call try again instead of
			// returning the cached true.
			xlsContent = null;
			throw e;
		}

		// Reports success only when the extractor produced non-null text.
		return !(xlsContent == null);
		
	}

}
