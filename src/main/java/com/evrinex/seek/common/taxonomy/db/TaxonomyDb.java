package com.evrinex.seek.common.taxonomy.db;

import com.evrinex.framework.InitializerException;
import com.evrinex.framework.spring.Spring;
import com.evrinex.framework.util.PropertiesManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Taxonomy offline database.  Serializes the canonical taxonomy as well as
 * the mapped taxonomies from the Taxonomy database into xml files.
*/
public class TaxonomyDb
{
	/**
	 * One logger shared by all instances; it records the start and end of init and each output
	 * file path.
	 */
	static Logger logger = Logger.getLogger(TaxonomyDb.class);

	private JdbcTemplate dao;
	
	/**
	 * Both directories are joined to the file name by plain string formatting, so an overriding
	 * property value must end with a path separator.
	 */
	private String canonicalTaxonomyDir = "./data/taxonomy/canonical/";
	private String mappedTaxonomyDir = "./data/taxonomy/mapped/";
	
	/**
	 * Canonical taxonomy
	 */
	private TaxonomyElement canonicalTaxonomy = new TaxonomyElement("adsk", "CanonicalTaxonomy");
	
	/**
	 * Constructs a TaxonomyDb
	 */
	public TaxonomyDb()
	{
		// Each property replaces its field default only when present; a missing key keeps the
		// relative "./data/taxonomy/..." directory.
		Properties props = PropertiesManager.getProperties();
		
		String canonicalTaxonomyDir = props.getProperty("com.evrinex.taxonomy.canonical.dir");
		if (canonicalTaxonomyDir != null) {
			// The key is the loader's sub-folder suffix (TaxonomyUtil), e.g. "/canonical", below ./data/taxonomy.
			this.canonicalTaxonomyDir = "./data/taxonomy" + canonicalTaxonomyDir + "/";
		}

		String mappedTaxonomyDir = props.getProperty("com.evrinex.taxonomy.mapped.dir");
		if (mappedTaxonomyDir != null) {
			// The key is the loader's sub-folder suffix (TaxonomyUtil), e.g. "/mapped", below ./data/taxonomy.
			this.mappedTaxonomyDir = "./data/taxonomy" + mappedTaxonomyDir + "/";
		}		
	}
	
	/**
	 * Initializes the TaxonomyDb object by retrieving the jdbc template
	 * @throws InitializerException if initializing the database fails
	 */
	public void init() throws InitializerException
	{
		logger.info("begin initializing TaxonomyDb");
		    
		// Retrieve the bean from the spring application context.
		SimpleJdbcTemplate template = (SimpleJdbcTemplate) Spring.getBean("taxonomyDao");	
		
		// Pull out the jdbc template object for dao uses.
		dao = template.getJdbcTemplate();
		
		logger.info("finish initializing TaxonomyDb");
	}
	
	/**
	 * Serialization rebuilds the taxonomy files from the database.
	 * @throws IOException
	 */
	public void serialize() throws IOException
	{
		// Call init first, since every query goes through dao, which is null until then. The
		// canonical file is written before any mapped file.
		writeCanonicalTaxonomy();
		writeMappedTaxonomies();
	}
	
	/**
	 * Deserialization of the taxonomy data; currently does nothing.
	 */
	public void deserialize()
	{
	}
	/**
	 * Writes the canonical taxonomy to persistent storage
	 */
	private void writeCanonicalTaxonomy() throws IOException
	{
		OutputStreamWriter writer = null;
		
		try {
			// With the defaults this gives "./data/taxonomy/canonical/adsk.taxonomy.xml"; the
			// canonical id is used without convertInvalidFileChars.
			String filename = String.format("%1$s%2$s.taxonomy.xml", canonicalTaxonomyDir, canonicalTaxonomy.id);
			logger.info("writing canonical taxonomy to " + filename);

			// Opens a file to write the xml data into.
    		FileOutputStream out = new FileOutputStream(filename);
    		// The charset must match the encoding named in the XML declaration written next.
    		writer = new OutputStreamWriter(out, "utf-8");
            writeXMLStartElement(writer);
    		
            // Write the top level taxonomy element with the taxonomy id and description
    		String taxonomy = String.format("<taxonomy id='%1$s' description='%2$s'>\n", 
    				toXML(canonicalTaxonomy.id), toXML(canonicalTaxonomy.description));
    		
    		// Write the taxonomy element
    		writer.write(taxonomy);
    		
    		// Section order in the canonical file: enums, categories, attributes, variations,
    		// ranges. Enums and ranges appear only here, never in mapped files.
    		writeEnumerations(writer);
    		writeCategories(writer, canonicalTaxonomy.id);
    		writeAttributes(writer, canonicalTaxonomy.id);
    		
    		// Write all variations for the canonical taxonomy
    		writeVariations(writer, canonicalTaxonomy.id);
    		
    		// Write all ranges
    		writeRanges(writer, canonicalTaxonomy.id);
    		
    		// Write the closing taxonomy tag
    		writer.write("</taxonomy>\n");
    	}
    	finally {
    		// Closing the writer also closes the underlying FileOutputStream. A writer that was
    		// never created leaves nothing to close here.
    		if (writer != null)
    			writer.close();
    	}
	}

