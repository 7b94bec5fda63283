/*
 * Converts one mapped taxonomy into its own Jena ontology model that refers to an already built
 * canonical model. serialize sets namespace prefixes, adds the ontology header and a taxonomy
 * resource marked public or not from a configured list, then walks the mapped category tree depth
 * first. Each mapped category becomes a resource in the taxonomy's own namespace, derived from its
 * short key. It is linked to its canonical category in the canonical model and to one
 * mapping-attribute resource per attribute it defines. Missing canonical links are logged as
 * warnings and serialization continues.
 */
package com.evrinex.seek.common.taxonomy.owl.exporter;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.taxonomy.CanonicalAttribute;
import com.evrinex.seek.common.taxonomy.CanonicalCategory;
import com.evrinex.seek.common.taxonomy.CanonicalTaxonomy;
import com.evrinex.seek.common.taxonomy.MappedCategory;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.taxonomy.TaxonomyException;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.Ontology;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Serializes mapped taxonomies into Jena model
 *
 */

public class OwlMappedTaxSeralizer
{
	static Logger LOGGER=Logger.getLogger(OwlMappedTaxSeralizer.class);
	
	/**
	 * Read once when the class loads; it is a single string of names, each in single quotes, and
	 * the default applies when the property is absent.
	 */
	private static String PUBLIC_TAXONOMY = PropertiesManager.getProperties().getProperty("taxonomy.public.list", "'Omniclass','MasterFormat','Uniformat II'");

	/**
	 * Serializes a mapped taxonomy into Jena model
	 * @param mt: mapped taxonomy
	 * @param canModel: canonical taxonomy model
	 * @param taxonomyInfo: mapped taxonomy info
	 * @return Jena model
	 */
	public OntModel serialize(MappedTaxonomy mt, OntModel canModel, TaxonomyUnitInfo taxonomyInfo)
	{
		// The short key sets both the prefix and the namespace every category and attribute of
		// this taxonomy is created in; the canonical model is only read.
		OntModel mappedModel = createBasicMappedModel(taxonomyInfo.shortKey);
		initMappedModel(mappedModel, mt, taxonomyInfo);
		String ns=getNS(taxonomyInfo.shortKey);
		
		// As in the canonical serializer, the root category gets no resource and its children
		// start with a null parent.
		ArrayList<TaxonomyCategory> children = mt.getRootCategory().getChildren();
		for(TaxonomyCategory cat:children)
			serializeCategory(mappedModel, cat, null, canModel, ns);
		
		return mappedModel;
	}
	
	private OntModel createBasicMappedModel(String nsKey)
	{
		OntModel taxModel = null;
		
		// Uses the default ontology spec rather than the OWL_MEM spec of the canonical serializer.
		taxModel = ModelFactory.createOntologyModel();

		taxModel.setNsPrefix("ctx", "urn:schemas-autodesk-com:ctx#");
		taxModel.setNsPrefix("tx", "urn:schemas-autodesk-com:tx#");
		// The ctx and tx prefixes are always set; the taxonomy's own prefix is set only when a key
		// is given.
		if (nsKey != null)
			taxModel.setNsPrefix(nsKey, getNS(nsKey));
		return taxModel;
	}
	
	public static String getNS(String key)
	{
		// getNS is getBaseUri plus "#": getNS("test") ends in ":test#" while getBaseUri("test")
		// ends in ":test". The first prefixes resource ids and the second is the base URI the demo
		// passes to the writer.
		return "urn:schemas-autodesk-com:" + key +"#";
	}
	
	public static String getBaseUri(String key)
	{
		return "urn:schemas-autodesk-com:" + key;
	}
	
