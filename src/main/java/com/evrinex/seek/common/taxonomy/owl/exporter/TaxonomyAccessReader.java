/*
 * Loads a canonical product taxonomy and its mapped standards from an Access database into
 * in-memory objects. read() runs fixed steps in order: it sets the canonical taxonomy's identity,
 * adds categories, builds enumerations, creates attributes in three passes, attaches variation
 * names and numeric ranges, publishes the taxonomy to TaxonomyCache, then builds one
 * MappedTaxonomy per distinct Standard value. The taxonomy object and the public maps enums,
 * attributes and taxonomies are filled in place. Later steps look up entries that earlier steps
 * stored, so the step order matters. Any failure is wrapped in a TaxonomyException naming the
 * file, and close() releases the connection.
 */
package com.evrinex.seek.common.taxonomy.owl.exporter;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.measurement.framework.MeasurementException;
import com.evrinex.seek.common.measurement.framework.MeasurementFrm;
import com.evrinex.seek.common.taxonomy.AttributeRange;
import com.evrinex.seek.common.taxonomy.CanonicalAttribute;
import com.evrinex.seek.common.taxonomy.CanonicalCategory;
import com.evrinex.seek.common.taxonomy.CanonicalTaxonomy;
import com.evrinex.seek.common.taxonomy.CategoryIndex;
import com.evrinex.seek.common.taxonomy.Enumeration;
import com.evrinex.seek.common.taxonomy.MappedCategory;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyException;
import com.evrinex.seek.common.taxonomy.TaxonomyHandler;
import com.evrinex.seek.common.taxonomy.owl.exporter.db.AccessDBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class TaxonomyAccessReader {

    /** logger */
    static Logger logger = Logger.getLogger(TaxonomyHandler.class);
	
    /**
     * Opened in the constructor and used by every query until close() is called.
     */
    private AccessDBConnection accessDb;
	/**
	 * Kept only so that read() can name the file in its error message.
	 */
	private String dbFile;
	public CanonicalTaxonomy taxonomy = new CanonicalTaxonomy();
	/**
	 * Keyed by the lower-cased text after the last dot of an attribute name, so "Paint.Color" and
	 * "color" share one Enumeration.
	 */
	public HashMap<String, Enumeration> enums = new HashMap<String, Enumeration>();
	/**
	 * Keyed by the lower-cased "category@attribute" id. A later pass in initAttribute that yields
	 * the same key replaces the earlier attribute.
	 */
	public HashMap<String, CanonicalAttribute> attributes = new HashMap<String, CanonicalAttribute>(); 
	public HashMap<String, MappedTaxonomy> taxonomies = new HashMap<String, MappedTaxonomy>(); 
	/**
	 * Created by initMappedTaxonomies and then filled by the category and mapping steps, so it
	 * must be set before either of them runs.
	 */
	private MappedTaxonomy curMappedTaxonomy = null;
	
	/**
	 * Opens the connection at once, and an SQLException from opening it reaches the caller.
	 */
	public TaxonomyAccessReader(String mdbFile) throws SQLException {
		accessDb = new AccessDBConnection(mdbFile);
		dbFile = mdbFile;
	}

	/**
	 * The steps depend on each other: attributes need the categories and enumerations already
	 * read, and variations and ranges look up attributes by id.
	 */
	public void read() throws TaxonomyException {
	    try {
		initCanonicalTaxonomy();
		initCanonicalTaxonomyCategory();
		initEnumeration();
		initAttribute();
		initVariation();
		initRange();
		TaxonomyCache.getInstance().setCanonicalTaxonomy(taxonomy);
		readMappedTaxonomies();
	    } catch (Throwable t) {
		throw new TaxonomyException("fail to read the taxonomy db file '" + dbFile + "'", t);
	    }
	}
	    
	    
	private void initCanonicalTaxonomy() {
		// Every canonical category uses this fixed id as its scheme.
		taxonomy.setId("T_CanonicalTaxonomy");
		taxonomy.setDescription("Canonical Taxonomy");
		taxonomy.setPublic(false);
	}
	
	private void initCanonicalTaxonomyCategory() throws SQLException {
		Statement stmt = null;
		ResultSet rset = null;
		
		try {
			stmt = accessDb.getAccessDBConnection().createStatement();
			rset = stmt.executeQuery("SELECT distinct [CanTax Categories].[CanTax Category] FROM [CanTax Categories] where [CanTax Categories].[CanTax Category] <> ''");
			try {
				while (rset.next()) {
					String contents = StringUtil.trim(rset.getString("CanTax Category"));
					CanonicalCategory category = new CanonicalCategory();
					category.setScheme(taxonomy.getId());
					// The id is cleaned by Convert2Id, while the term keeps the trimmed raw text.
					category.setId(Convert2Id(contents));
					category.setTerm(contents);
					
					// The label is the text after the last dot, so "Tools.Hand.Hammer" gives
					// "Hammer". Because the test is > 0, a name that starts with a dot keeps its
					// full text as the label.
					int labelIndex = contents.lastIndexOf('.');
					if (labelIndex > 0) {
						contents = contents.substring(labelIndex + 1, contents.length());
					}
					category.setLabel(contents);
					taxonomy.addCategory(category);
				}
			} catch (SQLException sqle) {
				// The inner finally closes the result set before the outer finally closes the
				// statement.
				throw sqle;
			} finally {
				try {
				if (rset != null)
					rset.close();
				} catch (SQLException sqle) {
					// ignore
				}
			}

		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqle) {
				// ignore
			}
		}
	}
	
	private void initEnumeration() throws SQLException {
		Statement stmt = null;
		ResultSet rset = null;

		try {
			stmt = accessDb.getAccessDBConnection().createStatement();
			rset = stmt.executeQuery("SELECT distinct [CanTax Categories].[CanTax Attribute], [CanTax Categories].[Attribute Value] FROM [CanTax Categories] where [CanTax Categories].[CanTax Attribute] <> ''");
			try {
				while (rset.next()) {
					String id = StringUtil.trim(rset.getString("CanTax Attribute"));
					String name = id;
					// Only the last dotted segment, lower-cased, is used as the map key, so names
					// that differ only in prefix or case merge into one enumeration.
					int parentIndex = id.lastIndexOf('.');
					if (parentIndex > 0) {
						name = id.substring(parentIndex + 1, id.length());
					}
					
					Enumeration enumeration = enums.get(name.toLowerCase());
					if (enumeration == null) {
						enumeration = new Enumeration();
						// The enumeration id is the full dotted name from the first row seen for
						// that key.
						enumeration.setId(enums, id);
						enums.put(name.toLowerCase(), enumeration);
					}
					
					try {
						// A value that is rejected is printed and skipped, so one bad row does not
						// stop the load.
						enumeration.addHyponymIgnoreParent(enums, StringUtil.trim(rset.getString("Attribute Value")));
					} catch (TaxonomyException te) {
						te.printStackTrace();
					}
				}
			} catch (SQLException sqle) {
				throw sqle;
			} finally {
				try {
				if (rset != null)
					rset.close();
				} catch (SQLException sqle) {
					// ignore
				}
			}
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqle) {
				// ignore
			}
		}
	}

	/**
	 * Three passes share one Statement, and each new executeQuery replaces the previous result
	 * set. Pass one covers attributes with a unit. Pass two covers attributes with a null unit,
	 * treated as enumerations. Pass three covers category/attribute pairs from the category table.
	 */
	private void initAttribute() throws SQLException {
		Statement stmt = null;
		ResultSet rset = null;
		
		try {
			CanonicalAttribute attribute = null;
			
			stmt = accessDb.getAccessDBConnection().createStatement();
			rset = stmt.executeQuery("SELECT [CanTax Attribute List].[CanTax Category], [CanTax Attribute List].[Attribute], [CanTax Attribute List].[Attribute UOM], [CanTax Attribute List].[FilterOn] FROM [CanTax Attribute List] where [Attribute UOM] <> ''");
			try {
				while (rset.next()) {
					attribute = new CanonicalAttribute();
					String categoryId = Convert2Id(StringUtil.trim(rset.getString("CanTax Category")));
					String attributeName = StringUtil.trim(rset.getString("Attribute"));
					// For example, category "Pumps & Valves" with attribute "Flow" gives
					// categoryId "Pumps and Valves" and id "Pumps and Valves@Flow".
					String attributeId = Convert2Id(categoryId + "@" + attributeName);
					
					attribute.setId(attributeId);
					attribute.setCategory(taxonomy, categoryId);
					attribute.setName(attributeName);
					
					String measurementId = attributeName;
					String unitId = StringUtil.trim(rset.getString("Attribute UOM"));
					
					// The unit from the UOM column is set first. It is then replaced by the
					// measurement framework's unit for the measurement named after the attribute.
					// If that lookup fails, the column value stays and a warning is logged.
					if (unitId != null)
						attribute.setNormalizedUnit(unitId);
					if (measurementId != null) {
						attribute.setMeasurement(measurementId);
						try {
							attribute.setNormalizedUnit(MeasurementFrm.getInstance().getUnitFromMeasurement(measurementId));
						} catch (MeasurementException me) {
							logger.warn("unit cannot be found for measurementId: '" + measurementId + "'.", me);
						}
					}
					
					String filter = StringUtil.trim(rset.getString("FilterOn"));
					// In this pass, any value other than "0", including null, turns the filter on.
					if ("0".equals(filter))
						attribute.setFilter(false);
					else
						attribute.setFilter(true);
				
					attributes.put(attributeId.toLowerCase(), attribute);
				}
			} catch (SQLException sqle) {
				throw sqle;
			} finally {
				try {
				if (rset != null)
					rset.close();
				} catch (SQLException sqle) {
					// ignore
				}
			}
			
			attribute = null;
			// A null UOM marks an attribute whose values come from an enumeration.
			String enumSql = "SELECT DISTINCT [CanTax Attribute List].[CanTax Category], [CanTax Attribute List].Attribute, [CanTax Attribute List].FilterOn FROM [CanTax Attribute List] WHERE ((([CanTax Attribute List].[Attribute UOM]) Is Null) and ([CanTax Attribute List].Attribute <> ''))";
			rset = stmt.executeQuery(enumSql);
			try {
				while (rset.next()) {
					attribute = new CanonicalAttribute();
					String categoryId = Convert2Id(StringUtil.trim(rset.getString("CanTax Category")));
					String attributeName = StringUtil.trim(rset.getString("Attribute"));
					String attributeId = Convert2Id(categoryId + "@" + attributeName);
					
					attribute.setId(attributeId);
					attribute.setCategory(taxonomy, categoryId);
					attribute.setName(attributeName);
					
					String measurementId = "";
					String unitId = "";
					String enumerationId = attributeName;
					
					if (enumerationId != null) {
							// If initEnumeration did not create an enumeration under this key, an
							// empty one is made here. Its id passes through Convert2Id, unlike the
							// ids set in initEnumeration.
							String name = enumerationId;
							int parentIndex = enumerationId.lastIndexOf('.');
							if (parentIndex > 0) {
								name = enumerationId.substring(parentIndex + 1, enumerationId.length());
							}
							Enumeration enumeration = enums.get(name.toLowerCase());
							if (enumeration == null) {
								enumeration = new Enumeration();
								enumeration.setId(enums, Convert2Id(enumerationId));
								enums.put(name.toLowerCase(), enumeration);
							}

						attribute.setEnumeration(enums, enumerationId);
					}
					
					String filter = rset.getString("FilterOn");
					// In this pass, only "1" turns the filter on, so a null FilterOn means off.
					if ("1".equals(filter))
						attribute.setFilter(true);
					else
						attribute.setFilter(false);
					
					attributes.put(attributeId.toLowerCase(), attribute);
				}
			} catch (SQLException sqle) {
				throw sqle;
			} finally {
				try {
					if (rset != null)
						rset.close();
				} catch (SQLException sqle) {
					// ignore
				}
			}

			// The left join keeps category attributes that have no definition row. Their FilterOn
			// is then null, which the test below treats as on.
			enumSql = "SELECT distinct [CanTax Categories].[CanTax Category], [CanTax Categories].[CanTax Attribute], [Attribute Definitions].FilterOn FROM [CanTax Categories] LEFT JOIN [Attribute Definitions] ON [CanTax Categories].[CanTax Attribute] = [Attribute Definitions].[Attribute Name] where [CanTax Categories].[CanTax Attribute] <> ''";
			rset = stmt.executeQuery(enumSql);
			try {
				while (rset.next()) {
					attribute = new CanonicalAttribute();
					String categoryId = Convert2Id(StringUtil.trim(rset.getString("CanTax Category")));
					String attributeName = StringUtil.trim(rset.getString("CanTax Attribute"));
					String attributeId = Convert2Id(categoryId + "@" + attributeName);
					
					attribute.setId(attributeId);
					attribute.setCategory(taxonomy, categoryId);
					attribute.setName(attributeName);
					
					String measurementId = "";
					String unitId = "";
					String enumerationId = attributeName;
					
					if (enumerationId != null) {
						attribute.setEnumeration(enums, enumerationId);
					}
					
					String filter = StringUtil.trim(rset.getString("FilterOn"));
					if ("0".equals(filter))
						attribute.setFilter(false);
					else
						attribute.setFilter(true);
					
					attributes.put(attributeId.toLowerCase(), attribute);
				}
			} catch (SQLException sqle) {
				throw sqle;
			} finally {
				try {
					if (rset != null)
						rset.close();
				} catch (SQLException sqle) {
					// ignore
				}
			}
			
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqle) {
				// ignore
			}
		}
	}
	
	/**
	 * Variations are "|"-separated aliases. For example, "Diam | Dia" in category "Pipes" adds
	 * "Pipes@Diam" and "Pipes@Dia". The attribute must already be in the attributes map from
	 * initAttribute.
	 */
	private void initVariation() throws SQLException {
		Statement stmt = null;
		ResultSet rset = null;
		
		try {
			stmt = accessDb.getAccessDBConnection().createStatement();
			rset = stmt.executeQuery("SELECT [CanTax Attribute List].[CanTax Category], [CanTax Attribute List].[Attribute], [CanTax Attribute List].Variations FROM [CanTax Attribute List] where [CanTax Attribute List].Variations <> '' and [CanTax Attribute List].[CanTax Category] <> '';");
			try {
				while (rset.next()) {
					String categoryId = Convert2Id(StringUtil.trim(rset.getString("CanTax Category")));
					String attributeName = StringUtil.trim(rset.getString("Attribute"));
					String attributeId = Convert2Id(categoryId + "@" + attributeName);
					String name = StringUtil.trim(rset.getString("Variations"));
					// The pipe is escaped because split takes a regular expression.
					String[] allName = name.split("\\|");
					CanonicalAttribute attribute = attributes.get(attributeId.toLowerCase());
					for (int i = 0; i < allName.length; i++) {
						attribute.addVariationName(categoryId + "@" + allName[i].trim());
					}
				}
			} catch (SQLException sqle) {
				throw sqle;
			} finally {
				try {
				if (rset != null)
					rset.close();
				} catch (SQLException sqle) {
					// ignore
				}
			}
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqle) {
				// ignore
			}
		}
	}
	
	private void initRange() throws SQLException {
		Statement stmt = null;
		ResultSet rset = null;
		
		try {
			stmt = accessDb.getAccessDBConnection().createStatement();
			rset = stmt.executeQuery("SELECT [CanTax Attribute List].[CanTax Category], [CanTax Attribute List].[Attribute], [CanTax Attribute List].[Ranges] FROM [CanTax Attribute List] where Ranges <> ''");
			try {
				while (rset.next()) {
					// Simplified Range 
					// rangeName = minValue-maxValue
					String str = StringUtil.trim(rset.getString("Ranges"));
					
					// The column holds a flat list of min/max pairs. For example, "0|10|10|20"
					// gives two ranges, 0–10 and 10–20.
					String[] rangeList = str.split("\\|");
					// A row with an odd number of values gets no ranges; later rows are still read.
					if ((rangeList.length % 2) > 0) continue;
					
					String categoryId = Convert2Id(StringUtil.trim(rset.getString("CanTax Category")));
					String attributeName = StringUtil.trim(rset.getString("Attribute"));
					String attributeId = Convert2Id(categoryId + "@" + attributeName);
					
					int i = 0;
					while (i < rangeList.length) {
						// Text that is not a number throws NumberFormatException, which read()
						// wraps in a TaxonomyException.
						double min = Double.parseDouble(rangeList[i++]);
						double max = Double.parseDouble(rangeList[i++]);
						
						AttributeRange range = new AttributeRange();
						// The two-decimal format yields names such as "0.00-10.00". Without an
						// explicit locale, the default locale's decimal separator is used.
						range.setName(String.format("%1$.2f-%2$.2f", min, max));
						range.setMin(min);
						range.setMax(max);
						CanonicalAttribute attribute = attributes.get(attributeId.toLowerCase());
						taxonomy.addRange(attribute, range);
					}
				}
			} catch (SQLException sqle) {
				throw sqle;
			} finally {
				try {
				if (rset != null)
					rset.close();
				} catch (SQLException sqle) {
					// ignore
				}
			}
			
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqle) {
				// ignore
			}
		}
	}
	
	/**
	 * The other queries run with prepared statements on the same connection while this result set
	 * is still open.
	 */
	private void readMappedTaxonomies() throws SQLException {
		Statement stmt = null;
		ResultSet rset = null;
		String mappedTaxonomyName = "";
		
		try {
		stmt = accessDb.getAccessDBConnection().createStatement();
		rset = stmt.executeQuery("SELECT distinct [CanTax Categories].standard FROM [CanTax Categories]");
		while (rset.next()) {
			mappedTaxonomyName = StringUtil.trim(rset.getString("standard"));
			// These three calls must run in this order: the first creates curMappedTaxonomy, and
			// the other two fill it.
			initMappedTaxonomies(mappedTaxonomyName);
			initMappedTaxonomiesCategory(mappedTaxonomyName);
			initMappedTaxonomiesMapping(mappedTaxonomyName);
			
			// The key is the trimmed standard name. Two raw values that trim to the same text end
			// with the later taxonomy stored.
			taxonomies.put(curMappedTaxonomy.getId(), curMappedTaxonomy);
		}
		} finally {
			try {
				if (rset != null)
					rset.close();
			} catch (SQLException sqle) {
				// ignore
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqle) {
				// ignore
			}
		}
	}
	
	private void initMappedTaxonomies(String mappedTaxonomyName) throws SQLException {
		curMappedTaxonomy = new MappedTaxonomy();
		curMappedTaxonomy.setId(mappedTaxonomyName);
		curMappedTaxonomy.setDescription(mappedTaxonomyName);
		curMappedTaxonomy.setPublic(false);
	}
	
	private String stripId(String id) {
		String oldId = id;
		String newId = "";
		while (oldId.endsWith(".00")) {
			int pos = oldId.lastIndexOf(".00");
			newId = oldId.substring(0, pos);
			oldId = newId;
		}
		return oldId;
	}
	
	private void initMappedTaxonomiesCategory(String mappedTaxonomyName) throws SQLException {
		PreparedStatement pst = null;
		ResultSet rset = null;
		
		try {
			// Ordering by Id adds the categories to the mapped taxonomy in id order.
			pst = accessDb.getAccessDBConnection().prepareStatement("SELECT distinct [CanTax Categories].[Id], [CanTax Categories].[Term], [CanTax Categories].[Description] FROM [CanTax Categories] where [CanTax Categories].[Standard] = ? order by [CanTax Categories].[Id]");
			pst.setString(1, mappedTaxonomyName);
			rset = pst.executeQuery();
			try {
				while (rset.next()) {
					String id = StringUtil.trim(rset.getString("Id"));
					// The same stripId and Convert2Id steps are applied in
					// initMappedTaxonomiesMapping, so the ids there match the categories created
					// here.
					id = Convert2Id(stripId(id));
					String term = StringUtil.trim(rset.getString("Term"));
					MappedCategory category = new MappedCategory();
					category.setScheme(curMappedTaxonomy.getId());
					category.setId(id);
					category.setTerm(term);
					
					String contents = StringUtil.trim(rset.getString("Description"));
					category.setLabel(contents);
					curMappedTaxonomy.addCategory(category);
				}
			} catch (SQLException sqle) {
				throw sqle;
			} finally {
				try {
				if (rset != null)
					rset.close();
				} catch (SQLException sqle) {
					// ignore
				}
			}
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				if (pst != null)
					pst.close();
			} catch (SQLException sqle) {
				// ignore
			}
		}
	}
	
	private void initMappedTaxonomiesMapping(String mappedTaxonomyName) throws SQLException {
		PreparedStatement pst = null;
		ResultSet rset = null;
		
		try {
			// Only rows that name a canonical category take part in the mapping.
			pst = accessDb.getAccessDBConnection().prepareStatement("SELECT [CanTax Categories].[Id], [CanTax Categories].[CanTax Category], [CanTax Categories].[CanTax Attribute], [CanTax Categories].[Attribute Value] FROM [CanTax Categories] where [CanTax Categories].[Standard] = ? and [CanTax Categories].[CanTax Category] <> ''");
			pst.setString(1, mappedTaxonomyName);
			rset = pst.executeQuery();
			try {
				while (rset.next()) {
					String id = StringUtil.trim(rset.getString("Id"));
					id = Convert2Id(stripId(id));
					String canonicalId = Convert2Id(StringUtil.trim(rset.getString("CanTax Category")));
					String attribute = StringUtil.trim(rset.getString("CanTax Attribute"));
					String definition = StringUtil.trim(rset.getString("Attribute Value"));
					try {
						// Each row maps the mapped category to its canonical category. When an
						// attribute value is present, it also maps that category and
						// "canonicalId@attribute" to that value.
						curMappedTaxonomy.setCanonicalCategoryMapping(id, canonicalId);
						if (definition != null)
							curMappedTaxonomy.setCategoryAttributeMapping(id, canonicalId + "@" + attribute, definition);
					} catch (TaxonomyException te) {
						te.printStackTrace();
					}
				}
			} catch (SQLException sqle) {
				throw sqle;
			} finally {
				try {
				if (rset != null)
					rset.close();
				} catch (SQLException sqle) {
					// ignore
				}
			}
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				if (pst != null)
					pst.close();
			} catch (SQLException sqle) {
				// ignore
			}
		}
		
	}
	
	/**
	 * Wraps a close failure in a TaxonomyException.
	 */
	public void close() throws TaxonomyException {
		try {
			accessDb.closeConnection();
		} catch (SQLException sqle) {
			throw new TaxonomyException("fail to close the db connection,", sqle);
		}
	}
	

    /**
     * Replaces ';', '%' and '#' with '_', '&' with "and", and non-breaking spaces with plain
     * spaces. For example, "R&D; 50%" becomes "RandD_ 50_", and null is returned unchanged.
     */
    public static String Convert2Id(String id) {
        char blank = (char) 160;    // non-breaking space
        
        if (id == null)
            return id;
            
        String newId = id.replaceAll("[;%#]", "_");
        newId = newId.replace("&", "and");
        newId = newId.replace(blank, ' ');
        return newId;
    }
	
	/**
	 * Initializes the framework and loads the CategoryIndex before reading. The first argument is
	 * the database path, with "CanTax.mdb" used when no argument is given.
	 */
	public static void main(String[] args) throws SQLException, TaxonomyException {
		Initializer.init();
		CategoryIndex.getInstance().read();
		TaxonomyAccessReader accessdb = new TaxonomyAccessReader(args.length > 0 ? args[0] : "CanTax.mdb");
		accessdb.read();
		
		CategoryIndex.getInstance().close();
	}
}
