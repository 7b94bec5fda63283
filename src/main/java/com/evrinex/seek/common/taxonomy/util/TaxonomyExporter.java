/*
 * Reads every .xls workbook in a directory with jxl and turns its sheets into SQL statements in
 * CanTaxMap.sql, while also loading the same data into the TaxonomyCache singleton. export opens
 * the script, writes DELETE statements for every taxonomy table, fills the scheme table and then
 * calls exportFile once per workbook. For each workbook, the canonical category sheet is read
 * first, because it fills canCatValue2Id, which the attribute, variation and mapping sheets use to
 * turn category values into IDs. After that come canonical attributes, variations, enumerations,
 * every "catmap" sheet, and then every "catattmap" sheet. Row problems do not stop the run; they
 * are gathered in messages, and main prints and logs them.
 */
package com.evrinex.seek.common.taxonomy.util;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.seek.common.measurement.unit.UnitManager;
import com.evrinex.seek.common.taxonomy.CanonicalAttribute;
import com.evrinex.seek.common.taxonomy.CanonicalCategory;
import com.evrinex.seek.common.taxonomy.CanonicalTaxonomy;
import com.evrinex.seek.common.taxonomy.Enumeration;
import com.evrinex.seek.common.taxonomy.MappedCategory;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.Taxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.taxonomy.TaxonomyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.log4j.Logger;

/**
 * Fields such as canonicalTaxonomy, enums and canCatValue2Id keep their contents across all
 * workbooks of one export call, so later files see what earlier files defined.
 */
public class TaxonomyExporter {
	
	/**
	 * Used only by main, to log the collected messages.
	 */
	static Logger logger = Logger.getLogger(TaxonomyExporter.class);

	/**
	 * A relative name, so the script is written to the working directory, and each export call
	 * truncates any earlier script.
	 */
	private static String databaseScriptFilename = "CanTaxMap.sql";

	/**
	 * Used both as the canonical taxonomy ID and as the scheme of every canonical category and
	 * attribute.
	 */
	private static String canTaxScheme = "adsk";
	/**
	 * name is the taxonomy ID written to the script and used as the TaxonomyCache key; description
	 * is the text stored with it.
	 */
	class TaxonomyDescriptor  {
		public TaxonomyDescriptor(String name,String description) {
			this.name = name;
			this.description = description;
		}
		public String name;
		public String description;
	}
	
	/**
	 * Keyed by the lower-case sheet-name prefix, for example "unspsc", because
	 * getDescriptorFromSheetName lower-cases before looking up.
	 */
	private HashMap<String,TaxonomyDescriptor> schemes = new HashMap<String,TaxonomyDescriptor>();
	/**
	 * Maps a lower-cased "enumeration.value" key to its original spelling, so repeats that differ
	 * only in case are skipped across every sheet and workbook.
	 */
	private HashMap<String,String> enums = new HashMap<String,String>();
	/**
	 * The workbook being read now; initWorkbook replaces it for each file and leaves it null when
	 * the file cannot be parsed.
	 */
	private Workbook workbook;
	/**
	 * Every export method writes through this stream, so they may only run while export holds it
	 * open.
	 */
	private FileOutputStream dbScriptStream;

	/**
	 * Set to true only when UnitManager.getInstance() returns without throwing.
	 */
	private boolean hasUnits = false;
	/**
	 * Stays null until the first readable workbook, so the canonical taxonomy row and cache entry
	 * are created once per run.
	 */
	Taxonomy canonicalTaxonomy = null;
	
	/**
	 * Filled by both printError overloads; main prints every entry after export returns.
	 */
	public Messages messages = new Messages("TaxonomyExporter", "", "");

