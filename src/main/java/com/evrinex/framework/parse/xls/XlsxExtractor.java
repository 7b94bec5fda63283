/*
 * Reads an xlsx workbook passed in as bytes and exposes its sheets as row and column lists, along
 * with the author, the company and the last-modified time. extract resets the shared instance
 * state, copies the needed zip entries into byte arrays, and then parses each XML part in turn
 * with one SAX parser and a dedicated handler. The shared-strings table must be read before any
 * worksheet, because SheetsXMLHandler resolves string-typed cells against it. Sheet display names
 * come from joining workbook.xml, which maps r:id to name, with the workbook relationships file,
 * which maps part target to id. Row, column and sheet lookups throw until an extraction has
 * succeeded.
 */
package com.evrinex.framework.parse.xls;

import com.evrinex.framework.parse.datetime.W3CDTFParser;
import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps all parse results in instance fields that each extract call replaces, so one instance
 * holds one workbook at a time.
 */
public class XlsxExtractor implements IXLSExtractor {
    /**
     * Matched with startsWith, so every entry whose path begins with this prefix is kept, e.g.
     * "xl/worksheets/sheet1.xml"; entries under xl/worksheets/_rels/ do not match and are skipped.
     */
    private static final String SHEET_ZIP_ENTRY_NAME = "xl/worksheets/sheet";

    /**
     * Stripped from sheet entry names so the keys read like "worksheets/sheet1.xml", the relative
     * form that is compared with relationship Target values.
     */
    private static final String ROOT_ZIP_ENTRY_NAME = "xl/";

    private static final String SHARED_STRINGS_ZIP_ENTRY_NAME = "xl/sharedStrings.xml";

    private static final String CORE_DOC_PROPERTIES_ZIP_ENTRY_NAME = "docProps/core.xml";

    private static final String APP_PROPERTIES_ZIP_ENTRY_NAME = "docProps/app.xml";

    private static final String WORKBBOOK_ZIP_ENTRY_NAME = "xl/workbook.xml";

    private static final String WORKBBOOK_RELATIONSHIPS_ZIP_ENTRY_NAME =
            "xl/_rels/workbook.xml.rels";

    private static final Logger LOGGER = Logger.getLogger(XlsxExtractor.class);

    /**
     * Keyed by entry name without the "xl/" prefix, holding raw worksheet XML; stays null until
     * the first worksheet entry is seen.
     */
    private HashMap<String, byte[]> sheetNameToXmlStreamMap;

    /**
     * Raw sharedStrings.xml bytes; may stay null for a workbook without shared strings, which
     * readWorkbookStrings accepts.
     */
    private byte[] workbookStringsStream;

    /**
     * Raw docProps/core.xml bytes; required, readDocumentProperties throws if absent.
     */
    private byte[] coreDocumentPropertiesStream;

    /**
     * Raw docProps/app.xml bytes; cleared once readApplicationProperties has used them.
     */
    private byte[] appPropertiesStream;

    /**
     * Raw xl/workbook.xml bytes, the source of sheet display names and their order.
     */
    private byte[] workbookStream;

    /**
     * Raw workbook relationships bytes, used to map each sheet's r:id to its worksheet part.
     */
    private byte[] workbookRelationshipsStream;

    private SAXParserFactory saxParserFactory;

    /**
     * One parser is reused for every part; readProperties runs the parses one after another, never
     * concurrently.
     */
    private SAXParser saxParser;

    /**
     * Parsed from the dcterms:modified text of core.xml.
     */
    private Timestamp updatedTime;

    private String author;

    private String company;

    /**
     * Sheet index to rows, where the index is the position assigned in
     * readSheetsStreamAndCreateMap, starting at 0.
     */
    private HashMap<Integer, ArrayList<XLSRow>> sheetIndexToXLSRowMap;

    /**
     * Its key set defines which sheet indexes are valid and how many sheets are reported.
     */
    private HashMap<Integer, ArrayList<XLSColumn>> sheetIndexToXLSColumnMap;

    /**
     * Display name to sheet index; a worksheet part with no name in workbook.xml is stored under a
     * null key.
     */
    private HashMap<String, Integer> sheetNameToSheetIndexMap;

    /**
     * Set by startModifications, which refuses a second call while it is true.
     */
    private boolean isModificationStarted;

    /**
     * Shared-string table, indexed by the number inside a cell whose t attribute is "s".
     */
    private String[] listOfStringsInWorkbook;

    /**
     * Set only after a full parse returns without throwing.
     */
    private boolean hasExtracted;

