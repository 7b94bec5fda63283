package com.evrinex.plato.validation.reporting;

import com.evrinex.plato.transformers.PartAtomSourceReaderFactory;
import com.evrinex.plato.validation.xls.reporting.XlsPartAtomGenerationErrorReporter;

/**
 * Factory class for creating PartAtomGenerationErrorReporter
 *         objects, client of the classes will create new object explicitly
 */
public class PartAtomGenerationErrorReporterFactory {

	public static IPartAtomGenerationErrorReporter createErrorReporter(
			PartAtomSourceReaderFactory.PartAtomSourceType dataSourceType) {
			// Only XLS is handled. Any other source type returns null rather than throwing, and a
			// null type throws NullPointerException.
			switch (dataSourceType) {
			case DATA_SOURCE_XLS: 
				return new XlsPartAtomGenerationErrorReporter();
			}
			return null;
	}
}