	/**
	 * Writes the mapped taxonomies to persistent storage
	 */
	private void writeMappedTaxonomies() throws IOException
	{
		// One file per row. An IOException stops the loop, so taxonomies later in id order get no
		// file on that run.
		ArrayList<TaxonomyElement> taxonomies = getTaxonomies();

		// Loop through each taxonomy that is not the canonical taxonomy
		// and create it's own taxonomy file.
		for(TaxonomyElement scheme : taxonomies)
		{
			OutputStreamWriter writer = null;
			
			try {
				// Only the file name is sanitized; the XML id attribute keeps the unconverted id.
				String schemeId = convertInvalidFileChars(scheme.id);
				String filename = String.format("%1$s%2$s.taxonomy.xml", mappedTaxonomyDir, schemeId);
				logger.info("writing mapped taxonomy to " + filename);
				
				// Opens a file to write the xml data into.
	    		FileOutputStream out = new FileOutputStream(filename);
	    		writer = new OutputStreamWriter(out, "utf-8");
	            writeXMLStartElement(writer);
	    		
	            // Write the top level taxonomy element including the new taxonomy id and description
	    		String taxonomy = String.format("<taxonomy id='%1$s' description='%2$s'", 
	    						toXML(scheme.id), toXML(scheme.description));
	    		// Taxonomies with an "adsk:" prefix are marked private
	    		if (scheme.id.startsWith("adsk:")){
	    			// Only taxonomies with the "adsk:" prefix get a public attribute; all others
	    			// have none.
	    			taxonomy += " public='0'>";
	    		}
	    		else {
	    			taxonomy += ">";
	    		}
	    		// Write the taxonomy element
	    		writer.write(taxonomy);
	    		
	    		// Write all categories, attributes, and maps for this taxonomy
	    		writeCategories(writer, scheme.id);
	    		writeAttributes(writer, scheme.id);
	    		// Mapped files carry a maps section between attributes and variations; the
	    		// canonical file has none.
	    		writeCategoryMappings(writer, scheme.id);

	    		// Write all variations for each taxonomy
	    		writeVariations(writer, scheme.id);
	    		
	    		// Write the closing taxonomy tag
	    		writer.write("</taxonomy>\n");
	    	}
	    	finally {
	    		if (writer != null)
	    			writer.close();
	    	}
		}
	}
	