    @Override
    public void extract(byte[] xlsxFileToExtract) throws Exception {
        // Rejected before any state is touched, so the results of an earlier extraction stay in
        // place.
        if (xlsxFileToExtract == null || xlsxFileToExtract.length <= 0) {
            throw new IllegalArgumentException("Cannot read input xlsx byte stream");
        }
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(xlsxFileToExtract);
            setupFromInputStream(inputStream);
            // Reached only when unzipping and every XML parse succeeded.
            hasExtracted = true;
        } finally {
            // Close failures are logged rather than thrown, so they cannot replace a parse
            // exception coming out of the try block.
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception log) {
                log.printStackTrace();
                LOGGER.error("Exception caught while closing input stream", log);
            }
        }
    }

    @Override
    public int getSheetCount() throws Exception {
        validateHasExtracted();
        // Every parsed worksheet gets a column list, even an empty one, so this equals the number
        // of worksheet parts read.
        return this.sheetIndexToXLSColumnMap.size();
    }

    @Override
    public String getSheetName(int sheetIndex) throws Exception {
        validateHasExtracted();
        validateSheetIndex(sheetIndex);
        // Linear search by value; the result stays null if no name maps to the index, for example
        // when the only matching key is the null name.
        Iterator<Map.Entry<String, Integer>> itr =
                this.sheetNameToSheetIndexMap.entrySet().iterator();
        String sheetName = null;
        while (itr.hasNext()) {
            Map.Entry<String, Integer> currentEntry = itr.next();
            // The Integer value is unboxed, so the comparison is numeric rather than by reference.
            if (currentEntry.getValue() == sheetIndex) {
                sheetName = currentEntry.getKey();
                break;
            }
        }
        return sheetName;
    }

    @Override
    public XLSRow getRow(int rowIndex, String sheetName) throws Exception {
        validateHasExtracted();
        int sheetIndex = -1;
        try {
            // An unknown name makes get return null, and unboxing that null into int throws
            // NullPointerException, which the catch turns into the "Cannot find sheet" message.
            sheetIndex = this.sheetNameToSheetIndexMap.get(sheetName);
        } catch (Exception e) {
            throw new Exception("Cannot find sheet with given name in excel workbook");
        }
        return getRow(rowIndex, sheetIndex);
    }

    @Override
    public XLSRow getRow(int rowIndex, int sheetIndex) throws Exception {
        validateHasExtracted();
        validateSheetIndex(sheetIndex);
        ArrayList<XLSRow> rows = this.sheetIndexToXLSRowMap.get(sheetIndex);
        // Bounds-checks against this sheet's row list, so a row past the last populated row throws
        // instead of returning null.
        validateRowOrColumnIndex(rows, sheetIndex, rowIndex, true);
        return rows.get(rowIndex);
    }

    @Override
    public int getRowCount(String sheetName) throws Exception {
        validateHasExtracted();
        int sheetIndex = -1;
        try {
            sheetIndex = this.sheetNameToSheetIndexMap.get(sheetName);
        } catch (Exception e) {
            throw new Exception("Cannot find sheet with given name in excel workbook");
        }
        return getRowCount(sheetIndex);
    }

    @Override
    public int getRowCount(int sheetIndex) throws Exception {
        validateHasExtracted();
        validateSheetIndex(sheetIndex);
        ArrayList<XLSRow> rows = this.sheetIndexToXLSRowMap.get(sheetIndex);
        // Every sheet that passes validateSheetIndex was given a row list too, so this guards
        // against the maps falling out of step.
        if (rows == null) { throw new Exception("No rows found in given sheet"); }
        return rows.size();
    }

    @Override
    public XLSColumn getColumn(int columnIndex, String sheetName) throws Exception {
        validateHasExtracted();
        int sheetIndex = -1;
        try {
            // Same null-unboxing path as the row lookup by name.
            sheetIndex = this.sheetNameToSheetIndexMap.get(sheetName);
        } catch (Exception e) {
            throw new Exception("Cannot find sheet with given name in excel workbook");
        }
        return getColumn(columnIndex, sheetIndex);
    }

    @Override
    public XLSColumn getColumn(int columnIndex, int sheetIndex) throws Exception {
        validateHasExtracted();
        validateSheetIndex(sheetIndex);
        ArrayList<XLSColumn> columns = this.sheetIndexToXLSColumnMap.get(sheetIndex);
        // Column lists are indexed by zero-based column position; columns between populated ones
        // exist as empty or padded lists.
        validateRowOrColumnIndex(columns, sheetIndex, columnIndex, false);
        return columns.get(columnIndex);
    }

    @Override
    public String getAuthor() throws Exception {
        // The metadata getters skip validateHasExtracted, so before any extract they return null.
        return this.author;
    }

    @Override
    public String getCompany() throws Exception {
        return this.company;
    }

    @Override
    public String getTitle() throws Exception {
        return "";
    }

    @Override
    public Timestamp getUpdatedTime() throws Exception {
        return this.updatedTime;
    }

    @Override
    public synchronized void startModifications() throws Exception {
        // Tests the maps directly instead of hasExtracted, so it accepts any state in which both
        // maps were built.
        if (this.sheetIndexToXLSColumnMap == null || this.sheetIndexToXLSRowMap == null) {
            throw new Exception("Cannot call any method before extracting the excel sheet");
        }
        if (this.isModificationStarted) { throw new Exception("Modification is already started"); }
        this.isModificationStarted = true;
    }

    @Override
    public void setRow(int sheetIndex, XLSRow rowToBeSet) throws Exception {

    }

    @Override
    public void setColumn(int sheetIndex, XLSColumn columnToBeSet) throws Exception {

    }

    @Override
    public void addRow(int sheetIndex, XLSRow rowToBeAdded) throws Exception {

    }

    @Override
    public void addColumn(int sheetIndex, XLSColumn columnToBeAdded) throws Exception {

    }

    @Override
    public void setRow(int rowIndex, int sheetIndex, ArrayList<String> rowToBeSet)
            throws Exception {

    }

    @Override
    public void setColumn(int columnIndex, int sheetIndex, ArrayList<String> columnToBeSet)
            throws Exception {

    }

    @Override
    public void addRow(int rowIndex, int sheetIndex, ArrayList<String> rowToBeAdded)
            throws Exception {

    }

    @Override
    public void addColumn(int columnIndex, int sheetIndex, ArrayList<String> columnToBeAdded)
            throws Exception {

    }

    @Override
    public void setCellValue(int rowIndex, int columnIndex, int sheetIndex, String valueToBeSet)
            throws Exception {

    }

    @Override
    public byte[] endModifications() throws Exception {
        return null;
    }

    // PRIVATE HELPER METHODS FOR THIS CLASS

    private void validateHasExtracted() throws Exception {
        // Guards every sheet, row and column lookup.
        if (!this.hasExtracted) { throw new Exception("Extract excel workbook before calling any function"); }
        // After an earlier successful extract, a later extract that fails part-way leaves
        // hasExtracted true while setupFromInputStream has reset these maps to null, and this
        // check catches that state.
        if (this.sheetIndexToXLSRowMap == null || this.sheetIndexToXLSColumnMap == null) {
            throw new Exception("Excel workbook was not successfully extracted");
        }
    }

    private void validateSheetIndex(int sheetIndex) throws Exception {
        // Sheet indexes are dense from 0, but the map key is checked so only indexes that were
        // actually assigned pass.
        if (sheetIndex < 0 || !this.sheetIndexToXLSColumnMap.containsKey(sheetIndex)) {
            throw new IllegalArgumentException("Invalid sheet index");
        }
    }

    /**
     * Shared by rows and columns through a raw ArrayList; the boolean only picks the error text.
     */
    private void validateRowOrColumnIndex(ArrayList list, int sheetIndex, int index, boolean row)
            throws Exception {
        if (list == null) {
            throw new Exception(String.format("Cannot find rows at given sheet index %d",
                    sheetIndex));
        }
        // Valid indexes run from 0 to size-1; with three rows, index 3 or -1 throws.
        if (index < 0 || list.isEmpty() || index > list.size() - 1) {
            String errorMessage = "";
            if (row) {
                errorMessage += String.format("Row index is out of bounds %d", index);
            } else {
                errorMessage += String.format("Column index is out of bounds %d", index);
            }
            throw new Exception(errorMessage);
        }
    }

    /**
     * Clears every parsed structure first so nothing from a previous workbook mixes with the new
     * one; author, company and updatedTime are overwritten later by the property readers.
     */
    private void setupFromInputStream(InputStream inputStream) throws Exception {
        this.sheetNameToXmlStreamMap = null;
        this.workbookStringsStream = null;
        this.coreDocumentPropertiesStream = null;
        this.appPropertiesStream = null;
        this.workbookStream = null;
        this.workbookRelationshipsStream = null;
        this.sheetIndexToXLSRowMap = null;
        this.sheetIndexToXLSColumnMap = null;
        this.sheetNameToSheetIndexMap = null;
        this.listOfStringsInWorkbook = null;
        // The zip must be fully read before parsing, because the parts arrive in archive order and
        // the strings must be available before any sheet is parsed.
        extractZipFile(inputStream);
        readXlsFromUnzippedStreams();
    }

    /**
     * Makes a single pass over the archive, keeping only the worksheet, shared-strings, property,
     * workbook and workbook-relationship entries and skipping all others.
     */
    private void extractZipFile(InputStream inputStream) throws Exception {
        ZipInputStream xlsZipStream = null;
        ZipEntry zipEntry = null;
        try {
            xlsZipStream = new ZipInputStream(inputStream);
            // getNextEntry positions the stream at that entry's data, so each wanted entry has to
            // be buffered before the loop advances.
            while ((zipEntry = xlsZipStream.getNextEntry()) != null) {
                if (zipEntry.getName().startsWith(SHEET_ZIP_ENTRY_NAME)) {
                    if (this.sheetNameToXmlStreamMap == null) {
                        this.sheetNameToXmlStreamMap = new HashMap<String, byte[]>();
                    }
                    String sheetNameInEntry = zipEntry.getName();
                    // e.g. "xl/worksheets/sheet2.xml" becomes "worksheets/sheet2.xml".
                    sheetNameInEntry = sheetNameInEntry.substring(ROOT_ZIP_ENTRY_NAME.length());
                    this.sheetNameToXmlStreamMap.put(sheetNameInEntry,
                            unzipFileToBuffer(xlsZipStream));
                } else if (zipEntry.getName().equals(SHARED_STRINGS_ZIP_ENTRY_NAME)) {
                    this.workbookStringsStream = unzipFileToBuffer(xlsZipStream);
                } else if (zipEntry.getName().equals(CORE_DOC_PROPERTIES_ZIP_ENTRY_NAME)) {
                    this.coreDocumentPropertiesStream = unzipFileToBuffer(xlsZipStream);
                } else if (zipEntry.getName().equals(APP_PROPERTIES_ZIP_ENTRY_NAME)) {
                    this.appPropertiesStream = unzipFileToBuffer(xlsZipStream);
                } else if (zipEntry.getName().equals(WORKBBOOK_ZIP_ENTRY_NAME)) {
                    this.workbookStream = unzipFileToBuffer(xlsZipStream);
                } else if (zipEntry.getName().equals(WORKBBOOK_RELATIONSHIPS_ZIP_ENTRY_NAME)) {
                    this.workbookRelationshipsStream = unzipFileToBuffer(xlsZipStream);
                }
            }
        } finally {
            try {
                if (xlsZipStream != null) {
                    // Closing the ZipInputStream also closes the underlying byte stream that
                    // extract closes again.
                    xlsZipStream.close();
                    xlsZipStream = null;
                }
                zipEntry = null;
            } catch (Exception log) {
                LOGGER.error("Exception caught while closing byte stream", log);
            }
        }
    }

    /**
     * Copies only the current zip entry: ZipInputStream.read returns -1 at the end of the entry,
     * not at the end of the archive.
     */
    private byte[] unzipFileToBuffer(ZipInputStream zipInputStream) throws Exception {
        if (zipInputStream == null) { throw new IllegalArgumentException("Input zip stream is null"); }
        int bytesRead = 0;
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream returnByteStream = null;
        byte[] returnBytes = null;
        try {
            // available() on a ZipInputStream does not report the entry size, so this is only a
            // starting capacity; the output buffer grows as 1024-byte chunks are written.
            returnByteStream = new ByteArrayOutputStream(zipInputStream.available());
            while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                returnByteStream.write(buffer, 0, bytesRead);
            }
            returnByteStream.flush();
            returnBytes = returnByteStream.toByteArray();
        } catch (Exception e) {
            returnBytes = null;
            throw e;
        } finally {
            try {
                if (returnByteStream != null) {
                    returnByteStream.close();
                    returnByteStream = null;
                }
                buffer = null;
            } catch (Exception log) {
                log.printStackTrace();
                LOGGER.error("Exception caught while closing byte stream", log);
            }
        }
        return returnBytes;
    }

    private void readXlsFromUnzippedStreams() throws Exception {
        try {
            // A new factory and parser are built for each extraction, which keeps the features set
            // below on the parser that is actually used.
            this.saxParserFactory = SAXParserFactory.newInstance();
            // The xml parts come from an untrusted file, so external entities are not resolved
            this.saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            this.saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            this.saxParser = this.saxParserFactory.newSAXParser();
        } catch (Exception e) {
            this.saxParserFactory = null;
            this.saxParser = null;
            throw new Exception("Exception while creating xml parsers for reading xml streams in xlsx file",
                    e);
        }
        if (this.saxParser == null) {
            throw new Exception("Exception while creating xml parsers for reading xml streams in xlsx file");
        }
        // Order matters: the properties and the strings come first, sheet names next, and sheets
        // last, since sheet parsing reads listOfStringsInWorkbook and needs the name map.
        readDocumentProperties();
        readApplicationProperties();
        readWorkbookStrings();
        HashMap<String, String> xmlSheetNameToActualSheetNameMap = readSheetNamesInformation();
        readSheetsStreamAndCreateMap(xmlSheetNameToActualSheetNameMap);
    }

    /**
     * core.xml is mandatory; a workbook without it fails extraction entirely.
     */
    private void readDocumentProperties() throws Exception {
        if (this.coreDocumentPropertiesStream == null ||
                this.coreDocumentPropertiesStream.length <= 0) {
            throw new Exception("Core document properties stream was not extracted successfully");
        }
        DocumentPropertiesXMLHandler docPropertiesXmlHandler = null;
        try {
            docPropertiesXmlHandler = new DocumentPropertiesXMLHandler();
            readProperties(this.coreDocumentPropertiesStream, docPropertiesXmlHandler);
            // Both values come from text accumulated by the handler while parsing.
            this.author = docPropertiesXmlHandler.getAuthor();
            this.updatedTime = docPropertiesXmlHandler.getUpdatedTime();
        } finally {
            docPropertiesXmlHandler = null;
        }
    }

    /**
     * app.xml is mandatory as well; without it extraction throws.
     */
    private void readApplicationProperties() throws Exception {
        if (this.appPropertiesStream == null || this.appPropertiesStream.length <= 0) {
            throw new Exception("Application properties stream was not extracted successfully");
        }
        AppPropertiesXMLHandler appPropertiesXmlHandler = null;
        try {
            appPropertiesXmlHandler = new AppPropertiesXMLHandler();
            readProperties(this.appPropertiesStream, appPropertiesXmlHandler);
            this.company = appPropertiesXmlHandler.getCompany();
        } finally {
            // Runs even when parsing fails, releasing the app.xml bytes either way.
            this.appPropertiesStream = null;
        }
    }

    /**
     * Produces a map from worksheet part name to display name, in workbook order. Example:
     * workbook.xml has sheet name="Sales" r:id="rId1", and the relationships have Id="rId1"
     * Target="worksheets/sheet1.xml", so the result holds "worksheets/sheet1.xml" -> "Sales".
     */
    private HashMap<String, String> readSheetNamesInformation() throws Exception {
        HashMap<String, String> rIDToSheetNameMap = null;
        HashMap<String, String> xmlNamesToRidMap = null;
        try {
            try {
                rIDToSheetNameMap = readWorkbookStream();
            } catch (Exception e) {
                throw new Exception("Cannot read main workbook stream from xls file", e);
            }
            // An empty map means workbook.xml listed no sheet elements, and extraction stops here.
            if (rIDToSheetNameMap == null || rIDToSheetNameMap.isEmpty()) {
                throw new Exception("Cannot read main workbook stream from xls file");
            }
            try {
                xmlNamesToRidMap = readWorkbookRelationshipsStream();
            } catch (Exception e) {
                throw new Exception("Cannot read workbook relation ships stream", e);
            }
            if (xmlNamesToRidMap == null || xmlNamesToRidMap.isEmpty()) {
                throw new Exception("Cannot read main workbook relationships stream from xls file");
            }
            HashMap<String, String> rIDToXmlSheetNameMap = new HashMap<String, String>();
            // Inverts target->id into id->target; relationships for non-sheet targets are included
            // too but are never looked up by a sheet r:id.
            for (Map.Entry<String, String> relationship : xmlNamesToRidMap.entrySet()) {
                rIDToXmlSheetNameMap.put(relationship.getValue(), relationship.getKey());
            }
            // Follow the sheet order of the workbook
            Iterator<Map.Entry<String, String>> itr = rIDToSheetNameMap.entrySet().iterator();
            // LinkedHashMap keeps the workbook.xml sheet order for readSheetsStreamAndCreateMap.
            HashMap<String, String> xmlSheetNameToActualSheetNameMap =
                    new LinkedHashMap<String, String>();
            while (itr.hasNext()) {
                Map.Entry<String, String> entry = itr.next();
                String rID = entry.getKey();
                String sheetName = entry.getValue();
                // If no relationship has this r:id the part name is null, and the sheet is then
                // stored under a null key.
                String xmlSheetName = rIDToXmlSheetNameMap.get(rID);
                // Sheets with no name or an empty name are left out here, so their parts are
                // appended later without a display name.
                if (sheetName != null && sheetName.length() > 0) {
                    xmlSheetNameToActualSheetNameMap.put(xmlSheetName, sheetName);
                }
            }
            return xmlSheetNameToActualSheetNameMap;
        } finally {
            // The intermediate maps are cleared whether or not the join succeeded.
            if (rIDToSheetNameMap != null) {
                rIDToSheetNameMap.clear();
                rIDToSheetNameMap = null;
            }
            if (xmlNamesToRidMap != null) {
                xmlNamesToRidMap.clear();
                xmlNamesToRidMap = null;
            }
        }
    }

    /**
     * Returns r:id -> sheet name in document order, as filled by WorkbookXMLHandler.
     */
    private HashMap<String, String> readWorkbookStream() throws Exception {
        if (this.workbookStream == null || this.workbookStream.length <= 0) {
            throw new Exception("Workbbok stream was not extracted successfully");
        }
        WorkbookXMLHandler workbookXmlHandler = null;
        try {
            workbookXmlHandler = new WorkbookXMLHandler();
            readProperties(this.workbookStream, workbookXmlHandler);
            return workbookXmlHandler.rIDToSheetNameMap;
        } finally {
            workbookXmlHandler = null;
        }
    }

    /**
     * Returns target -> Id for every Relationship element in the file.
     */
    private HashMap<String, String> readWorkbookRelationshipsStream() throws Exception {
        if (this.workbookRelationshipsStream == null || this.workbookRelationshipsStream.length <= 0) {
            throw new Exception("Workbook relationships stream was not extracted successfully");
        }
        WorkbookRelationshipsXMLHandler workbookRelationshipsXmlHandler = null;
        try {
            workbookRelationshipsXmlHandler = new WorkbookRelationshipsXMLHandler();
            readProperties(this.workbookRelationshipsStream, workbookRelationshipsXmlHandler);
            return workbookRelationshipsXmlHandler.sheetXmlNameToRidMap;
        } finally {
            workbookRelationshipsXmlHandler = null;
        }
    }

    private void readWorkbookStrings() throws Exception {
        if (this.workbookStringsStream == null || this.workbookStringsStream.length <= 0) {
            // Without a shared-strings part the table is empty, so any t="s" cell later fails the
            // index bounds check.
            this.listOfStringsInWorkbook = new String[0];
            return;
        }
        ShareStringsXMLHandler stringsXmlHandler = null;
        try {
            stringsXmlHandler = new ShareStringsXMLHandler();
            readProperties(this.workbookStringsStream, stringsXmlHandler);
            List<String> valueList = stringsXmlHandler.valueList;
            this.listOfStringsInWorkbook = new String[valueList.size()];
            // The list order is the order of si elements, which is the index a cell's value refers
            // to.
            this.listOfStringsInWorkbook = valueList.toArray(this.listOfStringsInWorkbook);
        } finally {
            stringsXmlHandler = null;
        }
    }

    /**
     * Assigns sheet indexes and parses each worksheet into rows and columns. Parts named in
     * workbook.xml come first in workbook order, then any remaining parts in HashMap iteration
     * order, which is unspecified.
     */
    private void readSheetsStreamAndCreateMap(HashMap<String, String> xmlSheetNameToActualSheetNameMap)
            throws Exception {
        if (this.sheetNameToXmlStreamMap == null || this.sheetNameToXmlStreamMap.size() <= 0) {
            throw new Exception("Sheets streams were not extracted successfully");
        }
        SheetsXMLHandler sheetsXMLHandler = null;
        try {
            ArrayList<String> orderedXmlSheetNames = new ArrayList<String>();
            // Skips names from workbook.xml that have no worksheet entry in the archive.
            for (String name : xmlSheetNameToActualSheetNameMap.keySet()) {
                if (this.sheetNameToXmlStreamMap.containsKey(name)) {
                    orderedXmlSheetNames.add(name);
                }
            }
            // Catches worksheet parts that no named sheet points to; contains is a linear scan of
            // the ordered list.
            for (String name : this.sheetNameToXmlStreamMap.keySet()) {
                if (!orderedXmlSheetNames.contains(name)) {
                    orderedXmlSheetNames.add(name);
                }
            }
            Iterator<String> itr = orderedXmlSheetNames.iterator();
            String xmlSheetName = null;
            byte[] currentSheet = null;
            int i = 0;
            while (itr.hasNext()) {
                xmlSheetName = itr.next();
                currentSheet = this.sheetNameToXmlStreamMap.get(xmlSheetName);
                // A fresh handler per sheet, because it keeps row, column and cell state across
                // callbacks.
                sheetsXMLHandler = new SheetsXMLHandler();
                readProperties(currentSheet, sheetsXMLHandler);
                createXlsRowsAndColumns(i, sheetsXMLHandler.getSheetAsMap());
                if (this.sheetNameToSheetIndexMap == null) {
                    this.sheetNameToSheetIndexMap = new HashMap<String, Integer>();
                }
                // Parts without a display name map to a null key, so a second such part replaces
                // the first one's entry.
                this.sheetNameToSheetIndexMap.put(xmlSheetNameToActualSheetNameMap.get(xmlSheetName), i);
                i++;
            }
        } finally {
            sheetsXMLHandler = null;
        }
    }

    /**
     * Runs one synchronous SAX parse over a byte array; the caller reads the results from the
     * handler afterwards.
     */
    private void readProperties(byte[] xmlStreamToBeRead, DefaultHandler xmlHandler) throws Exception {
        if (xmlHandler == null) { throw new Exception("Default handler for xml parsing cannot be null"); }
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(xmlStreamToBeRead);
            if (this.saxParser == null) {
                throw new Exception("Exception while creating xml parsers for reading xml streams in xlsx file");
            }
            this.saxParser.parse(inputStream, xmlHandler);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception log) {
                log.printStackTrace();
                LOGGER.error("Exception caught while closing byte stream", log);
            }
        }
    }

    /**
     * Turns the sparse (row, column) -> value map into dense, ragged row and column lists padded
     * with "". Example: entries (0,2)="x" and (1,0)="y" give rows [["","","x"],["y"]] and columns
     * [["","y"],[],["x"]]. Each cell is set by index, so HashMap iteration order does not change
     * the result.
     */
    private void createXlsRowsAndColumns(int sheetIndex,
            HashMap<Pair<Integer, Integer>, String> rowColumnToValueMap) throws Exception {
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        ArrayList<ArrayList<String>> columns = new ArrayList<ArrayList<String>>();
        Iterator<Map.Entry<Pair<Integer, Integer>, String>> itr =
                rowColumnToValueMap.entrySet().iterator();
        Map.Entry<Pair<Integer, Integer>, String> currentEntry = null;
        String value = null;
        int rowIndex = -1, columnIndex = -1;
        ArrayList<String> row = null, column = null;
        while (itr.hasNext()) {
            currentEntry = itr.next();
            value = currentEntry.getValue();
            // A null cell value is stored as an empty string.
            if (value == null) {
                value = "";
            }

            rowIndex = -1;
            columnIndex = -1;
            rowIndex = currentEntry.getKey().getKey().intValue();
            columnIndex = currentEntry.getKey().getValue().intValue();

            row = null;
            // Reuses a list already at this index; padding entries are empty lists, not null, so
            // they are reused as well.
            if (rowIndex < rows.size()) {
                row = rows.get(rowIndex);
            }

            if (row == null) {
                row = new ArrayList<String>();
            }

            column = null;
            if (columnIndex < columns.size()) {
                column = columns.get(columnIndex);
            }

            if (column == null) {
                column = new ArrayList<String>();
            }

            // Pads the row with "" up to this column so that set stays within bounds.
            ensureCapacityOfList(row, columnIndex + 1, String.class.getConstructor(String.class),
                    new Object[] { "" });
            row.set(columnIndex, value);

            // Pads the column with "" up to this row, keeping it aligned with row indexes.
            ensureCapacityOfList(column, rowIndex + 1, String.class.getConstructor(String.class),
                    new Object[] { "" });
            column.set(rowIndex, value);

            // Pads the outer list with empty lists so that set(rowIndex) is within range; set then
            // stores the row, which may be a new list.
            ensureCapacityOfList(rows, rowIndex + 1, ArrayList.class.getConstructor(), new Object[0]);
            rows.set(rowIndex, row);

            ensureCapacityOfList(columns, columnIndex + 1, ArrayList.class.getConstructor(), new Object[0]);
            columns.set(columnIndex, column);
        }
        // Rows and columns are wrapped separately, so the two maps hold independent lists for the
        // same sheet.
        setRowsOrColumnsMap(sheetIndex, rows, true);
        setRowsOrColumnsMap(sheetIndex, columns, false);
    }

    /**
     * Appends constructor.newInstance(params) until the list reaches the requested size; a list
     * that is already large enough is left unchanged.
     */
    private void ensureCapacityOfList(ArrayList list, int capacity, Constructor constructor,
            Object[] params) throws Exception {
        if (capacity < 0) { throw new IllegalArgumentException("Negative capacity cannot be used"); }
        if (list == null) {
            list = new ArrayList();
        }
        if (list.size() >= capacity) { return; }
        List currentList = list;
        while (currentList.size() < capacity) {
            currentList.add(constructor.newInstance(params));
        }
    }

    /**
     * Wraps each inner list in XLSRow or XLSColumn with its zero-based position and stores the
     * result under the sheet index, replacing any earlier entry.
     */
    private void setRowsOrColumnsMap(int sheetIndex, ArrayList<ArrayList<String>> rowsOrColumns,
            boolean rows) throws Exception {
        ArrayList<XLSRow> xlsRows = null;
        ArrayList<XLSColumn> xlsColumns = null;
        if (rows) {
            if (this.sheetIndexToXLSRowMap == null) {
                this.sheetIndexToXLSRowMap = new HashMap<Integer, ArrayList<XLSRow>>();
            }
            xlsRows = new ArrayList<XLSRow>();
        } else {
            if (this.sheetIndexToXLSColumnMap == null) {
                this.sheetIndexToXLSColumnMap = new HashMap<Integer, ArrayList<XLSColumn>>();
            }
            xlsColumns = new ArrayList<XLSColumn>();
        }
        int index = 0;
        int maxCellCount = 0;
        for (ArrayList<String> values : rowsOrColumns) {
            if (rows) {
                xlsRows.add(new XLSRow(index, values));
            } else {
                xlsColumns.add(new XLSColumn(index, values));
            }
            if (values.size() > maxCellCount) {
                maxCellCount = values.size();
            }
            index++;
        }
        if (rows) {
            this.sheetIndexToXLSRowMap.put(sheetIndex, xlsRows);
        } else {
            this.sheetIndexToXLSColumnMap.put(sheetIndex, xlsColumns);
        }
    }

    /**
     * Records the name and r:id of each sheet element in workbook.xml. Matching uses qName, the
     * prefixed name; a SAXParserFactory is not namespace-aware by default, so the attribute must
     * be spelled literally r:id.
     */
    private class WorkbookXMLHandler extends DefaultHandler {
        private static final String SHEET_ELEMENT_NAME = "sheet";

        private static final String NAME_ATTRIBUTE = "name";

        private static final String RID_ATTRIBUTE = "r:id";

        HashMap<String, String> rIDToSheetNameMap;

        WorkbookXMLHandler() {
            rIDToSheetNameMap = new LinkedHashMap<String, String>();
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            if (qName.equals(SHEET_ELEMENT_NAME)) {
                String sheetName = atts.getValue(NAME_ATTRIBUTE);
                String rID = atts.getValue(RID_ATTRIBUTE);
                // A repeated r:id replaces the name but keeps its first position in the
                // LinkedHashMap.
                this.rIDToSheetNameMap.put(rID, sheetName);
            }
        }
    }

    /**
     * Records every Relationship element in the workbook relationships file, keyed by its Target.
     */
    private class WorkbookRelationshipsXMLHandler extends DefaultHandler {
        private static final String RELATIONSHIP_ELEMENT_NAME = "Relationship";

        private static final String RID_ATTRIBUTE = "Id";

        private static final String TARGET_ATTRIBUTE = "Target";

        HashMap<String, String> sheetXmlNameToRidMap;

        WorkbookRelationshipsXMLHandler() {
            sheetXmlNameToRidMap = new HashMap<String, String>();
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            if (qName.equals(RELATIONSHIP_ELEMENT_NAME)) {
                String rID = atts.getValue(RID_ATTRIBUTE);
                String target = atts.getValue(TARGET_ATTRIBUTE);
                // Two relationships with the same Target keep only the later Id.
                this.sheetXmlNameToRidMap.put(target, rID);
            }
        }
    }

    /**
     * Streams one worksheet and records each cell value under a zero-based (row, column) pair.
     * Rows follow the row r attribute, or increment when it is absent; columns advance one per c
     * element, and gaps found from the cell references are filled with "". Each v text is either
     * literal or an index into the enclosing class's shared-string table.
     */
    private class SheetsXMLHandler extends DefaultHandler {
        private static final String VALUE_ELEMENT = "v";

        private static final String COLUMN_ELEMENT = "c";

        private static final String TYPE_ATTRIBUTE = "t";

        /**
         * A c element with t="s" holds a shared-string index in its v child.
         */
        private static final String SHARED_VALUE = "s";

        private static final String ROW_ELEMENT = "row";

        private static final String CELL_LOCATION_ATTRIBUTE = "r";

        // Largest number of columns a worksheet can hold (column XFD)
        private static final int MAX_COLUMN_COUNT = 16384;

        // Largest number of rows a worksheet can hold
        private static final int MAX_ROW_COUNT = 1048576;

        /**
         * True only between the start of a v element and its end, or until another element starts.
         */
        private boolean isValue;

        /**
         * Set at each c element and read when that cell's v ends.
         */
        private boolean isShareValue;

        private StringBuilder currentValue = new StringBuilder();

        public ArrayList<String> valueList;

        /**
         * Starts at -1 so that a first row without an r attribute becomes row 0.
         */
        private int currentRowIndex = -1;

        /**
         * Reset to -1 at each row and incremented before each cell is placed, so the first cell
         * lands at 0 unless a gap moves it.
         */
        private int currentColumnIndex;

        HashMap<Pair<Integer, Integer>, String> rowColumnNumberToValueMap;

        /**
         * Reference of the previous cell in the current row; null at the start of each row.
         */
        private String lastCellLocation;

        public SheetsXMLHandler() {
            super();
            valueList = new ArrayList<String>();
            this.rowColumnNumberToValueMap = new HashMap<Pair<Integer, Integer>, String>();
        }

        HashMap<Pair<Integer, Integer>, String> getSheetAsMap() {
            return rowColumnNumberToValueMap;
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            String elemType = null;
            if (qName.equals(VALUE_ELEMENT)) {
                isValue = true;
                // The buffer is cleared per v element because characters may arrive in several
                // chunks that are joined.
                currentValue.setLength(0);
            } else {
                isValue = false;
            }
            if (qName.equals(COLUMN_ELEMENT)) {
                elemType = atts.getValue(TYPE_ATTRIBUTE);
                if (elemType != null && elemType.equals(SHARED_VALUE)) {
                    isShareValue = true;
                } else {
                    isShareValue = false;
                }
                // Moves to the next column before any gap filling.
                currentColumnIndex++;
                String currentCellLocation = atts.getValue(CELL_LOCATION_ATTRIBUTE);
                Pair<Integer, Integer> rowColumnPair = null;
                int distance = 0;
                // Gap filling example: row start, index -1; cell "C5" moves it to 0, and with no
                // previous cell the distance is 2-0+1=3, so columns 0 and 1 get "" and the cell
                // lands at 2. Next, "E5" moves it to 3, the distance is 4-2=2, column 3 gets "",
                // and the cell lands at 4.
                if ((distance = getDistanceBetweenCellLocations(currentCellLocation)) > 1) {
                    // Bounds the filler loop so the column index cannot be pushed past the
                    // worksheet limit.
                    if (distance > MAX_COLUMN_COUNT - currentColumnIndex) {
                        throw new IllegalArgumentException("Cell location is out of bounds "
                                + currentCellLocation);
                    }
                    for (int i = 1; i < distance; i++) {
                        rowColumnPair = new Pair<Integer, Integer>(currentRowIndex, currentColumnIndex);
                        rowColumnNumberToValueMap.put(rowColumnPair, "");
                        currentColumnIndex++;
                    }
                }
                lastCellLocation = currentCellLocation;
                // Untyped cells get an "" placeholder so an empty cell still occupies its column;
                // a later v overwrites it. Typed cells are recorded only when their v arrives.
                if (elemType == null) {
                    rowColumnPair = new Pair<Integer, Integer>(currentRowIndex, currentColumnIndex);
                    rowColumnNumberToValueMap.put(rowColumnPair, "");
                }
            } else if (qName.equals(ROW_ELEMENT)) {
                // The row r attribute is 1-based, e.g. r="3" becomes index 2; a non-numeric value
                // makes parseInt throw NumberFormatException.
                String rowNumber = atts.getValue(CELL_LOCATION_ATTRIBUTE);
                if (StringUtil.isEmpty(rowNumber)) {
                    currentRowIndex++;
                } else {
                    int rowNumberValue = Integer.parseInt(rowNumber.trim());
                    if (rowNumberValue < 1 || rowNumberValue > MAX_ROW_COUNT) {
                        throw new IllegalArgumentException("Row number is out of bounds " + rowNumber);
                    }
                    currentRowIndex = rowNumberValue - 1;
                }
                // A new row starts columns again from the left, with no previous cell reference.
                currentColumnIndex = -1;
                lastCellLocation = null;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text is collected only while inside a v element.
            if (isValue) {
                currentValue.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // The value is stored when v closes, using the row and column fixed by the enclosing c
            // element.
            if (isValue && qName.equals(VALUE_ELEMENT)) {
                isValue = false;
                String value = currentValue.toString();
                String finalValue = null;
                if (!isShareValue) {
                    finalValue = value;
                } else {
                    // A non-numeric shared index throws NumberFormatException, which aborts the
                    // parse.
                    int indexInStringsList = Integer.parseInt(value);
                    if (indexInStringsList < 0
                            || indexInStringsList >= listOfStringsInWorkbook.length) {
                        throw new IllegalArgumentException("Shared string index is out of bounds "
                                + indexInStringsList);
                    }
                    finalValue = listOfStringsInWorkbook[indexInStringsList];
                }
                Pair<Integer, Integer> rowColumnPair = new Pair<Integer, Integer>(currentRowIndex,
                        currentColumnIndex);
                // Replaces any placeholder or gap filler already stored at this position.
                rowColumnNumberToValueMap.put(rowColumnPair, finalValue);
            }
        }

        /**
         * Returns how many columns the current cell lies past the previous one, comparing only the
         * letters after the digits are stripped. With no previous cell it compares against the
         * already advanced index, so a cell exactly where expected gives 1. An empty reference
         * gives 0, so no gap is filled.
         */
        private int getDistanceBetweenCellLocations(String currentCellLocation) {
            if (StringUtil.isEmpty(currentCellLocation)) { return 0; }
            String currentColumnName = currentCellLocation.replaceAll("[0-9]", "");
            currentColumnName = currentColumnName.toUpperCase();
            if (StringUtil.isEmpty(lastCellLocation)) {
                return getNumericValueFromColumnName(currentColumnName) - currentColumnIndex + 1;
            }
            String lastColumnName = lastCellLocation.replaceAll("[0-9]", "");
            lastColumnName = lastColumnName.toUpperCase();
            return getNumericValueFromColumnName(currentColumnName) -
                    getNumericValueFromColumnName(lastColumnName);
        }

        /**
         * Converts column letters to a zero-based number: it first adds the count of all shorter
         * names (26, then 26 squared, and so on), then reads the letters as base-26 digits with A
         * as 0. Examples: "A" gives 0, "Z" gives 25, "AA" gives 26+0=26, "AB" gives 27.
         */
        private int getNumericValueFromColumnName(String columnName) {
            int length = columnName.length();
            double initialValue = 0;
            for (int i = 1; i < length; i++) {
                initialValue += Math.pow(26, i);
            }
            for (int i = 0; i < length; i++) {
                char currentChar = columnName.charAt(i);
                // Subtracting 65, the character code of 'A', maps the uppercase letters to 0
                // through 25.
                int distanceFromA = currentChar - 65;
                if (i == length - 1) {
                    initialValue += distanceFromA;
                } else {
                    initialValue += distanceFromA * Math.pow(26, length - i - 1);
                }
            }
            // Math.pow works in doubles, so the sum is cast back to int only at the end.
            return (int) initialValue;
        }
    }

    /**
     * Collects the text of each si element in document order, joining the text of every t element
     * inside it, so rich-text runs become one string.
     */
    private class ShareStringsXMLHandler extends DefaultHandler {
        private static final String SI_ELEMENT = "si";

        private static final String TYPE_ELEMENT = "t";

        private boolean isValue;

        List<String> valueList;

        private String currentString = "";

        ShareStringsXMLHandler() {
            valueList = new ArrayList<String>();
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName,
                Attributes attributes) {
            // Text counts only while the most recent element started is t.
            if (qName.equals(TYPE_ELEMENT)) {
                isValue = true;
            } else {
                isValue = false;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Each closing si adds one entry, keeping the list index equal to the shared-string
            // index that cells use.
            if (qName.equals(SI_ELEMENT)) {
                this.valueList.add(currentString);
                currentString = "";
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            String value = new String(ch, start, length);
            if (isValue) {
                // Appends, because one string can arrive across several characters callbacks and
                // several t elements.
                currentString += value;
            }
        }
    }

    /**
     * Tracks the qName of the element being read and accumulates the text of dc:creator,
     * dc:created and dcterms:modified from core.xml.
     */
    class DocumentPropertiesXMLHandler extends DefaultHandler {
        private static final String DOCUMENT_CREATOR_ATTRIBUTE_ID = "dc:creator";

        private static final String DOCUMENT_CREATED_TIME_ATTRIBUTE_ID = "dc:created";

        private static final String DOCUMENT_MODIFIED_TIME_ATTRIBUTE_ID = "dcterms:modified";

        private String nodeName;

        private String title;

        private String author;

        private String createdTime;

        private String updatedTime;

        DocumentPropertiesXMLHandler() {}

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }

        public Timestamp getCreatedTime() throws Exception {
            // The collected W3CDTF text is converted to a Timestamp only when a getter is called.
            return W3CDTFParser.parse(this.createdTime);
        }

        public Timestamp getUpdatedTime() throws Exception {
            return W3CDTFParser.parse(this.updatedTime);
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            this.nodeName = qName;
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) {
            // Cleared at each element end so that whitespace between elements is not attributed to
            // the last property.
            this.nodeName = "";
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            String value = new String(ch, start, length);
            if (nodeName.equals(DOCUMENT_CREATOR_ATTRIBUTE_ID)) {
                // Joins chunks, since a parser may deliver one text node in several characters
                // calls.
                this.author = this.author == null ? value : this.author + value;
            } else if (nodeName.equals(DOCUMENT_CREATED_TIME_ATTRIBUTE_ID)) {
                this.createdTime = this.createdTime == null ? value : this.createdTime + value;
            } else if (nodeName.equals(DOCUMENT_MODIFIED_TIME_ATTRIBUTE_ID)) {
                this.updatedTime = this.updatedTime == null ? value : this.updatedTime + value;
            }
        }
    }

    /**
     * Captures the text of the Company element in app.xml by remembering the qName of the most
     * recently started element.
     */
    private class AppPropertiesXMLHandler extends DefaultHandler {
        private static final String APP_COMPANY_ATTRIBUTE_ID = "Company";

        private String nodeName;

        private String company;

        AppPropertiesXMLHandler() {}

        @Override
        public void startElement(String namespaceURI, String localName, String qName,
                Attributes attributes) {
            this.nodeName = qName;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            String value = new String(ch, start, length);
            // Compares against the last started element name; any text seen while that name is
            // Company is assigned to company.
            if (this.nodeName.equals(APP_COMPANY_ATTRIBUTE_ID)) {
                this.company = value;
            }
        }

        public String getCompany() {
            return this.company;
        }
    }
}