	private void initMappedModel(OntModel taxModel, MappedTaxonomy mappedTax, TaxonomyUnitInfo taxonomyInfo)
	{
		// The ontology URI joins the namespace with the taxonomy name, so key "test" and name
		// "TestTaxonomy" give ...:test#TestTaxonomyOntology; it imports both the tx vocabulary and
		// the canonical ctx ontology.
		Ontology ont = taxModel.createOntology(getNS(taxonomyInfo.shortKey) + taxonomyInfo.name+"Ontology");
		ont.setLabel(taxonomyInfo.description, "en");
		ont.setVersionInfo(TX.getVersionInfo());
		ont.addImport(taxModel.createResource("urn:schemas-autodesk-com:tx"));
		ont.addImport(taxModel.createResource("urn:schemas-autodesk-com:ctx"));
		
		Resource tax = taxModel.createResource(getNS(taxonomyInfo.shortKey) + mappedTax.getId(), TX.tx_taxonomy);
		// Wrapping the description in quotes before searching the list means only a whole listed
		// name matches. "Omniclass" matches "'Omniclass'" but "Omni" does not, and any unlisted
		// taxonomy is written as not public.
		tax.addProperty(RDFS.label, taxModel.createLiteral(taxonomyInfo.description, "en"));
		
		//add it to property file if it is public, otherwise it is by default false
		if(PUBLIC_TAXONOMY.contains("'"+taxonomyInfo.description+"'"))
			tax.addProperty(TX.publicTaxonomy, "true");
		else
			tax.addProperty(TX.publicTaxonomy, "false");
	}
	
	
	/**
	 * Adds a mapped category with its attributes and, recursively, its children
	 */
	private void serializeCategory(OntModel model, TaxonomyCategory taxCat, Resource parent, OntModel canCatModel, String ns)
	{
		// Every node in a mapped taxonomy tree must be a MappedCategory, or the cast throws and
		// serialization stops.
		MappedCategory mc = (MappedCategory) taxCat;

		Resource canCatRes = null;
		// Without a canonical category, a warning is logged here and again in addMappedCategory,
		// and the category is written without a canonical link.
		if (mc.getCanonicalCategory() == null)
		{
			LOGGER.warn("No canonical category for mapped category '" + taxCat.getId() + "'.");
		}
		else
			canCatRes = canCatModel.getResource("urn:schemas-autodesk-com:ctx#"+ ((MappedCategory) taxCat).getCanonicalCategory().getId());

		
		//attributes defined on the mapped category
		HashMap<String, NormalizedAttribute> attrs=mc.getDefinedAttributes();
		
		// The resource is created before recursing so each child can use it as its subClassOf
		// parent.
		Resource curRes=addMappedCategory(model, taxCat, parent, canCatRes, attrs, ns);

		ArrayList<TaxonomyCategory> children = taxCat.getChildren();
		// Unlike the canonical serializer there is no null check, so getChildren has to return a
		// list, possibly empty.
		if (children.size() > 0)
		{
			for(TaxonomyCategory cat:children)
				serializeCategory(model, cat, curRes, canCatModel, ns);
		}
	}
	
	/**
	 * Adds a mapped attribute to the given category
	 * @param taxModel
	 * @param catRes
	 * @param mappedId
	 * @param canAttrId
	 * @param label
	 * @param ns
	 */
	private void addMappedAttribute(OntModel taxModel, Resource catRes, String mappedId, String canAttrId, String label, String ns)
	{
		// The URI joins namespace, mapped id and label with a dot. For example, id "WinLen" with
		// label "Length" gives test#WinLen.Length, and the same id with two labels gives two
		// resources.
		Resource mappedAttr = taxModel.createResource(ns +mappedId+"."+label, TX.tx_mappingAttribute);
		
		if (label != null)
			mappedAttr.addProperty(RDFS.label, taxModel.createLiteral(label, "en"));
		if(canAttrId!=null)
			mappedAttr.addProperty(TX.tx_canonicalAttribute, taxModel.createResource("urn:schemas-autodesk-com:ctx#"+canAttrId));
		else
			LOGGER.warn("No canonical attribute for mapped attribute '"+mappedId+"',label '"+label+"'.");

		// The category-to-attribute link is added as an explicit statement; the canonical
		// attribute reference is just a ctx URI and is not checked against the canonical model.
		Statement s = taxModel.createStatement(catRes, TX.tx_p_mappingAttribute, mappedAttr);
		taxModel.add(s);
	}
	