	/**
	 * Returns all taxonomies other than the canonical taxonomy
	 * @return the taxonomies
	 */
	private ArrayList<TaxonomyElement> getTaxonomies() {
		final ArrayList<TaxonomyElement> taxonomies = new ArrayList<TaxonomyElement>();
    	// The canonical id is excluded, so writeMappedTaxonomies never overwrites the canonical
    	// file. Ordering by id fixes the file write order.
    	String sql = "select id, description from Taxonomy.Taxonomy where id <> ? order by id";
        Object[] params = { canonicalTaxonomy.id };
        
        RowCallbackHandler handler = new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
		        // Ids and descriptions are stored here as read; writers escape them with toXML.
		        TaxonomyElement element = new TaxonomyElement(
		        								rs.getString("id"), 
		        								rs.getString("description"));
		        taxonomies.add(element);
	        }
	    };
        
	    dao.query(sql, params, handler);
	    
	    return taxonomies;
	}

	/**
	 * Writes all the categories to the output writer stream
	 * @param writer the output writer for the xml data
	 * @param scheme the scheme id to write the categories from
	 * @throws IOException
	 */
	private void writeCategories(Writer writer, String scheme) throws IOException {
    	String sql = "select id, label_, scheme, term from Taxonomy.Category where scheme = ? order by id";
        Object[] params = { scheme };
        RowCallbackHandler handler = new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
	        	try {
		        	String category = String.format("    <category id='%1$s' term='%2$s' label='%3$s' />\n", 
		        					toXML(rs.getString("id")), 
		        					toXML(rs.getString("term")), 
		        					toXML(rs.getString("label_")));
		        	writer.write(category);
	        	}
	        	catch (IOException e) {
	        		throw new RuntimeException(e);
				}
	        }
	    };
	    
		// The open and close tags surround the synchronous query, so rows land between them in
		// query order. A scheme with no rows still gets an empty categories element.
		writer.write("  <categories>\n");

		dao.query(sql, params, handler);
		
		writer.write("  </categories>\n");
	}

	/**
	 * Writes all the attributes to the output writer stream
	 * @param writer the output writer for the xml data
	 * @param scheme the scheme id to write the attributes from
	 * @throws IOException
	 */
	private void writeAttributes(Writer writer, String scheme) throws IOException {
    	String sql = "select id, name, categoryid, scheme, measurement, unit, enumeration, filter" + 
    	             " from Taxonomy.Attribute where scheme = ? order by id";
        Object[] params = { scheme };
        RowCallbackHandler handler = new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
	        	try {
		        	String attribute = String.format("    <attribute id='%1$s' name='%2$s' categoryid='%3$s' measurement='%4$s' unit='%5$s' enumeration='%6$s' filter='%7$s'/>\n", 
		        					toXML(rs.getString("id")), 
		        					toXML(rs.getString("name")),
		        					toXML(rs.getString("categoryid")),
		        					toXML(rs.getString("measurement")),
		        					toXML(rs.getString("unit")),
		        					toXML(rs.getString("enumeration")),
		        					rs.getString("filter"));
		        	writer.write(attribute);
	        	}
	        	catch (IOException e) {
	        		throw new RuntimeException(e);
				}
	        }
	    };

	    // An empty result still writes an empty attributes element.
	    writer.write("  <attributes>\n");
	    
		dao.query(sql, params, handler);
		
		writer.write("  </attributes>\n");
	}
	
	/**
	 * Writes all the category to category mappings to the output writer stream.
	 * Category attribute mappings are written after them within the same maps element
	 * @param writer the output writer for the xml data
	 * @param scheme the scheme id to write the category mappings from
	 * @throws IOException
	 */
	private void writeCategoryMappings(Writer writer, String scheme) throws IOException {
    	String sql = "select categoryid, mappedid, scheme from Taxonomy.CategoryMapping where scheme = ? order by categoryid";
        Object[] params = { scheme };
        RowCallbackHandler handler = new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
	        	try {
		        	String category = toXML(rs.getString("categoryid"));

		        	String mapping = String.format("    <map categoryid='%1$s' mappedid='%2$s' maptype='%3$s' >", 
		        			category,
		        					toXML(rs.getString("mappedid")),
		        					"category");					        	
		        	writer.write(mapping);
		        	writer.write("</map>\n");
	        	}
	        	catch (IOException e) {
	        		throw new RuntimeException(e);
				}
	        }
	    };
		    
	    // Category rows are written first, then attribute rows, all inside this one maps element;
	    // readers tell them apart by maptype.
	    writer.write("  <maps>\n");
	    
		dao.query(sql, params, handler);
		
		// Write out the category/attribute mappings at the end after all the 
		// category mappings are written.
		writeCategoryAttributeMappings(writer, scheme);

		writer.write("  </maps>\n");
	}
	
	/**
	 * Writes the category to attribute mappings
	 * @param writer the output writer for the xml data
	 * @param scheme the scheme id to retrieve mappings from
	 */
	private void writeCategoryAttributeMappings(Writer writer, String scheme) {
    	// Writes no wrapper element of its own and relies on the caller's open maps element.
    	String sql = "select categoryid, attributeid, definition, scheme from Taxonomy.CategoryAttributeMapping where scheme = ? order by categoryid, attributeid";
        Object[] params = { scheme };
        RowCallbackHandler handler = new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
	        	try {
		        	String mapping = String.format("    <map categoryid='%1$s' mappedid='%2$s' maptype='%3$s' definition='%4$s' />\n", 
		        			toXML(rs.getString("categoryid")),
		        			toXML(rs.getString("attributeid")),
		        			"attribute",
		        			toXML(rs.getString("definition")));
					        	
		        	writer.write(mapping);
	        	}
	        	catch (IOException e) {
	        		throw new RuntimeException(e);
				}
	        }
	    };

	    dao.query(sql, params, handler);
	}
	
	/**
	 * Writes the variations of a scheme to the output writer stream
	 * @param writer the output writer for the xml data
	 * @param name the scheme id to write the variations from
	 */
	private void writeVariations(Writer writer, String name) throws IOException {
    	String sql = "select id, scheme, mappingid, mappingtype " +
    				 "from Taxonomy.Variation where scheme = ? order by mappingid, id";
        Object[] params = { name };
        RowCallbackHandler handler = new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
	        	try {
		        	String variation = String.format("    <variation id='%1$s' mappingid='%2$s' mappingtype='%3$s' />\n", 
		        			toXML(rs.getString("id")),
		        			toXML(rs.getString("mappingid")),
		        			toXML(rs.getString("mappingtype")));
		        	
		        	writer.write(variation);
	        	}
	        	catch (IOException e) {
	        		throw new RuntimeException(e);
				}
	        }
	    };

		writer.write("  <variations>\n");

	    dao.query(sql, params, handler);
	    
	    writer.write("  </variations>\n");
	}
	
	/**
	 * Writes all attribute ranges to the output writer stream
	 * @param writer the output writer for the xml data
	 * @param name unused scheme id
	 */
	private void writeRanges(Writer writer, String name) throws IOException {
    	// No scheme filter, so every range in the table goes into the canonical file.
    	String sql = "select id, min_, max_ from Taxonomy.AttributeRange order by id";
        RowCallbackHandler handler = new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
	        	try {
		        	String range = String.format("    <range id='%1$s' min='%2$s' max='%3$s' />\n", 
		        					toXML(rs.getString("id")),
		        					toXML(rs.getString("min_")),
		        					toXML(rs.getString("max_")));
		        	
		        	writer.write(range);
	        	}
	        	catch (IOException e) {
	        		throw new RuntimeException(e);
				}
	        }
	    };

	    writer.write("  <ranges>\n");
	    
	    dao.query(sql, handler);
	    
	    writer.write("  </ranges>\n");
	}
	
	/**
	 * Writes the enumerated valid values from the database
	 */
	private void writeEnumerations(Writer writer) throws IOException {
    	// Not filtered by scheme; all enumeration values are written, sorted by name and then
    	// value.
    	String sql = "select name, value_ from Taxonomy.Enumeration order by name, value_";
        RowCallbackHandler handler = new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
	        	try {
		        	String enumeratedValidValue = String.format("    <enum name='%1$s' value='%2$s' />\n", 
		        			toXML(rs.getString("name")),
		        			toXML(rs.getString("value_")));
					        	
		        	writer.write(enumeratedValidValue);
	        	}
	        	catch (IOException e) {
	        		throw new RuntimeException(e);
				}
	        }
	    };
	    writer.write("  <enums>\n");
	    
		dao.query(sql, handler);
		
	    writer.write("  </enums>\n");
	}
	
	/**
	 * Escapes ampersands and quotes for xml attribute values
	 * @param id the id to escape
	 * @return	the escaped id
	 */
	private String toXML(String id) {
		// Ampersands must be replaced first. Otherwise the "&" in the "&quot;" and "&apos;" that
		// follow would be escaped again. Example: a&'b becomes a&amp;&apos;b.
		String temp = id.replace("&", "&amp;");
		temp = temp.replace("\"", "&quot;");
		return temp.replace("'", "&apos;");		
	}
	
	/**
	 * Writes the XML start element data
	 * @param writer the output stream to write the xml data to
	 * @throws IOException
	 */
	private void writeXMLStartElement(Writer writer) throws IOException {
        String xmlStart = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n";
        writer.write(xmlStart);
	}

	/**
     * Replace all invalid file path characters in unixish and windows os 
     * with underscore
     * @return converted invalid characters file path
     */
	public String convertInvalidFileChars(String name) {
		// Each of \ / : * ? " < > | becomes one underscore, so the length is unchanged. Example:
		// "adsk:Parts/Bolts" gives "adsk_Parts_Bolts". Distinct ids can map to the same file name.
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}
	
	/**
	 * Taxonomy identifier and description
	 */
	class TaxonomyElement
	{
		/**
		 * Both fields are public and set only by the constructor.
		 */
		public String id;
		public String description;
				
		public TaxonomyElement(String id, String description){
			this.id = id;
			this.description = description;
		}
	}
}
