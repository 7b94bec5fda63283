/*
 * Defines the shared TX vocabulary as one static Jena ontology model holding classes and
 * properties for taxonomies and for canonical and mapping categories and attributes. All terms are
 * created when the class is first loaded. The field initializers run in textual order, and then
 * the static block labels the classes and calls initCanonicalDatatypeProperties, which fills the
 * non-final static fields. output writes any model in a chosen RDF syntax and flushes.
 */
package com.evrinex.seek.common.taxonomy.owl.exporter;

import com.evrinex.framework.util.PropertiesManager;
import com.hp.hpl.jena.ontology.DatatypeProperty;
import com.hp.hpl.jena.ontology.ObjectProperty;
import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.vocabulary.XSD;

import java.io.IOException;
import java.io.Writer;

public abstract class TX {
    /** <p>The ontology model that holds the vocabulary terms</p> */
    public static final OntModel m_baseModel = ModelFactory.createOntologyModel();
     
    /** <p>The namespace of the vocabulary as a string</p> */
    public static final String NS_CTX = "urn:schemas-autodesk-com:ctx#";
    /**
     * The NS_ values end with "#" and prefix term URIs, so NS_TX + "Taxonomy" gives
     * "urn:schemas-autodesk-com:tx#Taxonomy"; the URN_ values are the same strings without "#".
     */
    public static final String NS_TX =  "urn:schemas-autodesk-com:tx#";
    public static final String URN_CTX = "urn:schemas-autodesk-com:ctx";
    public static final String URN_TX = "urn:schemas-autodesk-com:tx";
    public static final String ONT_ID_CANCAN = "CanonicalTaxonomyOntology";
    
    /** <p>Taxonomy is each concrete Taxonomy, such as CanCat.</p> */
    public static final OntClass tx_taxonomy = m_baseModel.createClass(NS_TX + "Taxonomy");
    public static final OntClass tx_canonicalCategory = m_baseModel.createClass(NS_TX + "CanonicalCategory");
    public static final ObjectProperty tx_canonicalAttribute = m_baseModel.createObjectProperty(NS_TX + "CanonicalAttribute");
    /**
     * Shares its URI with the tx_canonicalCategory class but is created here as a plain property;
     * tx_p_mappingAttribute likewise shares its URI with tx_mappingAttribute.
     */
    public static final Property tx_p_canonicalCategory = m_baseModel.createProperty(NS_TX + "CanonicalCategory");
    public static final OntClass tx_mappingCategory = m_baseModel.createClass(NS_TX + "MappingCategory");
    public static final OntClass tx_mappingAttribute = m_baseModel.createClass(NS_TX + "MappingAttribute");
    public static final Property tx_p_mappingAttribute = m_baseModel.createProperty(NS_TX + "MappingAttribute");
    public static final Property tx_p_enumeration = m_baseModel.createProperty(NS_TX + "Enumeration");
    
    //Canonical Property
    public static DatatypeProperty publicTaxonomy;
    public static DatatypeProperty attrFilterOn;
    public static DatatypeProperty attrMeasurement;
    public static DatatypeProperty attrUnit;
    public static DatatypeProperty rangeNum;
    public static DatatypeProperty[] attrRangeMin;
    public static DatatypeProperty[] attrRangeMax;
    
    //Mapping Taxonomy Property
    public static DatatypeProperty categoryTerm;
    
    
    static {
        tx_taxonomy.addLabel("Base Taxonomy", "");
        tx_canonicalCategory.addLabel("Canonical Category", "");
        tx_canonicalAttribute.addLabel("Canonical Attribute", "");
        tx_mappingCategory.addLabel("Mapping Category", "");
        tx_mappingAttribute.addLabel("MappingAttribute", "");
        initCanonicalDatatypeProperties(m_baseModel);
    }
    
    /**
     * Gives each property one domain class and one XSD range. The min and max properties are
     * numbered from 1 in their URIs, so attrRangeMin[0] becomes "...tx#attrRangeMin1" and
     * attrRangeMax[9] becomes "...tx#attrRangeMax10".
     */
    private static void initCanonicalDatatypeProperties(OntModel taxModel) {
        publicTaxonomy = taxModel.createDatatypeProperty(NS_TX + "publicTaxonomy");
        publicTaxonomy.addDomain(tx_taxonomy);
        publicTaxonomy.addRange(XSD.xboolean);
        
        attrFilterOn = taxModel.createDatatypeProperty(NS_TX + "attrFilterOn");
        attrFilterOn.addDomain(tx_canonicalCategory);
        attrFilterOn.addRange(XSD.xboolean);
        
        attrMeasurement = taxModel.createDatatypeProperty(NS_TX + "attrMeasurement");
        attrMeasurement.addDomain(tx_canonicalCategory);
        attrMeasurement.addRange(XSD.xstring);
        
        attrUnit = taxModel.createDatatypeProperty(NS_TX + "attrUnit");
        attrUnit.addDomain(tx_canonicalCategory);
        attrUnit.addRange(XSD.xstring);
        
        rangeNum = taxModel.createDatatypeProperty(NS_TX + "rangeNum");
        rangeNum.addDomain(tx_canonicalCategory);
        rangeNum.addRange(XSD.integer);
        
        // Sets how many numbered min/max pairs exist; any index above 9 into the two arrays throws
        // ArrayIndexOutOfBoundsException.
        final int NUM = 10;
        
        attrRangeMin = new DatatypeProperty[NUM];
        attrRangeMax = new DatatypeProperty[NUM];
        for (int i = 0; i < NUM; i++) {
            attrRangeMin[i] = taxModel.createDatatypeProperty(NS_TX + "attrRangeMin" + (i + 1));
            attrRangeMin[i].addDomain(tx_canonicalCategory);
            attrRangeMin[i].addRange(XSD.xdouble);
            
            attrRangeMax[i] = taxModel.createDatatypeProperty(NS_TX + "attrRangeMax" + (i + 1));
            attrRangeMax[i].addDomain(tx_canonicalCategory);
            attrRangeMax[i].addRange(XSD.xdouble);
        }
        
        // This is the only datatype property here whose domain is tx_mappingCategory rather than a
        // taxonomy or canonical class.
        categoryTerm = taxModel.createDatatypeProperty(NS_TX + "categoryTerm");
        categoryTerm.addDomain(tx_mappingCategory);
        categoryTerm.addRange(XSD.xstring);
    }
    
    /**
     * Prints the vocabulary to standard output in the same syntax that the exporter uses for its
     * files.
     */
    public static void main(String[] args) {
        System.out.println("=============ABBREV OUTPUT for Canonical Model ===============");
        m_baseModel.write(System.out, "RDF/XML-ABBREV");
    }
    
    /**
     * Flushes but does not close the writer, which leaves closing to the caller; writeOntModel
     * closes it in a finally block.
     */
    public static void output(OntModel model, Writer out, String type, String baseUri) throws IOException {
        model.write(out, type, baseUri);
        out.flush();
    }
    
    static String getVersionInfo() {
        return PropertiesManager.getBuildVersion();
    }
}
