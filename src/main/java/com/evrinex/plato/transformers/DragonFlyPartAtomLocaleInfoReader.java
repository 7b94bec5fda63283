/*
 * Reads a spreadsheet of locale overrides into a map from item id to a map of column header to
 * cell text, the shape DragonFlyPartAtomGenerator consumes. Only the "Product Details" worksheet
 * is read. The row whose first cell is "id" supplies the column names, and each later row with a
 * non-empty first cell becomes one item.
 */
package com.evrinex.plato.transformers;

import com.evrinex.framework.parse.xls.IXLSExtractor;
import com.evrinex.framework.parse.xls.XLSExtractorFactory;
import com.evrinex.framework.parse.xls.XLSRow;
import com.evrinex.framework.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DragonFlyPartAtomLocaleInfoReader {
	private IXLSExtractor extractor = null;
	private final static String WORKSHEET_NAME = "Product Details";

	public HashMap<String, HashMap<String, String>> read(String fileName,
			byte[] sourceData) throws Exception {
		IXLSExtractor xlsExtractor = null;
		// The match ignores case, so "parts.XLSX" also goes to the XLSX extractor.
		if (fileName.toLowerCase().endsWith(".xlsx"))
			xlsExtractor = XLSExtractorFactory
					.createXLSExtractor(XLSExtractorFactory.XLSExtractorType.XLSX_EXTRACTOR);
		else
			xlsExtractor = XLSExtractorFactory
					.createXLSExtractor(XLSExtractorFactory.XLSExtractorType.APACHE_XLS_EXTRACTOR);
		
		if (xlsExtractor == null)
			throw new Exception("Cannot create XLSExtractor");

		// Any exception during extraction or parsing, including the missing-header error from
		// extractData, is swallowed here and read returns null; the generator's override step
		// treats a null map as having no mappings.
		try {
			xlsExtractor.extract(sourceData);
			return extractData(fileName, xlsExtractor);
		} catch (Exception e) {
			// a failed extraction yields no mappings
			xlsExtractor = null;
		}

		return null;
	}

	private static HashMap<String, HashMap<String, String>> extractData(
			String fileName, IXLSExtractor xls) throws Exception {
		HashMap<String, HashMap<String, String>> ret = new HashMap<String, HashMap<String, String>>();
		// column keys from the header row
		ArrayList<String> keyCollections = null;
		for (int rowIndex = 0; rowIndex < xls.getRowCount(WORKSHEET_NAME); rowIndex++) {
			XLSRow row = null;
			try {
				row = xls.getRow(rowIndex, WORKSHEET_NAME);
			} catch (Exception ex) {
				// ignore exception
			}
			if (row == null)
				continue;

			ArrayList<String> rowData = row.getValues();
			if (rowData.size() == 0)
				continue;

			// Header detection ignores case, and a later "id" row replaces the earlier headers for
			// the rows after it.
			if (rowData.get(0).equalsIgnoreCase("id")) {
				keyCollections = rowData;
				continue;
			}

			if (StringUtil.isEmpty(rowData.get(0)))
				continue;

			// A data row that appears before any header row aborts the whole sheet.
			if (keyCollections == null)
				throw new Exception("NO Schema for this spreadsheet: "
						+ fileName);
			HashMap<String, String> attrs = new HashMap<String, String>(
					rowData.size());
			// A repeated id replaces the earlier row's map.
			ret.put(rowData.get(0), attrs);
			// Column 0 holds the id and is not stored. Columns beyond the shorter of the row and
			// the header are ignored, and empty cells are left out of the map.
			for (int columnIndex = 1; columnIndex < Math.min(rowData.size(),
					keyCollections.size()); columnIndex++) {
				String data = rowData.get(columnIndex);
				// The generator checks for an "fp" prefix, and so does this check.
				String key = keyCollections.get(columnIndex);
				// keys starting with "fp" get the Display_ prefix
				if (key.toLowerCase().startsWith("fp"))
					key = "Display_" + key;

				if (data != null && !"".equals(data))
					attrs.put(key, rowData.get(columnIndex));
			}
		}

		return ret;
	}
}
