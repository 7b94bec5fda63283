package com.evrinex.plato.transformers;

import com.evrinex.plato.transformers.reader.xls.XLSPartAtomSourceReader;

/**
 * Factory for creating part atom source reader which can read in the part information from individual data source
 * 
 *
 */
public class PartAtomSourceReaderFactory
{
	/**
	 * Supported Part Atom Source Type
	 *
	 */
	public static enum PartAtomSourceType
	{
		/**
		 * DATA_SOURCE_UNKNOWN is rejected by getPartAtomSourceReader.
		 */
		DATA_SOURCE_UNKNOWN(-1), 
		DATA_SOURCE_XLS(0);
		
		private int dataSourceType = -1;
		
		private PartAtomSourceType(int type)
		{
			this.dataSourceType = type;
		}
	};
	
	/**
	 * Return the IPartAtomSourceReader based on given source type
	 * @param sourceType - Part atom source type
	 * @param templateType - Part atom template type
	 * @return IPartAtomSourceReader object
	 * @throws Exception
	 */
	public static IPartAtomSourceReader getPartAtomSourceReader(PartAtomSourceType sourceType, 
			TemplateParserFactory.DataSourceTemplateType templateType) throws Exception
	{
		IPartAtomSourceReader partAtomsourceReader = null;
		
		// Every type except DATA_SOURCE_XLS throws, so this method never returns null. A null
		// sourceType throws NullPointerException at the switch.
		switch(sourceType)
		{
		case DATA_SOURCE_XLS:
			partAtomsourceReader = new XLSPartAtomSourceReader(templateType);
			break;
			
		default:
			throw new IllegalArgumentException("Unsupported part atom source reader type");
		}
		
		return partAtomsourceReader;
	}
}
