/*
 * Chooses a template details provider from the data source type and the template type. Only an XLS
 * source with the default template yields a provider, and each call creates a new
 * DefaultXlsTemplateDetailsProvider. Every other combination throws IllegalArgumentException.
 */
package com.evrinex.plato.validation.template;

import com.evrinex.plato.transformers.PartAtomSourceReaderFactory;
import com.evrinex.plato.transformers.TemplateParserFactory;
import com.evrinex.plato.validation.xls.template.DefaultXlsTemplateDetailsProvider;

/**
 * {@link TemplateDetailsProviderFactory} is the factory for creating {@link ITemplateDetailsProvider}s
 */
public class TemplateDetailsProviderFactory {

	public static ITemplateDetailsProvider getTemplateDetailsProvider(
			PartAtomSourceReaderFactory.PartAtomSourceType dataSourceType, TemplateParserFactory.DataSourceTemplateType templateType) 
			throws IllegalArgumentException {
		switch(dataSourceType) {
		case DATA_SOURCE_XLS :
			switch(templateType) {
			case DATA_SOURCE_TEMPLATE_DEFAULT :
				return new DefaultXlsTemplateDetailsProvider();
			// An unsupported XLS template gets its own message, separate from the message for an
			// unsupported data source.
			default:
				throw new IllegalArgumentException("Input template type for xls data source is not supported");
			}
		default :
			throw new IllegalArgumentException("Input data source type is not supported");
		}
	}
}
