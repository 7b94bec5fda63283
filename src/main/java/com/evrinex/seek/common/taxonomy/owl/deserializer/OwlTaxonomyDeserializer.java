/*
 * Base for taxonomy readers that load OWL through Jena into the protected taxonomy field that
 * subclasses fill. readTaxOntModel creates an in-memory OWL model and calls the subclass's
 * setAltEntry before reading, so imported schema URIs resolve to configured locations.
 * deserializeTaxonomyInfo takes the first tx_taxonomy individual and hands it to readTaxonomy;
 * splitLocalName trims URIs to their fragment.
 */
package com.evrinex.seek.common.taxonomy.owl.deserializer;

import com.evrinex.seek.common.taxonomy.Taxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyException;
import com.evrinex.seek.common.taxonomy.owl.exporter.TX;
import com.hp.hpl.jena.ontology.OntDocumentManager;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.OntResource;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.io.InputStream;

import org.apache.log4j.Logger;

public abstract class OwlTaxonomyDeserializer {
    
    static Logger logger = Logger.getLogger(OwlTaxonomyDeserializer.class);
    
    protected Taxonomy  taxonomy;
    
    protected Taxonomy getTaxonomy() {
        return taxonomy;
    }
    
    protected OntModel readTaxOntModel(InputStream inStream) throws TaxonomyException {
        // OWL_MEM keeps the model in memory without an inference reasoner.
        OntModel conModel = ModelFactory.createOntologyModel( OntModelSpec.OWL_MEM, null );      
        OntDocumentManager dm = conModel.getDocumentManager();
        // Alt entries must be registered before read, because imports are resolved while the
        // stream is parsed.
        setAltEntry(dm);
        try {
            // A null base URI is passed; any parse or import failure is wrapped in a
            // TaxonomyException.
            conModel.read(inStream, null);
        } catch (Exception e) {
            throw new TaxonomyException("Can not read file", e);
        }
        return conModel;
    }
    
    public abstract void deserialize(InputStream inStream) throws TaxonomyException;
    protected abstract void setAltEntry(OntDocumentManager docManager);
    protected abstract void readTaxonomy(OntResource canTaxCls);
    
    protected static String splitLocalName(String val) {
        // Uses the last '#', so "a#b#c" gives "c"; a string with no '#' is returned unchanged.
        final int splitCharIndex = val.lastIndexOf('#');
        if (splitCharIndex != -1)
            return val.substring(splitCharIndex + 1);
        return val;
    }
    
    protected static String splitLocalName(Resource r) {
        return splitLocalName(r.getURI());          
    }
    
    protected void deserializeTaxonomyInfo(OntModel conModel)  throws TaxonomyException {
        ExtendedIterator taxIter = conModel.listIndividuals(TX.tx_taxonomy);
        OntResource canTaxCls = null;
        // The loop stops after its first element, so only one taxonomy individual is read even if
        // the model holds several.
        while (taxIter.hasNext()) {
           canTaxCls = (OntResource) taxIter.next();
           break;
        }
        // A model with no taxonomy individual is rejected rather than leaving the taxonomy header
        // unset.
        if (canTaxCls != null) 
            readTaxonomy(canTaxCls);
        else 
            throw new TaxonomyException("initTaxonomy failure, can not get taxonomy resource from OWL file");
    }

}