	/**
	 * Maps each CanTax Category value to its CanTax ID, since other sheets
	 * reference categories by value.
	 */
	private HashMap<String, String> canCatValue2Id = new HashMap<String, String>();
	
	
	/**
	 * Does the whole run: it checks the directory, picks the workbook files, opens the script,
	 * writes the cleanup statements, and then exports each file in the order File.list returns
	 * them, which is not guaranteed to be sorted.
	 */
	public void export(String directory)  {
		File taxonomyDir = new File(directory);
		
		// Returns before the script is opened, so a bad path leaves any existing CanTaxMap.sql
		// untouched.
		if (!taxonomyDir.exists()) {
			System.out.println("Invalid path to taxonomy files: "+directory);
			return;
		}
		
		// Matches ".xls" anywhere in the name, so "a.xlsx" and "b.xls.bak" also pass the filter.
		FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return (name.indexOf(".xls")!=-1);
            }
        };

        // File.list returns null when the path is not a directory or cannot be read, which the
        // next check treats the same as an empty folder.
        String[] files = taxonomyDir.list(filter);
		  
		if (files == null || files.length < 1) {
			System.out.println("Error - no taxonomy definition files found");
			return;
		}
		
		// The unit framework is optional: a failure only prints a notice and the export goes on.
		try {
			UnitManager.getInstance();
			hasUnits = true;
		} catch (Exception exp) {
			System.out.println("Unable to initialize units framework");
		}
		
		try {
			  dbScriptStream = new FileOutputStream(databaseScriptFilename);
			  
			  // The DELETEs come first so the script replaces the tables' contents; initSchemes
			  // must run before any exportFile because sheet names are resolved against schemes.
			  cleanDatabase();
			  initSchemes();
			  
			  // The loop is inside the try, so an exception from one workbook skips all the
			  // workbooks after it.
			  for ( String filename : files ) {
			    exportFile(directory + File.separator + filename);
			  }
		 } catch (Exception exp) {
			 // Exceptions here are only printed and are not added to messages, so main does not
			 // report them.
			 exp.printStackTrace();
		 } finally {
			 // The script is closed even after a failure, so the statements written up to that
			 // point stay in the file.
			 if (dbScriptStream != null) {
				 try {
					 dbScriptStream.close();
				 } catch (Exception exp) {}
			 }
		 }
	}
	
	
	/**
	 * Processes one workbook. The fixed "CanTax ..." sheets go first, then two passes over all
	 * sheet names, so that every mapped category in the workbook exists before any
	 * category/attribute mapping checks for it.
	 */
	private void exportFile(String filename) throws IOException, TaxonomyException {
			// initWorkbook only prints the stack trace of a parse failure, so an unreadable file
			// is skipped here without a message.
			initWorkbook(filename);
			if (workbook == null) {
				return;
			}
			System.out.println("---------------------------------------------\n");
			System.out.println("Exporting canonical taxonomy");
			if (canonicalTaxonomy == null) {
				// This local variable hides the field of the same name until it is stored into the
				// field two lines below.
				CanonicalTaxonomy canonicalTaxonomy = new CanonicalTaxonomy(canTaxScheme,"Autodesk Canonical Taxonomy");
				TaxonomyCache.getInstance().setCanonicalTaxonomy(canonicalTaxonomy);
				this.canonicalTaxonomy = canonicalTaxonomy;
				exportTaxonomy(canTaxScheme,"Autodesk Canonical Taxonomy");
			}
			
			
			
		
			// The order matters: categories fill canCatValue2Id and the cache, attributes need
			// those categories, and variations need the attributes. Each method returns at once
			// when its sheet is missing.
			exportCanonicalCategories(canTaxScheme,"CanTax Categories", filename);
			exportCanonicalAttributes(canTaxScheme,"CanTax Attributes", filename);
			exportVariations(canTaxScheme,"CanTax Variations");
			exportEnumerations("CanTax Enumerations", filename);
			
			
			// Sheet names are matched case-insensitively by suffix, for example "UNSPSC CatMap" in
			// the first pass and "UNSPSC CatAttMap" in the second.
			String[] sheets = workbook.getSheetNames();
			for (String sheetName : sheets) {
				
				TaxonomyDescriptor desc = getDescriptorFromSheetName(sheetName, "catmap");
				
				if (desc != null) {
					// A taxonomy already registered by an earlier workbook is not written again;
					// only its categories and mappings are added.
					if (TaxonomyCache.getInstance().getTaxonomy(desc.name) == null) {
						MappedTaxonomy mappedTaxonomy = new MappedTaxonomy(desc.name,desc.description);
						TaxonomyCache.getInstance().addTaxonomy(mappedTaxonomy);
						exportTaxonomy(desc.name,desc.description);
					}
					
					System.out.println("---------------------------------------------\n");
					System.out.println("Exporting taxonomy: "+desc.name+" categories and category mappings");
					exportMappedCategories(desc.name,sheetName);
					exportMappedCategoryMappings(desc.name,sheetName);
					System.out.println("---------------------------------------------\n");
				}
			}
			
			// Second pass; "catattmap" never ends with "catmap", so no sheet is handled in both
			// passes.
			for (String sheetName : sheets) {
				TaxonomyDescriptor desc = getDescriptorFromSheetName(sheetName, "catattmap");
				
				if (desc != null) {
					System.out.println("---------------------------------------------\n");
					System.out.println("Exporting taxonomy: "+desc.name+" category/attribute mappings");
					exportMappedCatAttMappings(desc.name,sheetName);
					System.out.println("---------------------------------------------\n");
				}
			}
			
			workbook.close();
	}
	
	/**
	 * Returns null unless the trimmed, lower-cased sheet name ends with filter. The text before
	 * the last occurrence of filter, trimmed, is the scheme key. For example, "UNSPSC CatMap"
	 * gives "unspsc", which resolves to the "std:unspsc" descriptor. An unknown prefix such as
	 * "foo" gives a descriptor whose name is "foo" and whose description is "undefined: scheme".
	 */
	private TaxonomyDescriptor getDescriptorFromSheetName(String sheetName, String filter) {
		TaxonomyDescriptor desc = null;
		String name = sheetName.trim().toLowerCase();
		
		if (name.endsWith(filter)) {
			int    iName  = name.lastIndexOf(filter);
			String scheme = name.substring(0, iName).trim();
			
			desc = schemes.get(scheme);
			
			if (desc == null) {
				desc = new TaxonomyDescriptor(scheme,"undefined: scheme");
			}
		}
		return desc;
	}
	
	/**
	 * Initialize the scheme/namespace mappings
	 */
	private void initSchemes() {
		// The keys must stay lower case, since they are compared with lower-cased sheet-name
		// prefixes; the second argument is the ID the script stores.
		schemes.put("mf04",new TaxonomyDescriptor("std:mf04","CSI MasterFormat 2004"));
		schemes.put("mf95",new TaxonomyDescriptor("std:mf095","CSI Master Format 1995"));
		schemes.put("oc1",new TaxonomyDescriptor("std:oc1","CSI OmniClass 1.0"));
		schemes.put("uniformat",new TaxonomyDescriptor("std:uniformat","CSI UniFormat II"));
		schemes.put("unspsc",new TaxonomyDescriptor("std:unspsc","UNSPSC"));
		schemes.put("eclass",new TaxonomyDescriptor("std:eclass","eClass"));
		schemes.put("revit",new TaxonomyDescriptor("adsk:revit","Autodesk Revit Catalog Structure"));
		schemes.put("revit-mep",new TaxonomyDescriptor("adsk:revit-mep","Autodesk Revit-MEP Catalog Structure"));
		schemes.put("revit-arch",new TaxonomyDescriptor("adsk:revit-arch","Autodesk Revit-Arch Catalog Structure"));
		schemes.put("revit-str",new TaxonomyDescriptor("adsk:revit-str","Autodesk Revit-Str Catalog Structure"));
		schemes.put("acad-mep",new TaxonomyDescriptor("adsk:acad-mep","Autodesk AutoCAD-MEP Catalog Structure"));
		schemes.put("acad-arch",new TaxonomyDescriptor("adsk:acad-arch","Autodesk AutoCAD-MEP Catalog Structure"));
		schemes.put("contentlink",new TaxonomyDescriptor("adsk:contentlink","ContentLink"));
		schemes.put("test",new TaxonomyDescriptor("adsk:test","Test"));
	}
	
	/**
	 * Prepare to read the workbook
	 * @param filename
	 */
	private void initWorkbook(String filename) {
		InputStream stream = null;
		// Reset first, so that a failed parse leaves null, which exportFile checks for.
		workbook = null;

		try {
			stream = new FileInputStream(filename);

			workbook = Workbook.getWorkbook(stream);
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			// The input stream is closed whether or not parsing succeeded.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {}
			}
		}
	}
	/**
	 * Write the statements removing all taxonomy data to the database script
	 * @throws IOException
	 */
	private void cleanDatabase() throws IOException {
		// Each statement ends with CRLF, and getBytes() encodes with the platform default charset,
		// as the other writes in this class do.
		StringBuilder builder = new StringBuilder();	
		builder.append("DELETE FROM Taxonomy.Taxonomy;\r\n");
		builder.append("DELETE FROM Taxonomy.Category;\r\n");
		builder.append("DELETE FROM Taxonomy.Attribute;\r\n");
		builder.append("DELETE FROM Taxonomy.AttributeRange;\r\n");
		builder.append("DELETE FROM Taxonomy.Enumeration;\r\n");
		builder.append("DELETE FROM Taxonomy.CategoryMapping;\r\n");
		builder.append("DELETE FROM Taxonomy.CategoryAttributeMapping;\r\n");
		builder.append("DELETE FROM Taxonomy.Variation;\r\n");
		dbScriptStream.write(builder.toString().getBytes());		
		
	}
	
	/**
	 * Add taxonomy information to the database script
	 * @param id
	 * @param description
	 * @throws IOException
	 */
	private void exportTaxonomy(String id, String description) throws IOException {
		// Writes one Taxonomy row; both values are escaped with toSQL.
		StringBuilder builder = new StringBuilder();	
		builder.append("INSERT INTO Taxonomy.Taxonomy (id, description) VALUES ('");
		builder.append(toSQL(id));
		builder.append("','");
		builder.append(toSQL(description));
		builder.append("');\r\n");
		dbScriptStream.write(builder.toString().getBytes());		
	}

	/**
	 * Record an error message
	 * 
	 * @param error
	 * @param value
	 * @param cell
	 */
	private void printError(String error, String value, String sheetName, Cell cell, AbstractMessage.Status status, Throwable t) {
		// jxl cell coordinates start at zero, so one is added for display; a cell at column 0, row
		// 4 is reported as "col: 1 row: 5".
		String description = String.format("%1$s: %2$s sheet: %3$s col: %4$d row: %5$d\r\n", error, value, sheetName, cell.getColumn() + 1, cell.getRow() + 1);
		
		messages.addMessage(new Message(value, sheetName, description, status, t));
	}

	private void printError(String error, String value, String sheetName, int row, AbstractMessage.Status status, Throwable t) {
		// Takes a zero-based row index and adds one; since the loops skip the header row 0, the
		// first data row is reported as row 2.
		String description = String.format("%1$s: %2$s sheet: %3$s row: %4$d\r\n", error, value, sheetName, row + 1);
		
		messages.addMessage(new Message(value, sheetName, description, status, t));
	}
	
	/**
	 * Export canonical categories for the indicated scheme from the spreadsheet
	 * and write them to the database script.
	 * 
	 * @param scheme The scheme namespace for the canonical categories
	 * @param sheetName The worksheet 
	 * @throws IOException
	 */
	private void exportCanonicalCategories(String scheme, String sheetName, String filename) throws IOException {
		// Column 0 holds the CanTax ID and column 1 the category value, a dotted term. Row 0 is a
		// header and is skipped.
		final int canTaxCategoryIdColumn = 0;
		final int canTaxCategoryColumn = 1;
		Sheet sheet = workbook.getSheet(sheetName);
		Cell[] cells;
		// Local to this call, so duplicate values are caught only within this sheet; repeats
		// across workbooks are caught by the ID check against the cache further down.
		Set<String> categoriesId = new HashSet<String>();
		
		if (sheet == null) 
		  return;
		
		int rows = sheet.getRows();
		for (int i=1; i<rows; i++) {
			cells = sheet.getRow(i);
				
			// A row with no cells gets an "Empty row" warning, and a row with exactly one cell
			// gets a "Bad row" warning.
			if (cells != null && cells.length >= 1) {
			    if (cells.length < 2) {
			    	printError("Warning - Bad row, should have two field - CanTax ID and CanTax Category, will ignore this row", "", "(" + filename + ") " + sheetName, i, AbstractMessage.Status.WARNING, null);
			    } else {
			    	Cell canCatIdCell = cells[canTaxCategoryIdColumn];
			    	String canCatId = trim(canCatIdCell.getContents());
			    	Cell categoryCell = cells[canTaxCategoryColumn];
			    	String categoryContents=trim(categoryCell.getContents());
		    		
			    	
			    	// A blank category value skips the row without a message, even if an ID is
			    	// present.
			    	if (categoryContents.length()==0) {
						// blank category, nothing to export
			    	}
			    	else if (categoriesId.contains(categoryContents)) {
			    		printError("Error - duplicate canonical category defined", categoryContents, "(" + filename + ") " + sheetName, categoryCell, AbstractMessage.Status.ERROR, null);
			    	}
			    	else {
			    		categoriesId.add(categoryContents);
						CanonicalCategory category = new CanonicalCategory();
						category.setScheme(scheme);
						category.setId(canCatId);
						category.setTerm(categoryContents);
						// The label is the text after the last dot: "Doors.Interior.Sliding"
						// becomes "Sliding". A value with no dot, or whose only dot is its first
						// character (index 0), keeps the whole value as its label.
						int labelIndex = categoryContents.lastIndexOf('.');
						if (labelIndex > 0) {
						    categoryContents = categoryContents.substring(labelIndex + 1, categoryContents.length());
						}
						category.setLabel(categoryContents);
						
						// The map is updated even when the ID already exists in the cache; put
						// overwrites, so if a later workbook gives the same value a different ID,
						// later lookups use that ID.
						canCatValue2Id.put(trim(categoryCell.getContents()), trim(canCatIdCell.getContents()));
						
						// An ID already in the cache produces neither a second INSERT nor a second
						// category object.
						if (TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(category.getId()) == null) {
							TaxonomyCache.getInstance().getCanonicalTaxonomy().addCategory(category);
							// Create the INSERT
							StringBuilder builder = new StringBuilder();	
							builder.append("INSERT INTO Taxonomy.Category (id, label_, scheme, term) VALUES ('");
							builder.append(toSQL(category.getId()));
							builder.append("','");
							builder.append(toSQL(category.getLabel()));
							builder.append("','");
							builder.append(toSQL(category.getScheme()));
							builder.append("','");
							builder.append(toSQL(category.getTerm()));
							builder.append("');\r\n");
							dbScriptStream.write(builder.toString().getBytes());
						}
			    	}
			    }
			} else {
				printError("Warning - Empty row, will ignore this row", "", "(" + filename + ") " + sheetName, i, AbstractMessage.Status.WARNING, null);
			}
		}
		// An SQL comment line that separates this section of the script from the next.
		dbScriptStream.write("-- ---------------------------------------------\r\n".getBytes());
	}
	
	/**
	 * Export canonical attributes for the indicated scheme from the spreadsheet
	 * and write them to the database script.
	 * 
	 * @param scheme The scheme namespace for the canonical categories
	 * @param sheetName The worksheet 
	 * @throws IOException
	 */	
	private void exportCanonicalAttributes(String scheme, String sheetName, String filename) throws IOException {
		// Column 0 holds a category value, column 1 the attribute ID, column 2 the measurement and
		// column 3 the filter flag; from column 4 on, cells are read as min/max pairs.
		final int canTaxCategoryIdColumn = 0;
		final int canTaxAttributeIdColumn = 1;
		final int measurementColumn = 2;
		final int filterColumn=3;
		final int rangeStartColumn = 4;
		
		Sheet sheet = workbook.getSheet(sheetName);
		Cell[] cells;
		
		if (sheet == null) 
		  return;
		
		int rows = sheet.getRows();
		StringBuilder builder = null;
		CanonicalAttribute attribute = null;
		Set<String> attributesId = new HashSet<String>();
		for (int row=1; row<rows; row++) {
		    cells = sheet.getRow(row);

		    // Rows with fewer than two cells are skipped without a message.
		    if (cells.length >= 2) {
		    	builder = new StringBuilder();
		    	builder.append("INSERT INTO Taxonomy.Attribute (id, name, categoryid, scheme, measurement, unit, enumeration, filter) VALUES ('");

		    	// A blank attribute ID skips the row before any check runs.
		    	if (trim(cells[canTaxAttributeIdColumn].getContents()).length() == 0) {
		    			continue; // ignore this line
		    	} else {
		    		String attributeId=trim(cells[canTaxAttributeIdColumn].getContents());
		    		String name=trim(cells[canTaxAttributeIdColumn].getContents());
		    		String categoryId="";
	    			String unit = null;
	    			String measurement = null;
	    			String enumeration = null;
	    			// Written unquoted into the statement, so the value is either 0 or 1.
	    			String filter="0"; // default to non filter
	    			String categoryValue = "";
	    			
	    			if (trim(cells[canTaxCategoryIdColumn].getContents()).length() != 0) {
	    				categoryValue=trim(cells[canTaxCategoryIdColumn].getContents());
	    				// The duplicate key joins the scheme, the category value and the attribute
	    				// ID with no separator between the last two, for example "adsk.Doors" +
	    				// "Width" gives "adsk.DoorsWidth". It is only checked when the category
	    				// cell is not blank.
	    				String tempAttrKey = scheme + "." + trim(cells[canTaxCategoryIdColumn].getContents()) + attributeId;
	    				if (attributesId.contains(tempAttrKey)) {
	    					printError("Error - duplicate canonical attribute defined", attributeId, "(" + filename + ") " + sheetName, row, AbstractMessage.Status.ERROR, null);
	    					continue;
	    				}
	    				attributesId.add(tempAttrKey);
	    				// Translates the category value into its ID through the map filled by
	    				// exportCanonicalCategories, so that sheet must have been read first.
	    				categoryId = canCatValue2Id.get(categoryValue);
	    				if (categoryId==null) {
	    					printError("Error - not set the CanTax ID", "Can Cat Value : "+categoryValue, sheetName, row, AbstractMessage.Status.ERROR, null);
			    			continue;
	    				}
	    				
	    				TaxonomyCategory taxCat = TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(categoryId);

	    				if (taxCat == null) {
	    					printError("Error - canonical attribute does not reference a valid category", categoryId, "(" + filename + ") " + sheetName, row, AbstractMessage.Status.ERROR, null);
			    			continue;
	    				}
	    			}
	    			if (cells.length > filterColumn)
	    				{
	    				if (cells[filterColumn].getContents()!=null)
	    					{
	    					String value = trim(cells[filterColumn].getContents());
	    					// Only the exact text "1", after trimming, turns the filter on; "yes"
	    					// or "1.0" leave it at 0.
	    					if ("1".equals(value))
	    						filter="1";
	    					}
	    				}
	    			if (cells.length > measurementColumn && cells[measurementColumn].getContents() != null) {
	    				measurement = trim(cells[measurementColumn].getContents());
	    			}
	    			
	    			attribute = new CanonicalAttribute();
	    			// Attribute IDs have the form "categoryId@attributeId", for example
	    			// "C12@Width"; exportVariations and exportMappedCatAttMappings rebuild the
	    			// same form to look attributes up.
	    			attribute.setId(categoryId + "@" + attributeId);
	    			
	    			// Ensure it is a correct canonical attribute for this category and retrieve the name
	    			TaxonomyCategory canonicalCategory = TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(categoryId);
	    			
	    			// If the category already has this attribute, neither the attribute row nor
	    			// any range row is written, and no message is recorded.
	    			if ((canonicalCategory != null) && (canonicalCategory.getAttributeById(attribute.getId()) == null)) {
	    				canonicalCategory.addAttribute(attribute);
			    		
			    		builder.append(toSQL(attribute.getId()));
		    			builder.append("', '");
		    			builder.append(toSQL(name));
		    			builder.append("', '");
		    			builder.append(toSQL(canonicalCategory.getId()));
		    			builder.append("','");
		    			builder.append(toSQL(scheme));
	    			    builder.append("','");
	    			    if (measurement != null) {
	    			    	builder.append(toSQL(measurement));
	    			    }
	    			    builder.append("','");
	    			    if (unit != null) {
	    			    	builder.append(toSQL(unit));
	    			    }
	    			    builder.append("','");
	    			    if (enumeration != null) {
	    			    	builder.append(toSQL(enumeration));
	    			    }
	    			    builder.append("',");
	    			    builder.append(filter);
	    			    builder.append(");\r\n");
	    			    dbScriptStream.write(builder.toString().getBytes());
	    			    
	    			    if (cells.length >= 4) {
	    			    	int current = rangeStartColumn;
	    			    	
	    			    	// Columns 0 to 3 plus whole pairs always give an even cell count. With
	    			    	// 7 cells an error is recorded, yet the pair in columns 4 and 5 is
	    			    	// still read and column 6 is ignored.
	    			    	if ((cells.length & 0x01) == 1) {
	    			    		printError("Error - Odd attribute range pair", attributeId, "(" + filename + ") " + sheetName, row, AbstractMessage.Status.ERROR, null);
	    			    	}
	    			    	
	    			    	// Reads while both cells of a pair exist and stops at the first blank
	    			    	// min or max, so pairs after a gap are ignored.
	    			    	while (current + 1 < cells.length) {
	    			    		String sMin = cells[current].getContents();
	    			    		 
	    			    		 if ((sMin == null) || ("".equals(trim(sMin)))) {
	    			    			 break;
	    			    		 }
	    			    		 
	    			    		 String sMax = cells[current + 1].getContents();
	    			    		 
	    			    		 if ((sMax == null) || ("".equals(trim(sMax)))) {
	    			    			 break;
	    			    		 }
	    			    		 
	    			    		 // The parse only checks that the values are numeric; the cell
	    			    		 // text itself is written to the script, not the parsed number.
	    			    		 try {
	    			    			 Double.parseDouble(sMin);
	    			    			 Double.parseDouble(sMax);
	    			    		 } catch (Throwable t) {
	    			    			 // A pair that does not parse is reported at its min cell and
	    			    			 // skipped; the loop then moves on to the next pair.
	    			    			 printError(t.getMessage(), "min=" + sMin + "\t,max=" + sMax, sheetName, cells[current], AbstractMessage.Status.ERROR, t);
	    			    			 current += 2;
	    			    			 continue;
	    			    		 }
	    			    		 
	    			    		 // Write to database
	    			    		 builder = new StringBuilder();
	    			    		 builder.append("INSERT INTO Taxonomy.AttributeRange (id, min_, max_) VALUES ('");
	    			    		 builder.append(toSQL(attribute.getId()));
	    			    		 builder.append("','");
	    			    		 builder.append(sMin);
	    			    		 builder.append("','");
	    			    		 builder.append(sMax);
	    			    		 builder.append("');\r\n");
	    			    		 dbScriptStream.write(builder.toString().getBytes());
	    			    		 current += 2;
	    			    	 }	    			    	
	    			    }
	    			}					
		    	}
		    }
		}
		dbScriptStream.write("-- ---------------------------------------------\r\n".getBytes());	
	}
	

	/**
	 * Populate canonical Attribute Variations from spread sheet and write a database script
	 * of the entries.
	 * 
	 * @param scheme
	 * @param sheetName
	 * @throws IOException
	 */
	private void exportVariations(String scheme, String sheetName) throws IOException {
		// Column 0 holds a category value, column 1 the attribute ID, and columns 2 onward the
		// alternative names for that attribute.
		final int canTaxCategoryIdColumn = 0;
		final int canTaxAttributeIdColumn = 1;
		final int variationStartColumn=2;
		
		Sheet sheet = workbook.getSheet(sheetName);
		Cell[] cells;
		// Declared outside the loop, so a row with a blank category cell reuses the category ID of
		// the previous row; it starts as "" for the first row.
		String category="";
		
		if (sheet == null) 
		  return;
		
		int rows = sheet.getRows();
		
		for (int row = 1; row<rows; row++) {
			cells = sheet.getRow(row);
			
			if (cells.length >= 2 ) {
			    if (trim(cells[canTaxAttributeIdColumn].getContents()).length() == 0) {
			    	continue; // ignore this line
			    } else {
		    		String attributeId=trim(cells[canTaxAttributeIdColumn].getContents());
			    		
			    	if (trim(cells[canTaxCategoryIdColumn].getContents()).length() != 0) {
			    		category=trim(cells[canTaxCategoryIdColumn].getContents());
			    		// The value is replaced by its CanTax ID, or by null if the categories
			    		// sheet never defined it.
			    		category = canCatValue2Id.get(category);
			    		
			    		if (category==null) {
			    			printError("Error - not set the CanTax ID", "Can Cat Value : "+trim(cells[canTaxCategoryIdColumn].getContents()), sheetName, row, AbstractMessage.Status.ERROR, null);
			    			continue;
			    		}
			    		
			    		if (TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(category) == null) {
			    			printError("Error - attribute does not reference a valid category", category, sheetName, row, AbstractMessage.Status.ERROR, null);
			    			continue;
			    		}
			    	}
			    	
			    	// Looked up again here because a blank category cell skips the checks above
			    	// and uses the carried-over ID.
			    	TaxonomyCategory canonicalCategory = TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(category);
			    	
			    	if (canonicalCategory == null) {
			    		printError("Error - Unknown canonical category", category, sheetName, row, AbstractMessage.Status.ERROR, null);
			    	} else {
			    		// Ensure the attribute exists
			    		 attributeId = category + "@" + attributeId;
			    		 // Variations can only be attached to attributes that the attributes sheet
			    		 // has already registered on this category.
			    		 CanonicalAttribute attribute = canonicalCategory.getAttributeById(attributeId);
			    		 
			    		 if (attribute == null) {
			    			 printError("Error - Unknown canonical attribute", attributeId, sheetName, row, AbstractMessage.Status.ERROR, null);
			    		 } else {
			    			 /// Populate each label variation for the attribute in the category
			    			 if (cells.length >= 2) {
			    				 int current = variationStartColumn;
			    				 // Reads until the first blank cell or the end of the row; current
			    				 // is advanced before the duplicate check, so the continue below
			    				 // still moves forward.
			    				 while (current < cells.length) {
			    				   String variation = trim(cells[current].getContents());
			    				   if (variation.length() == 0) 
			    					   break;
			    					
			    					current++;
			    	    				
			    					// A variation that getAttributeByName already finds on the
			    					// category is skipped with a warning and is not written.
			    					CanonicalAttribute canonicalAttribute = canonicalCategory.getAttributeByName(variation);
			    					
			    					if (canonicalAttribute != null) {
			    						printError("Warning - Duplicate attribute variation", variation, sheetName, row, AbstractMessage.Status.WARNING, null);
			    						continue;
			    					}
			    					
			    					canonicalCategory.addVariation(variation, attribute);
			    					
			    					StringBuilder builder = new StringBuilder();	
			    					builder.append("INSERT INTO Taxonomy.Variation (id, scheme, mappingtype, mappingid) VALUES ('");
			    					builder.append(toSQL(variation));
			    					builder.append("','");
			    					// The scheme and the mapping type are fixed text, not taken
			    					// from the scheme parameter.
			    					builder.append("adsk");
			    					builder.append("','");
			    					builder.append("attribute");
			    					builder.append("','");
			    					builder.append(toSQL(attribute.getId()));
			    					builder.append("');\r\n");
			    					dbScriptStream.write(builder.toString().getBytes());
			    				}
			    			}
			    		}
			    	}
				}
			}
		}
		dbScriptStream.write("-- ---------------------------------------------\r\n".getBytes());	
	}
	
	/**
	 * Populate enumerations from spreadsheet and write database script
	 * 
	 * @param sheetName
	 * @param filename
	 * @throws IOException
	 */
	private void exportEnumerations(String sheetName, String filename) throws IOException {
		// Column 0 holds the enumeration name and column 1 a value. A blank name cell continues
		// the enumeration of the previous row, so one name can head a block of value rows.
		Sheet sheet = workbook.getSheet(sheetName);
		Cell[] cells;
		StringBuilder builder = null;
		
		if (sheet == null) 
		  return;
		
		int rows = sheet.getRows();
		// Kept across rows to carry the enumeration name forward; it starts as "", so value rows
		// before any name use an empty enumeration name.
		String enumeration = "";
		
		for (int row = 1; row<rows; row++) {
			cells = sheet.getRow(row);
			
			if (cells.length >= 2 ) {
			    if (trim(cells[1].getContents()).length() == 0) {
			    	continue; // ignore this line
			    } else {
					builder = new StringBuilder();	
					builder.append("INSERT INTO Taxonomy.Enumeration (name, value_) VALUES ('");

					
					if (trim(cells[0].getContents()).length() != 0) {
						enumeration = trim(cells[0].getContents());
					}
					String value = trim(cells[1].getContents());
					// For example "Color" and "Red" give "Color.Red", stored under "color.red", so
					// a later "COLOR.RED" is skipped without a message.
					String format = enumeration + "." + value;
					 
					// Enumeration entries are compared case-insensitively
					if (enums.get(format.toLowerCase()) == null) {
						 // The key is recorded before the cache update, so an entry whose
						 // addHyponym throws still counts as seen and is not retried.
						 enums.put(format.toLowerCase(), format);
						 Enumeration parent = TaxonomyCache.getInstance().getEnumeration(enumeration);
						 Map<String,Enumeration> enumerations = TaxonomyCache.getInstance().getEnumerations();
						 
						 try {
							 // The first value of a new enumeration creates the parent, adds the
							 // value to it, and only then registers the parent in the cache.
							 if (parent == null) {
								 parent = new Enumeration();
								 parent.setId(enumeration);
								 parent.addHyponym(enumerations, enumeration, value);
								 TaxonomyCache.getInstance().addEnumeration(parent);
							 } else {
								 // A value the cached parent already holds is skipped without an
								 // INSERT.
								 if (parent.getHyponym(value) != null) {
									 continue; // already exists
								 } else {
									 parent.addHyponym(enumerations, parent.getId(), value);
								 }
							 }
						 } catch (Exception exp) {
							 // The failure is reported with its exception, and no INSERT is
							 // written for the row.
							 printError("Error - Invalid enumeration specification", exp.getMessage(), "(" + filename + ") " + sheetName, row, AbstractMessage.Status.ERROR, exp);
							 continue;
						 }

						 builder.append(toSQL(enumeration));
						 builder.append("','");
						 builder.append(toSQL(value));
						 builder.append("');\r\n");
						 dbScriptStream.write(builder.toString().getBytes());
					}					 				
				}
			}
		}		
		 dbScriptStream.write("-- ---------------------------------------------\r\n".getBytes());	
	}
	
	/**
	 * Trim the string, treating non-breaking spaces as whitespace
	 */
	private static String trim(String string) {
		// String.trim only strips characters up to U+0020, so the non-breaking space U+00A0 is
		// turned into a plain space first.
		string = string.replace('\u00a0', ' ');
		return string.trim();
	}
	
	/**
	 * Export the mapped categories for the scheme from the spreadsheet and write them to the database
	 * 
	 * @param scheme
	 * @param sheetName
	 * @throws IOException
	 */
	private void exportMappedCategories(String scheme, String sheetName) throws IOException {
		// Column 0 holds the category code, column 1 the term and column 2 the label. The sheet is
		// not null-checked because callers pass names taken from getSheetNames.
		final int mappedCategoryIdColumn = 0;
		final int termColumn = 1;
		final int descriptionColumn = 2;
		
		Sheet sheet = workbook.getSheet(sheetName);

		int rows = sheet.getRows();
		
		for (int row=1; row < rows; row++) {
			Cell[] cells = sheet.getRow(row);
			
			// Rows with fewer than three cells are rejected; the first cell's text is reported
			// when there is one.
			if (cells.length < 3) {
				printError("Error - Invalid mapped category defined", cells.length > 0 ? trim(cells[mappedCategoryIdColumn].getContents()) : "", sheetName, row, AbstractMessage.Status.ERROR, null);
			}
			else {
			    String id = trim(cells[mappedCategoryIdColumn].getContents());
			    String term = trim(cells[termColumn].getContents());
			    
			    MappedCategory category = new MappedCategory();
			    // IDs are prefixed with the scheme, so scheme "std:unspsc" and code "301015" give
			    // "std:unspsc.301015".
			    category.setId(scheme + "." + id);
			    category.setLabel(trim(cells[descriptionColumn].getContents()));
			    category.setScheme(scheme);
			    category.setTerm(term);
			    
			    // The ID is checked before the term, and a clash on either one rejects the row;
			    // getTaxonomy(scheme) is expected to be non-null because exportFile registers the
			    // taxonomy before calling this.
			    if (TaxonomyCache.getInstance().getTaxonomy(scheme).getCategoryById(category.getId()) != null) {
			    	printError("Error - Duplicate mapped category defined", id, sheetName, row, AbstractMessage.Status.ERROR, null);
			    } else if (TaxonomyCache.getInstance().getTaxonomy(scheme).getCategoryByTerm(category.getTerm()) != null) {
			    		printError("Error - Duplicate mapped category term defined", term, sheetName, row, AbstractMessage.Status.ERROR, null);
			    } else {
			    	TaxonomyCache.getInstance().getTaxonomy(scheme).addCategory(category);
			    	// Create the INSERT
			    	StringBuilder builder = new StringBuilder();	
			    	builder.append("INSERT INTO Taxonomy.Category (id, label_, scheme, term) VALUES ('");
			    	builder.append(toSQL(category.getId()));
			    	builder.append("','");
			    	builder.append(toSQL(category.getLabel()));
			    	builder.append("','");
			    	builder.append(toSQL(category.getScheme()));
			    	builder.append("','");
			    	builder.append(toSQL(category.getTerm()));
			    	builder.append("');\r\n");
			    	dbScriptStream.write(builder.toString().getBytes());
			    }
			}
		}
		
		// Write out separator
		dbScriptStream.write("-- ---------------------------------------------\r\n".getBytes());	
	}
	
	/**
	 * Export the canonical category - mapped category mappings for the scheme from the spreadsheet and write them to the database.
	 * 
	 * @param scheme
	 * @param sheetName
	 * @throws IOException
	 */
	private void exportMappedCategoryMappings(String scheme, String sheetName) throws IOException {
		// Reads the same catmap sheet a second time: column 0 is the category code, column 1 the
		// term and column 3 a canonical category value; column 2 is not used. Rows with fewer than
		// four cells, or with a blank column 3, are skipped without a message.
		final int mappedCategoryIdColumn = 0;
		final int termColumn = 1;
		final int canTaxCategoryLabelColumn = 3;
		
		Sheet sheet = workbook.getSheet(sheetName);

		int rows = sheet.getRows();
		
		for (int row=1; row < rows; row++) {
			Cell[] cells = sheet.getRow(row);
			
			if (cells.length >= 4) {
				if (trim(cells[canTaxCategoryLabelColumn].getContents()).length() != 0) {
					String mappedId = trim(cells[canTaxCategoryLabelColumn].getContents());
					mappedId = canCatValue2Id.get(mappedId);
					
					if (mappedId == null) {
						printError("Error - not set the CanTax ID", "Can Cat Value : "+trim(cells[canTaxCategoryLabelColumn].getContents()), sheetName, row, AbstractMessage.Status.ERROR, null);
					} else {
						String categoryid = scheme + "." + trim(cells[mappedCategoryIdColumn].getContents());
						String term = trim(cells[termColumn].getContents());
					    
						// Both the ID and the term must exist in the mapped taxonomy, but the
						// check does not require them to belong to the same category.
						if (TaxonomyCache.getInstance().getTaxonomy(scheme).getCategoryById(categoryid) == null ||
							    	TaxonomyCache.getInstance().getTaxonomy(scheme).getCategoryByTerm(term) == null) {
							printError("Error - mapped category does not exist", "id: " + trim(cells[mappedCategoryIdColumn].getContents())+ ", term: " + term, sheetName, row, AbstractMessage.Status.ERROR, null);
						} else {
							TaxonomyCategory canCat = TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(mappedId);
							if (canCat == null) {
								printError("Warning - canonical category does not exist", trim(cells[canTaxCategoryLabelColumn].getContents())+" base on label - "+mappedId, sheetName, row, AbstractMessage.Status.WARNING, null);
							} else {
						    	StringBuilder builder = new StringBuilder();	
						    	// mappedid receives the canonical category ID and categoryid
						    	// receives the scheme-prefixed mapped category ID.
						    	builder.append("INSERT INTO Taxonomy.CategoryMapping (mappedid, categoryid, scheme) VALUES ('");
						    	builder.append(toSQL(canCat.getId()));
						    	builder.append("','");
						    	builder.append(toSQL(categoryid));
						    	builder.append("','");
						    	builder.append(toSQL(scheme));
						    	builder.append("');\r\n");
						    	dbScriptStream.write(builder.toString().getBytes());
							}
						}
					}
				}
			}
		}
		
		// Write out separator
		dbScriptStream.write("-- ---------------------------------------------\r\n".getBytes());	
	}
	
	/**
	 * Column 0 holds the category code, column 3 a canonical category value, column 4 the
	 * attribute name and column 5 an optional definition. Blank cells in columns 0 and 3 carry the
	 * previous row's value forward, so a block of rows can share one category pair.
	 */
	private void exportMappedCatAttMappings(String scheme, String sheetName) throws IOException, TaxonomyException {
		final int mappedCategoryIdColumn = 0;
		final int canTaxCategoryColumn = 3;
		final int canTaxAttributeColumn = 4;
		final int valueColumn = 5;
		
		Sheet sheet = workbook.getSheet(sheetName);

		int rows = sheet.getRows();
		
		// Carry-forward state; both start empty, and canonicalCategory holds an ID once a value
		// has been translated.
		String category = "";
		String canonicalCategory="";
		
		// Keys join the mapped category ID and the attribute ID with no separator, for example
		// "std:unspsc.301015" + "C12@Width"; the set is local to this sheet.
		Set<String> mappedAttributes = new HashSet<String>();
		for (int row=1; row<rows; row++) {
		    Cell[] cells = sheet.getRow(row);
		    
		    // A row needs an attribute cell (column 4), and it must not be blank.
		    if ((cells.length > canTaxAttributeColumn) && (trim(cells[canTaxAttributeColumn].getContents()).length() != 0)) {
		    	StringBuilder builder = new StringBuilder();	
		    	builder.append("INSERT INTO Taxonomy.CategoryAttributeMapping (categoryid, attributeid, definition, scheme) VALUES ('");
		    	
			    
		    	if (trim(cells[mappedCategoryIdColumn].getContents()).length() == 0 && category.length()==0) {
		    		printError("Invalid mapping format", trim(cells[mappedCategoryIdColumn].getContents()), sheetName, row, AbstractMessage.Status.ERROR, null);
		    		// If the first attribute row has no category code, the whole sheet is
		    		// abandoned, and its separator line is not written.
		    		return; // No columns
		    	} else  {
		    		
		    		if (trim(cells[mappedCategoryIdColumn].getContents()).length() != 0) {
		    			category = scheme + "." + trim(cells[mappedCategoryIdColumn].getContents());
		    		}
				
		    		// The mapped category must have been added by a catmap sheet; this is why
		    		// exportFile runs the catmap pass first.
		    		if (TaxonomyCache.getInstance().getTaxonomy(scheme).getCategoryById(category) == null) {
						printError("Error - category/attribute mapping does not reference a valid category", category, sheetName, row, AbstractMessage.Status.ERROR, null);
						continue;
		    		}
		    		
		    		if (trim(cells[canTaxCategoryColumn].getContents()).length()!=0){
		    			canonicalCategory=trim(cells[canTaxCategoryColumn].getContents());
		    			canonicalCategory = canCatValue2Id.get(canonicalCategory);
		    			
		    			if (canonicalCategory==null) {
		    				printError("Error - not set the CanTax ID", "Can Cat Value : "+trim(cells[canTaxCategoryColumn].getContents()), sheetName, row, AbstractMessage.Status.ERROR, null);
		    				continue;
		    			}
		    			
		    			TaxonomyCategory cat = TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(canonicalCategory);
		    			
		    			if (cat == null) {
					    printError("Warning - category/attribute mapping does not reference a valid canonical category", trim(cells[canTaxCategoryColumn].getContents()), sheetName, row, AbstractMessage.Status.WARNING, null);
		    				continue;
		    			}
		    		}
		    		
					String attributeId = trim(cells[canTaxAttributeColumn].getContents());
					String definition = null;

					if (cells.length > valueColumn && trim(cells[valueColumn].getContents()).length() != 0) {
					    definition = trim(cells[valueColumn].getContents());
					}
					
					/// Note - need to have category/attribute to ensure uniqueness
					attributeId = canonicalCategory + "@" + attributeId;					
					
					// The cast relies on the canonical taxonomy returning CanonicalCategory
					// instances for its IDs.
					CanonicalCategory cc = (CanonicalCategory)TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(canonicalCategory);
					if (cc != null && cc.getAttributeById(attributeId) != null) {
					    if (mappedAttributes.contains(category + attributeId)) {
					    	printError("Error - duplicate mapping attribute", category + " " + attributeId, sheetName, row, AbstractMessage.Status.ERROR, null);
					    } else {
					    		mappedAttributes.add(category + attributeId);
					    		builder.append(toSQL(category));
					    		builder.append("','");
					    		builder.append(toSQL(attributeId));
					    		builder.append("','");
					    	
					    		// With no definition, the column is written as an empty string.
					    		if (definition != null) {
					    			builder.append(toSQL(definition));
					    		}
					    		builder.append("','");
					    		builder.append(toSQL(scheme));
					    		builder.append("');\r\n");
					    	dbScriptStream.write(builder.toString().getBytes());	
					    }
					} else {
						printError("Warning - category/attribute mapping does not reference a valid canonical attribute", trim(cells[canTaxAttributeColumn].getContents()), sheetName, row, AbstractMessage.Status.WARNING, null);
					}
				 }				
			}
		}
		 dbScriptStream.write("-- ---------------------------------------------\r\n".getBytes());	
	}
	
	/**
	 * Doubles single quotes and then backslashes, so "it's a\b" becomes "it''s a\\b"; neither
	 * replacement adds the other character, so the order does not change the result. A null
	 * argument throws NullPointerException, which is why callers test measurement, unit,
	 * enumeration and definition for null first.
	 */
	private String toSQL(String id) {
	    String temp = id.replace("'", "''");
		 return temp.replace("\\", "\\\\");
	}
	
	/**
	 * Calls Initializer.init() before exporting, then prints every collected message; error
	 * messages are logged with logger.error and their exception, all others with logger.info.
	 */
	public static void main(String[] argv) {
		Initializer.init();
		TaxonomyExporter exporter = new TaxonomyExporter();
		// The spreadsheet folder: the first argument, by default "taxonomies" in the working directory.
		exporter.export(argv.length > 0 ? argv[0] : "taxonomies");
		
		for (Message mes : exporter.messages.getMessages()) {
			System.out.println(mes.getDescription());
			if (mes.getStatus() == AbstractMessage.Status.ERROR) {
				logger.error(mes.getDescription(), mes.getException());
			} else {
				logger.info(mes.getDescription(), mes.getException());
			}
		}
		System.out.println("DONE.");
	}
}
