/*
 * Builds a mapped taxonomy from an OWL stream into the Taxonomy passed to the constructor, which
 * is cast to MappedTaxonomy while categories are built. deserialize loads the model through the
 * inherited readTaxOntModel, reads the taxonomy header, then passes every mapping-category
 * individual to initMappedCategory. initMappedCategory builds any missing parent first, registers
 * the category in the taxonomy and in the CategoryIndex singleton, and records its canonical
 * category. It then resolves each mapping attribute through initMappedAttribute,
 * setCategoryAttributeMapping and addCanoAttribForMappedCat. The conModel field is set by
 * deserialize and read by the private helpers, and the canonical taxonomy must already be held in
 * TaxonomyCache.
 */
package com.evrinex.seek.common.taxonomy.owl.deserializer;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.taxonomy.CanonicalAttribute;
import com.evrinex.seek.common.taxonomy.CanonicalCategory;
import com.evrinex.seek.common.taxonomy.CanonicalTaxonomy;
import com.evrinex.seek.common.taxonomy.CategoryIndex;
import com.evrinex.seek.common.taxonomy.MappedCategory;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.Taxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.taxonomy.TaxonomyException;
import com.evrinex.seek.common.taxonomy.TaxonomySerializer;
import com.evrinex.seek.common.taxonomy.owl.exporter.MappedTaxName2KeyMapper;
import com.evrinex.seek.common.taxonomy.owl.exporter.OwlMappedTaxSeralizer;
import com.evrinex.seek.common.taxonomy.owl.exporter.TX;
import com.hp.hpl.jena.ontology.OntDocumentManager;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.OntResource;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class OwlMappedTaxDeserializer extends OwlTaxonomyDeserializer {
    static Logger logger = Logger.getLogger(TaxonomySerializer.class);
    
    /**
     * Set only by deserialize; initMappedCategory and initMappedAttribute look resources up here,
     * so they depend on deserialize having run first.
     */
    private OntModel conModel;
    private String baseNS = null;
    
    public OwlMappedTaxDeserializer(Taxonomy taxonomy) {
        this.taxonomy = taxonomy;
        // Computed from the id the taxonomy has at construction time; readTaxonomy later replaces
        // the id from the file and this value is not recomputed.
        baseNS = OwlMappedTaxSeralizer.getNS(MappedTaxName2KeyMapper.Name2Key.get(taxonomy.getId()));
    }
    
    
    @Override
    protected void readTaxonomy(OntResource canTaxCls) {
        // The id is the URI fragment after the last '#', e.g. "urn:x#Shoes" gives "Shoes".
        taxonomy.setId(splitLocalName(canTaxCls));
        taxonomy.setDescription(canTaxCls.getLabel("en"));
        String isPublic = canTaxCls.getProperty(TX.publicTaxonomy).getString();
        // Only the exact string "false" clears the flag; any other value leaves the taxonomy's
        // current public setting untouched.
        if ("false".equals(isPublic))
            taxonomy.setPublic(false);
    }

    @Override
    public void setAltEntry(OntDocumentManager docManager) {
        String txDir = PropertiesManager.getProperties().getProperty(
                "tx.file.dir");
        String txFile = PropertiesManager.getProperties().getProperty(
                "tx.file.name", "TX.xml");
        String ctxDir = PropertiesManager.getProperties().getProperty(
                "ctx.file.dir");
        String ctxFile = PropertiesManager.getProperties().getProperty(
                "ctx.file.name", "CanonicalTaxonomy.xml");
        // Redirects the schema URNs imported by the OWL file to local files named
        // file:<dir>/<name>, so Jena resolves them from disk; file names default when unset,
        // directories do not.
        docManager.addAltEntry("urn:schemas-autodesk-com:tx", "file:" + txDir + "/" + txFile);
        docManager.addAltEntry("urn:schemas-autodesk-com:ctx", "file:" + ctxDir + "/" + ctxFile);
    }

    /**
     * Recursive. A parent that is not yet in the taxonomy is looked up in conModel and built
     * first, so a child can link to it. The child is linked to any parent that is found.
     */
    private void initMappedCategory(OntResource ontRes) throws TaxonomyException {
        String mappedCategoryId = splitLocalName(ontRes);
        // Makes the recursion idempotent: a category already built as someone's parent is skipped
        // when the outer loop reaches it later, so none is added twice.
        if (taxonomy.getCategoryById(mappedCategoryId) != null)
            return;
        TaxonomyCategory mappedCategory = new MappedCategory();
        String categoryId;
        if (ontRes.hasProperty(RDFS.subClassOf)) {
            // Only one subClassOf statement is read, so a class with several superclasses gets a
            // single parent.
            categoryId = splitLocalName(ontRes.getProperty(RDFS.subClassOf).getResource());
            TaxonomyCategory parent = taxonomy.getCategoryById(categoryId);
            if (parent == null) {
                String key = MappedTaxName2KeyMapper.Name2Key.containsKey(taxonomy.getId()) ? MappedTaxName2KeyMapper.Name2Key.get(taxonomy.getId()) : taxonomy.getId();
                // Tries the namespaced URI first, e.g. getNS(key) + "Boots", and falls back to the
                // bare local name as the URI.
                OntResource categParentCls = conModel.getOntResource(OwlMappedTaxSeralizer.getNS(key) + categoryId) != null ? conModel.getOntResource(OwlMappedTaxSeralizer.getNS(key) + categoryId) : conModel.getOntResource(categoryId);
                // If the parent is absent from the model, parent stays null and the category is
                // built as a root without error.
                if (categParentCls != null) {
                    initMappedCategory(categParentCls);
                    parent = taxonomy.getCategoryById(categoryId);
                    // The recursive call should have registered the parent under this id; if it
                    // did not, building stops with an exception.
                    if (parent == null)
                        throw new TaxonomyException("Error - Can not initialize category: " + categoryId);
                }
            }
            if (parent != null) {
                mappedCategory.setParent(parent);
                parent.addChild(mappedCategory);
            }
        }
        // The scheme is the taxonomy id as set by readTaxonomy.
        mappedCategory.setScheme(taxonomy.getId());
        mappedCategory.setId(mappedCategoryId);
        mappedCategory.setLabel(ontRes.getLabel("en"));
        Statement s = ontRes.getProperty(TX.categoryTerm);
        if (s != null)
            mappedCategory.setTerm(s.getString());
        // Must precede the attribute mapping below, because setCategoryAttributeMapping fetches
        // this category back from the taxonomy by id.
        taxonomy.addCategory(mappedCategory);
        try {
            CategoryIndex.getInstance().add(mappedCategory);
        } catch (TaxonomyException e) {
            throw new TaxonomyException("Error - initializing category index", e);
        }
       

        // Requires the taxonomy to be a MappedTaxonomy; any other type fails here with a
        // ClassCastException.
        MappedTaxonomy mappedTaxonomy = (MappedTaxonomy) taxonomy;
        s = ontRes.getProperty(TX.tx_p_canonicalCategory);
        // Mapping attributes are processed only when the category names a canonical category,
        // since each lookup needs that category id.
        if (s != null) {
            String canonicalCategoryId = splitLocalName(s.getResource());
            mappedTaxonomy.setCanonicalCategoryMapping(mappedCategoryId, canonicalCategoryId);
            if (ontRes.hasProperty(TX.tx_p_mappingAttribute)) {
                StmtIterator mappingAttribIter = ontRes.listProperties(TX.tx_p_mappingAttribute);
                while (mappingAttribIter.hasNext()) {
                    Statement stmt = mappingAttribIter.next();
                    // The object's string form is the attribute resource's URI, used to find that
                    // resource again in conModel.
                    String mappingAttributeUri = stmt.getObject().toString();
                    initMappedAttribute(mappingAttributeUri, mappedCategoryId, canonicalCategoryId);
                }
            }
        }
  
    } 
    
    private void initMappedAttribute(String mappingAttributeUri, String mappedCategoryId, String canonicalCategoryId) throws TaxonomyException {
        Resource mappingAttribRes = conModel.getResource(mappingAttributeUri);
        // The canonical attribute id is the local name of the tx_canonicalAttribute target; the
        // label becomes the mapped attribute's definition.
        String canonicalAttribId = splitLocalName(mappingAttribRes.getProperty(TX.tx_canonicalAttribute).getResource());
        String definition = mappingAttribRes.getProperty(RDFS.label).getString();
        try {
            setCategoryAttributeMapping(mappedCategoryId, canonicalAttribId, definition, canonicalCategoryId);
        } catch (TaxonomyException e) {
            throw new TaxonomyException("Error init mapped attribute ", e);
        }
    }
    
    private void addCanoAttribForMappedCat(MappedCategory mappedCategory, String canonicalAttribId, String canonicalCategoryId) throws TaxonomyException {
        CanonicalTaxonomy canonicalTaxonomy =  TaxonomyCache.getInstance().getCanonicalTaxonomy();
        // The canonical category is looked up by its lowercased id in the cached canonical
        // taxonomy; a miss throws.
        CanonicalCategory category = (CanonicalCategory) canonicalTaxonomy.getCategoryById(canonicalCategoryId.toLowerCase());
        if(category == null)
            throw new TaxonomyException( "Unable to find canonical category "+ canonicalCategoryId);

        // Builds the map key: whitespace removed, "/" turned into "or", underscores removed, then
        // lowercased on insert, e.g. "Heel Size/Width_A" gives "heelsizeorwidtha".
        String temp= canonicalAttribId.replaceAll("\\s", "").replace("/", "or");
        temp = temp.replace("_", ""); 
        // Name is the text after the first '@', e.g. "shoe@Heel Height" gives "Heel Height"; with
        // no '@' indexOf returns -1 and the whole id is kept.
        String name= canonicalAttribId.substring(canonicalAttribId.indexOf("@")+1);
        
        CanonicalAttribute attribute = category.getAttributeByName(name.toLowerCase());
        if (attribute != null){
            // Stores the canonical attribute on the mapped category under the normalized key so it
            // can be fetched later by id.
            mappedCategory.getAttributeByIdMap().put(temp.toLowerCase(), attribute);
        }else{
            
            throw new TaxonomyException( "Unable to find the canonical attribute " + canonicalAttribId);
        }
    }    
    
    private void setCategoryAttributeMapping(String mappedCategoryId, String canonicalAttribId, String definition,String canonicalCategoryId)  throws TaxonomyException {
        // The category exists here because initMappedCategory added it to the taxonomy before
        // mapping its attributes.
        MappedCategory mappedCategory = (MappedCategory) taxonomy.getCategoryById(mappedCategoryId);
        addCanoAttribForMappedCat(mappedCategory, canonicalAttribId,canonicalCategoryId);
        // Reads the attribute back by the raw id just stored; a null result aborts the mapping
        // with an exception.
        CanonicalAttribute canonicalAttribute = mappedCategory.getAttributeById(canonicalAttribId);
        
        if (canonicalAttribute == null)
        {
            throw new TaxonomyException("fail to get the canonical attribute for id '" + canonicalAttribId + "'.");
        }
        // The name is taken after the last '@', while addCanoAttribForMappedCat uses the first, so
        // ids with several '@' give different names.
        mappedCategory.addNormalizedAttribute(MappedTaxonomy.newMappedAttribute(canonicalAttribId, canonicalAttribute, definition));
    }
    
    
    @Override
    public void deserialize(InputStream inStream) throws TaxonomyException {
        // Steps must run in this order: the model feeds the header read, and categories need the
        // taxonomy id that the header sets.
        conModel = readTaxOntModel(inStream);
        deserializeTaxonomyInfo(conModel);
        // Only individuals typed as mapping categories are visited; parents outside that set are
        // still pulled in through the recursion.
        ExtendedIterator mappedCategIter = conModel.listIndividuals(TX.tx_mappingCategory);
        while (mappedCategIter.hasNext()) {
            OntResource ontRes = (OntResource) mappedCategIter.next();
            initMappedCategory(ontRes);
        }       
        logger.info("end deserializing owl version mapped taxonomy");
    }
    
    /**
     * Standalone check that reads a fixed test file and prints each mapping category's canonical
     * category id.
     */
    public static void main(String [] args) {
        OntModel conModel = ModelFactory.createOntologyModel( OntModelSpec.OWL_MEM, null );
        OntDocumentManager dm = conModel.getDocumentManager();
        String dir = "file:/ContentSearch/Main/deployment/tests/data/owl/";
        dm.addAltEntry("urn:schemas-autodesk-com:tx", dir + "TX.xml");
        dm.addAltEntry("urn:schemas-autodesk-com:ctx", dir + "CanTax.xml");
        conModel.read(dir + "mf04.xml");
        ExtendedIterator mappedCategIter = conModel.listIndividuals(TX.tx_mappingCategory);
        while (mappedCategIter.hasNext()) {
            OntResource ontRes = (OntResource) mappedCategIter.next();
            // Strips the ctx namespace prefix by length, which relies on the object URI starting
            // with exactly that prefix.
            String canonicalCategoryId = ontRes.getProperty(TX.tx_p_canonicalCategory).getObject().toString().substring("urn:schemas-autodesk-com:ctx#".length());
            System.out.println(canonicalCategoryId);
        }
    }
}
