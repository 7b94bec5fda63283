/*
 * Validates an Excel workbook against a template's sheet names and required attribute columns,
 * then checks EntryID values across sheets. The constructor resolves the three sheet names and
 * attribute lists once from the template type, and validate then runs validateAttributeRows
 * followed by validateEntryId. Problems are collected into the caller's Messages rather than
 * thrown. A row counts as an attribute (header) row when it holds the EntryID header, and that
 * column then locates IDs in the rows below. Product-details IDs form the reference set; IDs on
 * the document-files and design-files sheets missing from it are reported once each as orphaned.
 */
package com.evrinex.plato.validation.xls;

import com.evrinex.framework.app.reporting.AbstractMessage.Status;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.parse.xls.IXLSExtractor;
import com.evrinex.framework.parse.xls.XLSRow;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.validation.IValidator;
import com.evrinex.framework.validation.ValidationMessage;
import com.evrinex.framework.validation.ValidationObject;
import com.evrinex.plato.transformers.PartAtomSourceReaderFactory;
import com.evrinex.plato.transformers.TemplateParserFactory;
import com.evrinex.plato.transformers.template.xls.XLSTemplateParser;
import com.evrinex.plato.validation.template.TemplateDetailsProviderFactory;
import com.evrinex.plato.validation.xls.template.IXlsTemplateDetailsProvider;
import com.evrinex.seek.common.validation.OrphanedEntryValidationMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class XlsValidator implements IValidator {
	private static Logger LOGGER = Logger.getLogger(XlsValidator.class);
	/**
	 * Minimum sheet count; a workbook with fewer sheets gets one error, but every sheet that is
	 * present is still checked.
	 */
	private static final int SHEET_NUMBER = 3;
	private List<String[]> productDetailsAttribute;
	private List<String[]> documentFilesAttribute;
	private List<String[]> designFilesAttribute;
	private TemplateParserFactory.DataSourceTemplateType templateType;
	/**
	 * Sheets whose IDs are checked against the product-details IDs, in the order document files
	 * then design files; filled only by the constructor.
	 */
	private final ArrayList<String> restSheet = new ArrayList<String>();
	private String PRODUCT_DETAILS_SHEET;
	private String DOCUMENT_FILES_SHEET;
	private String DESIGN_FILES_SHEET;
	/**
	 * Shared by validate and validateEntryIdOtherSheet so that an orphaned ID appearing on both
	 * other sheets is reported only once per validate call.
	 */
	private HashSet<String> orphanedEntries = new HashSet<String>();

	/**
	 * Throws IllegalArgumentException when the factory rejects the template type or yields no
	 * details provider, so no half-configured validator is created.
	 */
	public XlsValidator(TemplateParserFactory.DataSourceTemplateType templateType) throws IllegalArgumentException {

		this.templateType = templateType;

		setTemplateSpecificData();
	}

	/**
	 * Any exception, including a failed cast to XlsValidationObject or an extractor error rethrown
	 * below, becomes a single error message; messages added before the failure are kept, and the
	 * same Messages instance is returned.
	 */
	public Messages validate(ValidationObject objectToBeValidated, Messages messages) {

		try {
			orphanedEntries = new HashSet<String>();
			validateAttributeRows(((XlsValidationObject) objectToBeValidated).getXlsExtractor(), messages);

			validateEntryId(((XlsValidationObject) objectToBeValidated).getXlsExtractor(), messages);
			
		}catch (Exception e){
			LOGGER.error("Exception caught while validating excel document", e);
			messages.addMessage(new ValidationMessage(null, null, null,
					"Excel document could not be validated: " + e.getMessage(), Status.ERROR, null));
			return messages;
		}finally{
			// The set is recreated at the start of each call and dropped here, so orphan tracking
			// never carries over between workbooks.
			if(orphanedEntries != null){
				orphanedEntries.clear();
				orphanedEntries = null;
			}
		}
		return messages;
	}

	private void setTemplateSpecificData() throws IllegalArgumentException {

		IXlsTemplateDetailsProvider xlsTemplateDetailsProvider = null;

		try {
			xlsTemplateDetailsProvider = (IXlsTemplateDetailsProvider) TemplateDetailsProviderFactory
					.getTemplateDetailsProvider(PartAtomSourceReaderFactory.PartAtomSourceType.DATA_SOURCE_XLS, templateType);

		} catch (IllegalArgumentException e) {
			throw e;
		}
		
		if (xlsTemplateDetailsProvider == null) {
			throw new IllegalArgumentException(
					"Could not get the template details for desired template due to some unknown exception");
		}

		DESIGN_FILES_SHEET = xlsTemplateDetailsProvider.getDesignFilesSheetName();
		DOCUMENT_FILES_SHEET = xlsTemplateDetailsProvider.getDocumentFilesSheetName();
		PRODUCT_DETAILS_SHEET = xlsTemplateDetailsProvider.getProductDetailsSheetName();

		// This order fixes the order in which orphan messages are produced: the document-files
		// sheet first, then design files.
		restSheet.add(DOCUMENT_FILES_SHEET);
		restSheet.add(DESIGN_FILES_SHEET);

		designFilesAttribute = xlsTemplateDetailsProvider.getDesignFilesAttributes();
		documentFilesAttribute = xlsTemplateDetailsProvider.getDocumentFilesAttributes();
		productDetailsAttribute = xlsTemplateDetailsProvider.getProductDetailsAttributes();
	}

	/**
	 * Returns the EntryID column index, or -1 if this row is not an attribute row.
	 */
	private int isDocumentAttributeRow(XLSRow row) {

		ArrayList<String> values = row.getValues();

		for (int j = 0; j < values.size(); j++) {

			String value = values.get(j);

			if (value != null && value.equalsIgnoreCase(XLSTemplateParser
					.getStringForEntryID(TemplateParserFactory.DataSourceTemplateType.DATA_SOURCE_TEMPLATE_DEFAULT)))

				return j;
		}
		return -1;
	}

	/**
	 * Each String[] in the attribute list is a group of accepted spellings for one required
	 * attribute; the group is satisfied if any spelling appears exactly (case-sensitively) in the
	 * row. A sheet name matching none of the three template sheets gets only the duplicate check.
	 */
	private void checkDocumentAtrributeRow(ArrayList<String> rowVals, int sheet, String sheetName, int row,
			Messages messages) {

		List<String[]> attributeList = null;

		if (sheetName.equals(PRODUCT_DETAILS_SHEET)) {
			attributeList = productDetailsAttribute;
		} else if (sheetName.equals(DOCUMENT_FILES_SHEET)) {
			attributeList = documentFilesAttribute;
		} else if (sheetName.equals(DESIGN_FILES_SHEET)) {
			attributeList = designFilesAttribute;
		}

		checkForDuplicateAttributeNames(rowVals, sheetName, row, messages);
		if (attributeList != null) {
			for (Iterator<String[]> itr = attributeList.iterator(); itr.hasNext();) {
				String[] attributes = itr.next();
				boolean hasAttribute = false;
				for (String attribute : attributes) {
					String specialCharacterChangedAttribute = null;
					// Also accept the spelling with every hyphen replaced by an en dash (U+2013);
					// without a hyphen the alternate stays null.
					if(attribute.contains("-")){
						specialCharacterChangedAttribute = attribute.replace("-", "\u2013");//U+2013
					}
					if (rowVals.contains(attribute) || rowVals.contains(specialCharacterChangedAttribute)) {
						hasAttribute = true;
						break;
					}
				}

				if (!hasAttribute) {
					// The first spelling in the group names the missing attribute.
					String msg = "no attribute \"" + attributes[0] + "\" in excel sheet '"
							+ sheetName + "' row " + row + ",please add the attribute row.";

					CellInfo cell = new CellInfo(row);
					messages.addMessage(new ValidationMessage(cell, null, null, msg, Status.ERROR, null));
				}
			}
		}
	}

	/**
	 * Check for duplicate values in row. This method is not ignoring case.
	 * 
	 * @param rowValues
	 *            list of attribute values
	 */
	private void checkForDuplicateAttributeNames(ArrayList<String> rowValues, String sheetName, int rowIndex,
			Messages messages) {

		// Blank or whitespace-only cells are skipped, and every repeat after the first is reported
		// with its zero-based column, e.g. ["A","B","A","A"] gives errors at columns 2 and 3.
		HashSet<String> tempValueSet = new HashSet<String>();
		int colIndex = -1;
		for (String value : rowValues) {
			colIndex++;
			if (StringUtil.isEmpty(value.trim())) {
				continue;
			}
			if (tempValueSet.contains(value)) {
				CellInfo cell = new CellInfo(rowIndex, colIndex);
				String msg = "";
				msg = "Duplicate attribute name: " + value + " found on " + sheetName + " in column " + colIndex
						+ " at row " + rowIndex + ".";

				messages.addMessage(new ValidationMessage(cell, null, null, msg, Status.ERROR, null));
			} else {
				tempValueSet.add(value);
			}
		}

		tempValueSet.clear();
		tempValueSet = null;
	}

	/**
	 * This method check if the xls document has attribute
	 * 
	 * @Exception Exception
	 */
	private void validateAttributeRows(IXLSExtractor extractor, Messages messages) throws Exception {

		int nSheets = extractor.getSheetCount();
		if (nSheets < SHEET_NUMBER) {
			String msg = "Excel sheet does not contain enough sheets";
			messages.addMessage(new ValidationMessage(null, null, null, msg, Status.ERROR, null));
		}

		boolean hasAttributeRow = false;
		// Loops over every sheet in the workbook, not only the template's three, and each one must
		// contain at least one attribute row.
		for (int i = 0; i < nSheets; ++i) {
			String sheetName = extractor.getSheetName(i);
			try {

				int iRowCount = extractor.getRowCount(i);

				for (int j = 0; j < iRowCount; ++j) {

					XLSRow row = extractor.getRow(j, i);
					// Every row holding the EntryID header is checked, so a sheet with several
					// header rows gets several checks.
					if (isDocumentAttributeRow(row) >= 0) {
						hasAttributeRow = true;
						checkDocumentAtrributeRow(row.getValues(), i, sheetName, j, messages);
					}
				}
			} catch (Exception e) {
				LOGGER.error(String.format("Exception caught while validate excel sheet '%s'", sheetName), e);
				// Rethrown so validate reports the failure as a single error and skips the EntryID
				// checks.
				throw e;
			}

			if (!hasAttributeRow) {
				messages.addMessage(new ValidationMessage(null, null, null,
						String.format(" no attribute row in excel sheet '%s',please add the attribute row.", sheetName), Status.ERROR, null));
			} else {
				// Reset so the next sheet must find its own attribute row.
				hasAttributeRow = false;
			}
		}
	}

	/**
	 * This method check if the xls document has duplicate EntryID or blank Entry Id
	 * 
	 * @Exception Exception
	 */
	private void validateEntryId(IXLSExtractor extractor, Messages messages) throws Exception {

		// Holds every distinct non-blank product-details EntryID; validateEntryIdOtherSheet uses
		// it as the reference set.
		Set<String> idList = new HashSet<String>();
		int idColumn = -1;

		try {
			int iRowCount = extractor.getRowCount(PRODUCT_DETAILS_SHEET);
			for (int j = 0; j < iRowCount; ++j) {

				XLSRow row = extractor.getRow(j, PRODUCT_DETAILS_SHEET);
				if (!isBlankRow(row)) {
					ArrayList<String> values = row.getValues();

					// A header row (re)sets the ID column; rows before the first header are
					// ignored.
					int possibleAttribute = isDocumentAttributeRow(row);
					if (possibleAttribute >= 0)
						idColumn = possibleAttribute;
					else if (idColumn >= 0) {

						if (values.isEmpty())
							continue;

						String id = values.get(idColumn);
						if (!StringUtil.isEmpty(id)) {
							// Only second and later occurrences are flagged, e.g. IDs A, B, A give
							// one duplicate error on the third row.
							if (idList.contains(id)) {

								CellInfo cell = new CellInfo(j, idColumn);
								messages.addMessage(new ValidationMessage(cell, id, null,
										String.format(" Duplicate EntryID found: '%s'", id), Status.ERROR, null));
							} else {
								idList.add(id);
							}
						} else {
							// A non-blank row whose EntryID cell is empty is flagged on its own
							// row and column.
							CellInfo cell = new CellInfo(j, idColumn);
							messages.addMessage(new ValidationMessage(cell, null, null,
									String.format(" Blank EntryID found in sheet '%s'", PRODUCT_DETAILS_SHEET),
									Status.ERROR, null));
						}
					}
				}
			}

			// Runs only after the whole product-details sheet has been read, so idList is
			// complete.
			for (String s : restSheet) {
				validateEntryIdOtherSheet(extractor, idList, s, messages);
			}
		} catch (Exception e) {
			LOGGER.error("Exception caught while validate EntryID", e);
			throw e;
		}
	}

	/**
	 * Duplicates within this sheet are not flagged; only IDs missing from the product-details
	 * sheet and blank IDs in non-blank rows are.
	 */
	private void validateEntryIdOtherSheet(IXLSExtractor extractor, Set<String> idList, String sheetName,
			Messages messages) throws Exception {

		int iRowCount = extractor.getRowCount(sheetName);
		int idColumn = -1;
		for (int j = 0; j < iRowCount; ++j) {

			XLSRow row = extractor.getRow(j, sheetName);
			if (!isBlankRow(row)) {

				ArrayList<String> values = row.getValues();

				int possibleAttribute = isDocumentAttributeRow(row);
				if (possibleAttribute >= 0)
					idColumn = possibleAttribute;
				else if (idColumn >= 0) {

					if (values.isEmpty())
						continue;

					String id = values.get(idColumn);
					if (!StringUtil.isEmpty(id)) {

						// An ID missing from idList is reported once, at its first occurrence on
						// the first sheet in restSheet order, e.g. X on both the document and
						// design sheets yields a single message for the document sheet.
						if (!idList.contains(id)) {

							boolean alreadyAddedToOrphanedSet = false;
							alreadyAddedToOrphanedSet = orphanedEntries.contains(id);

							if (!alreadyAddedToOrphanedSet) {

								CellInfo cell = new CellInfo(j, idColumn);
								// We add to orphaned sheet only if the value has not been added so far.

								OrphanedEntryValidationMessage orphanedEntryValidationMessage = new OrphanedEntryValidationMessage(
										cell, id, "", "Orphaned EntryID found: '" + id + "', in sheet " + sheetName, Status.ERROR, null);
								messages.addMessage(orphanedEntryValidationMessage);
								
								orphanedEntries.add(id);
							}

						}
					} else {
						CellInfo cell = new CellInfo(j, idColumn);
						messages.addMessage(new ValidationMessage(cell, null, null,
								String.format("Blank EntryID found in sheet '%s", sheetName), Status.ERROR, null));
					}
				}
			}
		}
	}

	/**
	 * A row with no cells, or only empty cells, counts as blank.
	 */
	private boolean isBlankRow(XLSRow row) {
		ArrayList<String> values = row.getValues();
		for (String s : values) {
			if (!StringUtil.isEmpty(s)) {
				return false;
			}
		}
		return true;
	}
}
