/*
 * Maps an XLSExtractorType to a new extractor: the Apache and XLSX types each give a fresh
 * instance, and every other type throws IllegalArgumentException. A null type fails in the switch
 * with a NullPointerException, as switching on a null enum does.
 */
package com.evrinex.framework.parse.xls;

public class XLSExtractorFactory {
	public enum XLSExtractorType {
		UNKNWON_XLS_EXTRACTOR(-1),
		APACHE_XLS_EXTRACTOR(0),
		PYTHON_XLS_EXTRACTOR(1),
		XLSX_EXTRACTOR(2);
		
		private int extractorType = -1;
		
		XLSExtractorType(int type) {
			extractorType = type;
		}
	}
	/**
	 * Creates the extractor for the given type
	 * @param extractorType
	 * @return
	 * @throws IllegalArgumentException
	 */
	public static IXLSExtractor createXLSExtractor(XLSExtractorType extractorType) throws IllegalArgumentException {
		IXLSExtractor xlsExtractor = null;
		
		switch(extractorType) {
		case APACHE_XLS_EXTRACTOR:
		{
			xlsExtractor = new ApacheXLSExtractor();
		}
		break;
		case XLSX_EXTRACTOR:
		{
			xlsExtractor = new XlsxExtractor();
		}
		break;
		case PYTHON_XLS_EXTRACTOR:
		{
			throw new IllegalArgumentException("Python xls extractor is not implemented");
		}
		case UNKNWON_XLS_EXTRACTOR:
		{
			throw new IllegalArgumentException("Parser type Unknown is not supported");
		}
		default:
		{
			throw new IllegalArgumentException("unknown parser type");
		}
		}
		// Reached only from the two implemented cases, so the result is never null.
		return xlsExtractor;
	}
}
