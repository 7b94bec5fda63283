/*
 * Converts a canonical taxonomy into an in-memory Jena OWL ontology model. serialize creates the
 * model and adds the ontology header and taxonomy resource. It then adds an enumerated class for
 * each enumeration that has hyponyms, and finally walks the category tree depth first, adding each
 * category with its attributes. Every category, attribute, enumeration and hyponym is named by
 * appending its id to the one shared ctx namespace, so creating a resource twice with the same id
 * yields the same node. The mapped taxonomy serializer looks canonical categories up in the model
 * returned here.
 */
package com.evrinex.seek.common.taxonomy.owl.exporter;

import com.evrinex.seek.common.measurement.unit.Unit;
import com.evrinex.seek.common.taxonomy.AttributeRange;
import com.evrinex.seek.common.taxonomy.CanonicalAttribute;
import com.evrinex.seek.common.taxonomy.CanonicalCategory;
import com.evrinex.seek.common.taxonomy.CanonicalTaxonomy;
import com.evrinex.seek.common.taxonomy.Enumeration;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.hp.hpl.jena.ontology.EnumeratedClass;
import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.Ontology;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * 
 * Serializes a canonical taxonomy into OWL in Jena model
 *
 */

public class OwlCanTaxSerializer
{
	static Logger LOGGER=Logger.getLogger(OwlCanTaxSerializer.class);
	
	/**
	 * Serializes a taxonomy into Jena model
	 * @param canTax the canonical taxonomy
	 * @param enums the enumerations on canonical taxonomy
	 * @return Jena model
	 */
	public OntModel serialize(CanonicalTaxonomy canTax, Enumeration[] enums)
	{
		OntModel model = createBasicCanonicalModel();
		initCanonicalModel(model, canTax);
		// A null array skips enumerations entirely. Enumerations without hyponyms are skipped,
		// which matches the check in addCanonicalAttribute that only links an attribute to an
		// enumeration with hyponyms, so those links point only at classes added here.
		if(enums!=null)
		{
			for(Enumeration e: enums)
			{
				if(!e.getHyponyms().isEmpty())
					addEnum(model, e);
			}
		}
		
		// The root category itself gets no resource; each of its children is passed a null parent,
		// so it gets no subClassOf link.
		ArrayList<TaxonomyCategory> children = canTax.getRootCategory().getChildren();
		for(TaxonomyCategory cat:children)
			serializeCategory(model, cat, null);	
		return model;
	}
	
	/**
	 * Adds a category with its attributes and, recursively, its children
	 */
	private void serializeCategory(OntModel model, TaxonomyCategory taxCat, Resource parent)
	{
		// The category resource is created before its attributes and children, so it can serve as
		// their domain and as each child's parent, giving a preorder walk; null attribute or child
		// collections are simply skipped.
		Resource catRes = addCanonicalCategory(model, taxCat.getId(), taxCat.getLabel(), taxCat.getTerm(), parent);
		Collection<CanonicalAttribute> attrs = taxCat.getAttributes();
		if (attrs != null)
		{
			for(CanonicalAttribute ca:attrs)
				addCanonicalAttribute(model, catRes, ca, taxCat.getId());
		}

		ArrayList<TaxonomyCategory> children = taxCat.getChildren();
		if (children != null)
		{
			for(TaxonomyCategory cat:children)
				serializeCategory(model, cat, catRes);
		}
	}

	/**
	 * Create basic Jena model
	 * @return the Jena model
	 */
	private OntModel createBasicCanonicalModel()
	{
		OntModel taxModel = null;
		
		// OWL_MEM gives a plain in-memory OWL model without inference, so only the statements
		// added here appear in the output.
		taxModel = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM);

		taxModel.setNsPrefix("tx", "urn:schemas-autodesk-com:tx#");

