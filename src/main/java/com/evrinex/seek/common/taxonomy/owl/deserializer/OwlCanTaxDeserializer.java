/*
 * Builds a canonical taxonomy from an OWL model: categories, canonical attributes with their
 * ranges, attribute variations, and enumerations, written into the Taxonomy and enumeration map
 * passed to the constructor. deserialize sets the order. It first marks every category and
 * enumerated class with the version-info marker "original". Recursive init methods build parents
 * first and overwrite the marker with "processed", so the later loops skip anything already built.
 * Attributes go into a shared map before variations are resolved against it, and the enumeration
 * map is filled in place.
 */
package com.evrinex.seek.common.taxonomy.owl.deserializer;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.measurement.framework.MeasurementException;
import com.evrinex.seek.common.measurement.framework.MeasurementFrm;
import com.evrinex.seek.common.taxonomy.AttributeRange;
import com.evrinex.seek.common.taxonomy.CanonicalAttribute;
import com.evrinex.seek.common.taxonomy.CanonicalCategory;
import com.evrinex.seek.common.taxonomy.CanonicalTaxonomy;
import com.evrinex.seek.common.taxonomy.CategoryIndex;
import com.evrinex.seek.common.taxonomy.Enumeration;
import com.evrinex.seek.common.taxonomy.Taxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.taxonomy.TaxonomyException;
import com.evrinex.seek.common.taxonomy.owl.exporter.TX;
import com.hp.hpl.jena.ontology.EnumeratedClass;
import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.ontology.OntDocumentManager;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.OntResource;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class OwlCanTaxDeserializer extends OwlTaxonomyDeserializer {
	static Logger logger = Logger.getLogger(OwlCanTaxDeserializer.class);
	/**
	 * Keyed by the attribute URI with the ctx# namespace prefix removed. initCanoAttribute fills
	 * it, and initVariation hands it to taxonomy.addVariation, so every canonical attribute must
	 * be added before any variation.
	 */
	private HashMap<String, CanonicalAttribute> attributes = new HashMap<String, CanonicalAttribute>();

	/**
	 * Keys are lowercase enumeration names, so lookups ignore case. When this is null,
	 * initEnumeration returns at once and no enumerations are read.
	 */
	private HashMap<String, Enumeration> enums;
	
	/**
	 * The enumeration map is kept by reference, so enumerations found while deserializing are
	 * added to the caller's map.
	 */
	public OwlCanTaxDeserializer(Taxonomy taxonomy, HashMap<String, Enumeration> enumerations) {
		this.taxonomy = taxonomy;
		this.enums = enumerations;
	}

	public HashMap<String, Enumeration> getEnum() {
		return enums;
	}

	@Override
	public void setAltEntry(OntDocumentManager docManager) {
		// Points the TX schema URN at a local file so that imports of that schema resolve from
		// disk. The file name falls back to TX.xml when the property is absent.
		String txDir = PropertiesManager.getProperties().getProperty("tx.file.dir");
		String txFile = PropertiesManager.getProperties().getProperty("tx.file.name", "TX.xml");
		docManager.addAltEntry("urn:schemas-autodesk-com:tx", "file:" + txDir + "/" + txFile);
	}

	@Override
	protected void readTaxonomy(OntResource canTaxCls) {
		taxonomy.setId(splitLocalName(canTaxCls));
		taxonomy.setDescription(canTaxCls.getLabel("en"));
		String isPublic = canTaxCls.getProperty(TX.publicTaxonomy).getString();
		
		// Only the exact string "false" clears the public flag; any other value leaves the
		// taxonomy's existing setting unchanged.
		if ("false".equals(isPublic)) {
			taxonomy.setPublic(false);
		}
	}

	/**
	 * The early return makes repeated calls harmless, whether they come from recursion or from the
	 * sorted loop in deserialize. The parent is taken from a subClassOf statement. If that parent
	 * is neither in the taxonomy nor in the model under the ctx# namespace, the category is added
	 * as a root.
	 */
	private void initCanoCategory(OntModel conModel, OntResource ontRes) throws TaxonomyException {
		String categoryId = splitLocalName(ontRes);
		if (taxonomy.getCategoryById(categoryId) != null) {
			return;
		}
		TaxonomyCategory category = new CanonicalCategory();
		// check the parent is set
		if (ontRes.hasProperty(RDFS.subClassOf)) {
			String parentId = 
				splitLocalName(
						ontRes.getProperty(RDFS.subClassOf).getResource());
			TaxonomyCategory parent = taxonomy.getCategoryById(parentId);
			if (parent == null) {
				OntResource categParentCls = 
					conModel.getOntResource("urn:schemas-autodesk-com:ctx#" + parentId);
				if (categParentCls != null) {
					// parent not yet known: initialize it first
					initCanoCategory(conModel, categParentCls);
					parent = taxonomy.getCategoryById(parentId);
					if (parent == null) {
						// Reached when the recursive call returned without registering the parent
						// under the expected id.
						throw new TaxonomyException("Error - Can not initialize parent category: " + parentId);
					}
				}
			}
			if (parent != null) {
				category.setParent(parent);
				parent.addChild(category);
			}
		}
		
		// set id
		category.setScheme(taxonomy.getId());
		category.setId(categoryId);

		
		// set description
		category.setLabel(ontRes.getLabel("en"));

		// set canonical term.
		Statement s = ontRes.getProperty(TX.categoryTerm);
		if (s != null) {
			category.setTerm(s.getString());
		}
		
		// add it to taxonomy.
		taxonomy.addCategory(category);
		try {
			CategoryIndex.getInstance().add(category);
		} catch (TaxonomyException e) {
			throw new TaxonomyException("Error - initializing category index", e);
		}
		
		// Replaces the "original" marker so that deserialize does not initialize this category
		// again.
		ontRes.setVersionInfo("processed");
	}
	
	private void initCanoAttribute(OntResource ontRes) {
		CanonicalAttribute attribute = new CanonicalAttribute();
		// The id is the URI with the ctx# prefix cut off. For example, "urn:...ctx#Length" gives
		// "Length".
		String attributeId = 
			ontRes.getURI().substring("urn:schemas-autodesk-com:ctx#".length());
		
		// set id
		attribute.setId(attributeId);
		
		// set name.
		attribute.setName(ontRes.getLabel("en"));

		// set category
		if (ontRes.hasProperty(RDFS.domain)) {
			RDFNode urlNode = ontRes.getProperty(RDFS.domain).getObject();
			String domainCategId = splitLocalName(urlNode.asNode().getURI());
			if (domainCategId != null && domainCategId.length() > 0) {
				attribute.setCategory(taxonomy, domainCategId);
			}
		}
		
		// set unit.
		if (ontRes.hasProperty(TX.attrUnit)) {
			String unitId = ontRes.getProperty(TX.attrUnit).getString();
			if (unitId != null && unitId.length() > 0) {
				attribute.setNormalizedUnit(unitId);
			}
		}
		
		// set Measurement
		if (ontRes.hasProperty(TX.attrMeasurement)) {
			// A measurement overrides any unit set from attrUnit just above. If the lookup throws,
			// the earlier unit stays and only a warning is logged.
			String measurementId = ontRes.getProperty(TX.attrMeasurement).getString();
			if (measurementId != null && measurementId.length() > 0) {
				attribute.setMeasurement(measurementId);
				
				// set preferred unit based on measurement value
				try {
					attribute
							.setNormalizedUnit(MeasurementFrm.getInstance().getUnitFromMeasurement(measurementId));
				} catch (MeasurementException e) {
					logger.warn("unit cannot be found for measurementId: '" + measurementId + "'.", e);
				}
			}
		}
		
		// set isFilter
		if (ontRes.hasProperty(TX.attrFilterOn)) {
			String filter = ontRes.getProperty(TX.attrFilterOn).getString();
			// Any value other than "false" turns filtering on. An absent property leaves the
			// attribute's default untouched.
			if ("false".equals(filter)) {
				attribute.setFilter(false);
			} else {
				attribute.setFilter(true);
			}
		}

		//set enumeration
		if (ontRes.hasProperty(TX.tx_p_enumeration)) {
			Statement s = ontRes.getProperty(TX.tx_p_enumeration);
			String enumerationId = 
				splitLocalName(s.getResource());
			if (enumerationId != null) {
				attribute.setEnumeration(enums, enumerationId);
			}
		}
		
		//set range
		Statement rgStat = ontRes.getProperty(TX.rangeNum);
		if (rgStat != null) {
			// rangeNum = N means N pairs are read from attrRangeMin[0..N-1] and
			// attrRangeMax[0..N-1]. For example, min 0 and max 12.5 yield a range named
			// "0.00-12.50".
			int rangeNumber = rgStat.getInt();
			if (rangeNumber > 0) {
				for (int i = 0; i < rangeNumber; i++) {
					double min = 
						ontRes.getProperty(TX.attrRangeMin[i]).getDouble();
					double max = 
						ontRes.getProperty(TX.attrRangeMax[i]).getDouble();
					AttributeRange range = new AttributeRange();
					range.setName(String.format("%1$.2f-%2$.2f", min, max));
					range.setMin(min);
					range.setMax(max);
					taxonomy.addRange(attribute, range);
				}
			}
		}
		
		// The attribute must be in this map before deserialize calls initVariation.
		attributes.put(attributeId, attribute);
		taxonomy.addAttribute(attribute);
	}
	
	private void initVariation(OntResource ontRes) {
		// get the canonical attribute
		OntResource ontSameAs = ontRes.getSameAs();
		while (ontSameAs.hasProperty(OWL.sameAs)) {
			ontSameAs = ontSameAs.getSameAs();
		}
		String attributeId = ontSameAs.getURI().substring("urn:schemas-autodesk-com:ctx#".length());
		
		String label = ontRes.getLabel("en");
		if (attributeId != null && label != null) {
			// The variation name is whatever follows the first "@" in the label. For example,
			// "Len@Length" gives "Length". A label with no "@" gives indexOf -1, plus 1 is 0, so
			// the whole label is used.
			String name = label.substring(label.indexOf("@") + 1);
			taxonomy.addVariation(attributes, attributeId, name);
		}
	}
	
	/**
	 * A parent enumerated class is built before its child, because addHyponym needs every ancestor
	 * to be in enums already. The enumeration's id is simply its name.
	 */
	private void initEnumeration(OntModel conModel, EnumeratedClass enumClass) throws TaxonomyException {
		if (getEnum() == null) {
			return;
		}
		String name = splitLocalName(enumClass.getURI());
		// In importing, we just use the name as the ID.
		String id = name;

		try {
			if (enumClass.hasProperty(RDFS.subClassOf)) {
				String parentId = 
					enumClass.getProperty(RDFS.subClassOf).getResource().getLocalName();
				Enumeration enumeration = enums.get(parentId.toLowerCase());
				if (enumeration == null) {
					// init the super class.
					EnumeratedClass enumParent = 
						conModel.getEnumeratedClass("urn:schemas-autodesk-com:ctx#" + parentId);
					initEnumeration(conModel, enumParent);
				}
			}

			// An enumeration that already exists, whether created by the caller or through earlier
			// recursion, is reused, not replaced.
			Enumeration enumeration = enums.get(name.toLowerCase());
			if (enumeration == null) {
				enumeration = new Enumeration();
				enumeration.setId(enums, id);
				enums.put(name.toLowerCase(), enumeration);
			}
			
			// Each oneOf member is added to this enumeration and, through addHyponym, to every
			// ancestor.
			for (Iterator hyponymIter = enumClass.listOneOf(); hyponymIter.hasNext(); ) {
				Resource hyponym = (Resource) hyponymIter.next();
				addHyponym(enumeration, enums, enumClass, splitLocalName(hyponym));
			}
			enumClass.setVersionInfo("processed");
		} catch (TaxonomyException e) {
			// The cause is rewrapped with an "Invalid enumeration" prefix on its message.
			throw new TaxonomyException("Invalid enumeration: " + e.getMessage(), e);
		}
	}

	/**
	 * Add hyponym to the enumeration and all its ancestors.
	 * 
	 * @param enumeration
	 *            enumeration
	 * @param enums
	 *            known enumerations
	 * @param enumClass
	 *            enum class
	 * @param hyponym
	 *            hyponym.
	 * @throws TaxonomyException
	 *             Exception
	 */
	private static void addHyponym(Enumeration enumeration, HashMap<String, Enumeration> enums,
			OntClass enumClass, String hyponym) throws TaxonomyException {
		enumeration.addHyponymIgnoreParent(enums, hyponym);
		
		String name = enumeration.getName();
		String id = enumeration.getId();
		
		// Climbs the superclass chain one step at a time. Each ancestor receives the hyponym
		// together with the child enumeration's name. An ancestor that is missing from enums stops
		// the walk with an exception.
		while (enumClass.hasSuperClass()) {
			enumClass = enumClass.getSuperClass();
			String parentId = splitLocalName(enumClass);

			Enumeration parent = enums.get(parentId.toLowerCase());
			if (parent == null) {
				throw new TaxonomyException("Invalid hyponym defintion[" + id + "]");
			}

			parent.addHyponym(enums, name, hyponym);
		}
	}
	
	@Override
	public void deserialize(InputStream inStream) throws TaxonomyException {
		// Stores read before this point depend on the document manager entries that setAltEntry
		// supplies, since that is how TX imports resolve.
		OntModel conModel = readTaxOntModel(inStream);
		// Deserialize canonical taxonomy information
		
		deserializeTaxonomyInfo(conModel);
		
		// Initialize categories
		ExtendedIterator canCategIter = conModel.listIndividuals(TX.tx_canonicalCategory);
		while (canCategIter.hasNext()) {
			OntResource ontRes = (OntResource) canCategIter.next();
			// First pass: the marker lets the later loop tell untouched categories from those
			// already built while recursing into a parent.
			ontRes.setVersionInfo("original");
		}
		canCategIter = conModel.listIndividuals(TX.tx_canonicalCategory);
		// A TreeMap sorts the categories by local name, so they are processed in the same order on
		// every run.
		TreeMap<String, OntResource> allCategories = new TreeMap<String, OntResource>();
		while (canCategIter.hasNext()) {
			OntResource ontRes = (OntResource) canCategIter.next();
			allCategories.put(splitLocalName(ontRes.getURI()), ontRes);
		}
		
		for (Map.Entry<String, OntResource> cat : allCategories.entrySet()) {
			OntResource ontRes = cat.getValue();
			// A category already built as someone's parent now carries "processed" and is skipped
			// here.
			if (ontRes.getVersionInfo().equalsIgnoreCase("original")) {
				initCanoCategory(conModel, ontRes);
			}
		}
		
		// Initialize attributes & variations
		ExtendedIterator canAttribIter = conModel.listIndividuals(TX.tx_canonicalAttribute);
		List<OntResource> variationClsList = new ArrayList<OntResource>();
		while (canAttribIter.hasNext()) {
			OntResource ontRes = (OntResource) canAttribIter.next();
			// Individuals without sameAs are canonical attributes. Those with sameAs are
			// variations, which are held back until every attribute is in the map.
			if (ontRes.hasProperty(OWL.sameAs) == false) {
				initCanoAttribute(ontRes);
			} else {
				variationClsList.add(ontRes);
			}
		}
		if (variationClsList.size() > 0) {
			for (Iterator iter = variationClsList.iterator(); iter.hasNext();) {
				initVariation((OntResource) iter.next());
			}
		}
		
		//for enumerations
		ExtendedIterator enumClassIter = conModel.listEnumeratedClasses();
		while (enumClassIter.hasNext()) {
			EnumeratedClass enumClass = (EnumeratedClass) enumClassIter.next();
			// The same marker scheme as for categories, because initEnumeration recurses into
			// parents and marks them "processed".
			enumClass.setVersionInfo("original");
		}
		enumClassIter = conModel.listEnumeratedClasses();
		while (enumClassIter.hasNext()) {
			EnumeratedClass enumClass = (EnumeratedClass) enumClassIter.next();
			if (enumClass.getVersionInfo().equalsIgnoreCase("original")) {
				initEnumeration(conModel, enumClass);
			}
		}
		logger.info("end deserializing owl canonical taxonomy");
		
	}
	
	/**
	 * A manual driver. It deserializes a local canonical taxonomy file and prints any errors. It
	 * then reads a second model on its own and prints each enumerated class with its members,
	 * followed by one class's superclass URI.
	 */
	public static void main(String[] args) {
		CanonicalTaxonomy ct = new CanonicalTaxonomy();
		OwlCanTaxDeserializer deserializer = new OwlCanTaxDeserializer(ct, null);
		
		IFileDownloader downloader = null;
		try {
			downloader = FileFactory.getDownloaderInstance(FileFactory.PersistenceType.LOCAL);
		} catch (PersistenceException e) {
			e.printStackTrace();
			downloader = null;
		}
		if (downloader == null) {
			// Without a downloader, nothing in the rest of the driver runs.
			return;
		}
		InputStream inStream = null;
		try {
			inStream = 
				downloader.downloadAsStream("c:\\data\\taxonomy\\Canonical\\CanonicalTaxonomy.xml");
			deserializer.deserialize(inStream);
		} catch (TaxonomyException e) {
			e.printStackTrace();
		} catch (PersistenceException e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
					inStream = null;
				} catch (IOException ignore) {
				}
			}
		}

		// This model is separate from the deserializer. It only feeds the listing printed below,
		// and it maps the TX schema URN by hand in place of setAltEntry.
		OntModel conModel = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM, null);
		OntDocumentManager dm = conModel.getDocumentManager();
		String dir = "file:/work_sor/Main/deployment/tests/data/owl/";
		dm.addAltEntry("urn:schemas-autodesk-com:tx", dir + "TX.xml"); 
		conModel.read(dir + "CanonicalTaxonomy.xml");
		ExtendedIterator enumClassIter = conModel.listEnumeratedClasses();
		while (enumClassIter.hasNext()) {
			EnumeratedClass enumClass = (EnumeratedClass) enumClassIter.next();
			System.out.println();
			System.out.println(
					enumClass.getURI().substring("urn:schemas-autodesk-com:ctx#".length()));
			for (Iterator hyponymIter = enumClass.listOneOf(); hyponymIter.hasNext(); ) {
				Resource hyponym = (Resource) hyponymIter.next();
				System.out.println(
						hyponym.getURI().substring("urn:schemas-autodesk-com:ctx#".length()));
			}
		}
		
		System.out.println();
		System.out.println(
				conModel.getEnumeratedClass("urn:schemas-autodesk-com:ctx#E_Material.Wood.Maple").getSuperClass().getURI());
	}
}