	/**
	 * Adds a mapped category
	 * @param taxModel
	 * @param taxCat
	 * @param parent
	 * @param mappedInto
	 * @param attrById
	 * @param ns
	 * @return Jena resource for the category
	 */
	private Resource addMappedCategory(OntModel taxModel, TaxonomyCategory taxCat, Resource parent, Resource mappedInto, HashMap<String, NormalizedAttribute> attrById, String ns)
	{
		// Each property is added only when its value exists; a missing canonical category is
		// logged with this resource's URI.
		Resource mappedCat = taxModel.createResource(ns+taxCat.getId(), TX.tx_mappingCategory);
		
		if (taxCat.getLabel() != null)
			mappedCat.addProperty(RDFS.label, taxModel.createLiteral(taxCat.getLabel(), "en"));
		if (taxCat.getTerm() != null)
			mappedCat.addProperty(TX.categoryTerm, taxCat.getTerm());
		if (mappedInto != null)
			mappedCat.addProperty(TX.tx_p_canonicalCategory, mappedInto);
		else
			LOGGER.warn("Canonical category is empty for '" + mappedCat.getURI() + "'.");
		
		if (parent != null)
			mappedCat.addProperty(RDFS.subClassOf, parent);
		
		if (attrById != null) 
		{
			// Each defined attribute's key is looked up on the category to find its canonical
			// attribute. The value supplies the mapped id and the label, and when no canonical
			// attribute is found the mapped attribute is still written, with a warning instead of
			// the link.
			for (Map.Entry<String, NormalizedAttribute> da : attrById.entrySet())
			{
				CanonicalAttribute ca = taxCat.getAttributeById(da.getKey()); // get the canonical attribute mapped id
				addMappedAttribute(taxModel, mappedCat, da.getValue().getId(), (ca == null ? null : ca.getId()), da.getValue().getStringValue(), ns);
			}
		}
		return mappedCat;
	}
	
	/**
	 * Demo: builds a canonical window category and a mapped category "win" pointing at it, then
	 * serializes the canonical model. It registers the canonical taxonomy in the shared cache,
	 * adds two attribute mappings, and finally serializes the mapped taxonomy under key "test" and
	 * prints it.
	 */
	public static void main(String[] args)
	{
		CanonicalCategory window = buildWindowCategory();
		
		MappedCategory mWin = new MappedCategory();
		mWin.setId("win");
		mWin.setCanonicalCategory(window);
		mWin.setLabel("window");
		
		CanonicalTaxonomy ct = new CanonicalTaxonomy();
		ct.addCategory(window);

		MappedTaxonomy mt = new MappedTaxonomy();
		mt.addCategory(mWin);
		
		OwlCanTaxSerializer canSerializer = new OwlCanTaxSerializer();		
		OntModel canModel=canSerializer.serialize(ct, null);
		
		try
		{
			// These calls can throw TaxonomyException; a failure is only printed, and
			// serialization still runs with the mappings made so far.
			TaxonomyCache.getInstance().setCanonicalTaxonomy(ct);
			
			mt.setCategoryAttributeMapping("win", "Window@Length", "WinLen");
			mt.setCategoryAttributeMapping("win", "Window@Height", "WinHe");

			
		} catch (TaxonomyException e1)
		{
			e1.printStackTrace();
		}
		OwlMappedTaxSeralizer mappedSerializer = new OwlMappedTaxSeralizer();
		OntModel mappedModel = mappedSerializer.serialize(mt,canModel, new TaxonomyUnitInfo("test", "TestTaxonomy", "Test Taxonomy"));

			try
			{
				TX.output(mappedModel, new OutputStreamWriter(System.out), "RDF/XML-ABBREV", getBaseUri("test"));
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		
	}
	
	/**
	 * Builds a "Window" category with a "Window.Casement" child and two attributes whose ids match
	 * the ones the demo maps.
	 */
	private static CanonicalCategory buildWindowCategory()
	{
		CanonicalCategory window = new CanonicalCategory();
		window.setId("Window");
		
		CanonicalCategory caseWindow = new CanonicalCategory();
		caseWindow.setId("Window.Casement");
		window.addChild(caseWindow);
		
		CanonicalAttribute ca = new CanonicalAttribute();
		ca.setId("Window@Length");
		window.addAttribute(ca);
		
		ca = new CanonicalAttribute();
		ca.setId("Window@Height");
		window.addAttribute(ca);
		
		return window;
	}
}