		return taxModel;
	}
	
	/**
	 * Initiate Jena model
	 * @param taxModel
	 * @param canTax
	 */
	private void initCanonicalModel(OntModel taxModel, CanonicalTaxonomy canTax)
	{
		// The ontology is labelled with the taxonomy description and imports the tx vocabulary;
		// the taxonomy resource below is always marked not public, whereas the mapped serializer
		// checks a configured list.
		Ontology ont = taxModel.createOntology("urn:schemas-autodesk-com:ctx#CanonicalTaxonomyOntology");
		ont.setLabel(canTax.getDescription(), "en");
		ont.setVersionInfo(TX.getVersionInfo());
		ont.addImport(taxModel.createResource("urn:schemas-autodesk-com:tx"));

		Resource tax = taxModel.createResource("urn:schemas-autodesk-com:ctx#T_CanonicalTaxonomy", TX.tx_taxonomy);
		tax.addProperty(RDFS.label, taxModel.createLiteral("Canonical Taxonomy", "en"));
		tax.addProperty(TX.publicTaxonomy, "false");
	}
	
	/**
	 * Adds a canonical category to Jena model
	 * @param taxModel
	 * @param id
	 * @param label
	 * @param term
	 * @param parent
	 * @return Jena resource for the category
	 */
	private Resource addCanonicalCategory(OntModel taxModel,  String id, String label, String term, Resource parent)
	{
		// Labels are English literals and the term is a plain string; a null label, parent or term
		// just leaves that property out. Example: id "Window.Casement" with parent resource ctx#00
		// gives ctx#Window.Casement with subClassOf ctx#00.
		Resource r = taxModel.createResource("urn:schemas-autodesk-com:ctx#"+id, TX.tx_canonicalCategory);
		
		if (label != null)
			r.addProperty(RDFS.label, taxModel.createLiteral(label, "en"));
		if (parent != null)
			r.addProperty(RDFS.subClassOf, parent);
		if (term != null)
			r.addProperty(TX.categoryTerm, term);
		return r;
	}
	
	/**
	 * Adds a canonical attribute to Jena model
	 * @param taxModel
	 * @param domainRes
	 * @param ca
	 * @param categId
	 * @return Jena resource for the attribute, or null if the attribute has no category
	 */
	private Resource addCanonicalAttribute(OntModel taxModel, Resource domainRes, CanonicalAttribute ca, String categId)
	{
		// An attribute with no category, or whose category has no id, produces nothing and returns
		// null; the caller ignores the return value either way.
		if ((ca.getCategory() != null) && (ca.getCategory().getId() != null)) //only add to tree
		{
			Resource r = taxModel.createResource("urn:schemas-autodesk-com:ctx#"+ca.getId(), TX.tx_canonicalAttribute);
			
			String label = ca.getName();
			if (label != null)
				r.addProperty(RDFS.label, taxModel.createLiteral(label, "en"));

			// The domain is set only when the attribute's own category id matches the category
			// being written, ignoring case, so an attribute listed under another category is still
			// described but not tied to it. Writing the same attribute again adds identical
			// statements, which the model stores once.
			if ((domainRes != null) && (ca.getCategory().getId().equalsIgnoreCase(categId))) //belong to this category
				r.addProperty(RDFS.domain, domainRes);
			
			String measurement = ca.getMeasurement();
			if(measurement!=null)
				r.addProperty(TX.attrMeasurement, measurement);
			
			Unit unit = ca.getNormalizedUnit();
			if(unit!=null)
				r.addProperty(TX.attrUnit, unit.getId());		
			
			Enumeration enumeration = ca.getEnumeration();
			if(enumeration!=null)
			{
				// getResource only builds a reference to the enumeration's URI; the link is added
				// under the same hyponyms-not-empty condition serialize uses to create that class.
				Resource canCatRes = taxModel.getResource("urn:schemas-autodesk-com:ctx#"+enumeration.getId());
				if(!enumeration.getHyponyms().isEmpty())
					r.addProperty(TX.tx_p_enumeration, canCatRes);		
			}			
			
			// The filter flag is always written, as the text "true" or "false".
			boolean filteron = ca.isFilterOn();
			r.addProperty(TX.attrFilterOn, String.valueOf(filteron));

			HashMap<String, AttributeRange> ranges=ca.getRanges();
			int rangeNum=0;
			if (ranges != null)
			{
				// Ranges are re-keyed by their minimum so they are numbered in ascending order;
				// two ranges with the same minimum collapse to whichever the HashMap yields last.
				// Example: ranges 30-40, 10-20, 20-30 fill slots 0, 1, 2 with minimums "10.0",
				// "20.0", "30.0".
				TreeMap<Double, AttributeRange> sortedRanges=new TreeMap<Double, AttributeRange>();
				for(Map.Entry<String, AttributeRange> e:ranges.entrySet())
				{
					sortedRanges.put(e.getValue().getMin(), e.getValue());
				}
				int i=0;
				for(Map.Entry<Double,AttributeRange> e:sortedRanges.entrySet())
				{
					// Ranges beyond the number of available min/max properties are counted but not
					// written, so the count can exceed the written slots.
					if(i<TX.attrRangeMin.length)
					{
						r.addProperty(TX.attrRangeMin[i], ""+e.getValue().getMin());
						r.addProperty(TX.attrRangeMax[i], ""+e.getValue().getMax());
					}
					i++;
				}
				// An empty range map still writes a count of 0; a null map writes no count at all.
				rangeNum=i;
				r.addProperty(TX.rangeNum, Integer.toString(rangeNum));
			}
			
			HashMap<String, String> variationNameId=ca.getVariationNameId();
			if(variationNameId!=null)
			{
				for(Map.Entry<String,String> varEntry:variationNameId.entrySet())
				{
					// Each variation gets its own attribute resource, with a URI built from the
					// converted variation id and a label taken from the variation name, declared
					// owl:sameAs the attribute.
					Resource varRes = taxModel.createResource("urn:schemas-autodesk-com:ctx#"+TaxonomyAccessReader.Convert2Id(varEntry.getValue()), TX.tx_canonicalAttribute);
					
					String varLabel = varEntry.getKey();
					if (varLabel != null)
						varRes.addProperty(RDFS.label, taxModel.createLiteral(varLabel, "en"));
					
					varRes.addProperty(OWL.sameAs, r);
				}			
			}
			
			return r;
		}
		else
			return null;
	}
	
	/**
	 * Adds a enumeration to Jena model
	 * @param taxModel
	 * @param e
	 */
	private void addEnum(OntModel taxModel, Enumeration e)
	{
		String enumId=e.getId();
		String parentId=null;
		EnumeratedClass parent = null;
		EnumeratedClass enumClass = null;
		
		// The parent id is everything before the last dot, so "a.b.c" gives parent "a.b". An id
		// with no dot, or whose only dot is its first character, gets no parent.
		int parentIndex=enumId.lastIndexOf('.');
		if(parentIndex>0)
		{
			parentId=enumId.substring(0, parentIndex);
			// Looking up before creating keeps a parent shared by several enumerations as one
			// class; a parent created here starts with no members and gains them only if its own
			// enumeration is processed.
			parent = taxModel.getEnumeratedClass("urn:schemas-autodesk-com:ctx#"+parentId);
			if(parent==null)
				parent = taxModel.createEnumeratedClass("urn:schemas-autodesk-com:ctx#"+parentId, null);
		}
		
		enumClass = taxModel.getEnumeratedClass("urn:schemas-autodesk-com:ctx#"+enumId);
		if(enumClass==null)
			enumClass = taxModel.createEnumeratedClass("urn:schemas-autodesk-com:ctx#"+enumId, null);
		
		HashMap<String, String> hyponyms=e.getHyponyms();
		// Only the map's values are used: each becomes an owl:Thing individual in the ctx
		// namespace and a member of the enumeration's oneOf list.
		for(String hyponymStr:hyponyms.values())
		{
			Individual hyponym = taxModel.createIndividual("urn:schemas-autodesk-com:ctx#"+hyponymStr, OWL.Thing);
			enumClass.addOneOf(hyponym);
			
		}
		
		if(parent!=null)
			enumClass.addProperty(RDFS.subClassOf, parent);
		
	}
	
	/**
	 * Demo: builds a two-level window category with one attribute that carries three ranges, a
	 * unit and a variation. It serializes this without enumerations, prints RDF/XML to standard
	 * output and writes the same model to a local file.
	 */
	public static void main(String[] args)
	{
		CanonicalCategory window = new CanonicalCategory();
		window.setId("00");
		window.setLabel("Windows");
		CanonicalCategory caseWindow = new CanonicalCategory();
		caseWindow.setId("Window.Casement");
		caseWindow.setLabel("Casement Windows");
		window.addChild(caseWindow);
		
		CanonicalAttribute ca = new CanonicalAttribute();
		ca.setId("window@length");

		ca.addRange(new AttributeRange(10.0, 20.0));
		ca.addRange(new AttributeRange(20.0, 30.0));
		ca.addRange(new AttributeRange(30.0, 40.0));

		ca.setCategory(window);
		ca.setFilter(true);
		
		ca.setMeasurement("lengths");
		ca.setNormalizedUnit("in");
		
		ca.addVariationName("window@len");
		ca.genVariationId("A_");
		
		window.addAttribute(ca);
		
		CanonicalTaxonomy canTax = new CanonicalTaxonomy();
		canTax.addCategory(window);
		
		OwlCanTaxSerializer owlTax = new OwlCanTaxSerializer();		
		OntModel ontModel = owlTax.serialize(canTax, null);

		try
		{
			RDFWriter w = ontModel.getWriter("RDF/XML-ABBREV");
			// prettyTypes makes the abbreviated RDF/XML writer emit resources of these types as
			// typed elements rather than rdf:Description.
			w.setProperty("prettyTypes",
					new Resource[] {TX.tx_canonicalCategory, RDFS.subClassOf, TX.tx_canonicalAttribute});
			w.write(ontModel, System.out, "");
			
			FileOutputStream out = new FileOutputStream("c:\\temp\\test.xml", false);
			ontModel.write(out,"RDF/XML-ABBREV");			
			out.close();
			
		} catch (FileNotFoundException e)
		{
			// Failures are only printed; the demo does not rethrow them.
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
