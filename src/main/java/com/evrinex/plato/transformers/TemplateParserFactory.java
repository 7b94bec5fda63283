package com.evrinex.plato.transformers;

import com.evrinex.plato.transformers.template.xls.DefaultXLSTemplateParser;

/**
 * A factory to create ITemplateParser for different types of data source file
 *
 */

public class TemplateParserFactory {
	/**
	 * Supported data source template type
	 *
	 */
	public static enum DataSourceTemplateType
	{
		// If custom or other types need be supported, please add below!
		DATA_SOURCE_TEMPLATE_UNKNOWN(-1),
		/**
		 * DATA_SOURCE_TEMPLATE_UNKNOWN is rejected by createTemplateParser.
		 */
		DATA_SOURCE_TEMPLATE_DEFAULT(0);
		
		private int templateType = -1;
		
		private DataSourceTemplateType(int type)
		{
		}
	};
	
	/**
	 * Create the template parser based on input template type
	 * @param templateType - Input template type, currently this type is only valid for xls!
	 * @param dataSourceType - Data source type
	 * @return ITemplateParser object
	 */
	public static ITemplateParser createTemplateParser(DataSourceTemplateType templateType, PartAtomSourceReaderFactory.PartAtomSourceType dataSourceType)
	{
		// The source type is checked first, so a non-xls source fails whatever the template. A
		// null for either argument throws NullPointerException at its switch.
		ITemplateParser templateParser = null;
		
		// NOTE:
		// Here we set the first parameter templateType only for xls template in case the future different templates supporting for xls file
		switch(dataSourceType)
		{
			case DATA_SOURCE_XLS:
				switch(templateType)
				{
				case DATA_SOURCE_TEMPLATE_DEFAULT:
					templateParser = new DefaultXLSTemplateParser();
					break;
					
				// For xls, only the default template is supported. Any other template, including
				// unknown, throws here.
				default: 
					throw new IllegalArgumentException("Unsupported template type for xls data source");
				}
				
				break;
				
			default:
				throw new IllegalArgumentException("Given data source type is not supported");
		}

		return templateParser;
	}
}
