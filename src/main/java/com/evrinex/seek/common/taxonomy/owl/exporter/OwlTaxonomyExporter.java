/*
 * Exports a taxonomy stored in an MDB file as OWL files in RDF/XML. main reads the paths from
 * properties, empties or creates the two output directories, and then calls export. export
 * validates the MDB and then reads it with TaxonomyAccessReader. It formats categories and ids for
 * the canonical and mapped taxonomies together and caches the canonical one. It then writes the TX
 * vocabulary, the canonical model, and one file per mapped taxonomy built against the canonical
 * model, all through writeOntModel.
 */
package com.evrinex.seek.common.taxonomy.owl.exporter;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.seek.common.taxonomy.Enumeration;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.hp.hpl.jena.ontology.OntModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

public class OwlTaxonomyExporter {
    
    static Logger LOGGER = Logger.getLogger(OwlTaxonomyExporter.class);
    
    private static String TX_FILE_NAME = PropertiesManager.getProperties()
            .getProperty("tx.file.name", "TX.xml");
    
    private static String CTX_FILE_NAME = PropertiesManager.getProperties()
            .getProperty("ctx.file.name", "CanonicalTaxonomy.xml");
    
    /**
     * Maps a mapped taxonomy's name to the key used for its base URI and unit info; a name missing
     * from this map is used as its own key.
     */
    private static Map<String,String> Name2Key = MappedTaxName2KeyMapper.Name2Key;
    
    String mdbFile, canOwlDir, mappedOwlDir; 
    
    /**
     * The paths are stored as given; export builds each file path by joining a directory, "/" and
     * a file name.
     */
    OwlTaxonomyExporter(String mdbfile, String canOwlDir, String mappedOwlDir) {
        this.mdbFile = mdbfile;
        this.canOwlDir = canOwlDir;
        this.mappedOwlDir = mappedOwlDir;
    }
    
    /**
     * Runs the whole pipeline inside one try. Any exception, including an IOException from
     * writing, is logged and swallowed, so the caller sees no failure and files already written
     * stay on disk.
     */
    public void export() throws IOException {
        try {
            StopWatch sw = new StopWatch();
            sw.start();      
            
            //First thing to do is to validate the taxonomy in the mdb file
            TaxonomyAccessValidator validator = new TaxonomyAccessValidator(mdbFile);
            validator.validate();
            validator.close();
            
            LOGGER.info("validate taxonomy from mdb file over, time used '" + (double)sw.stop()/1000 + "'s");
            
            sw = new StopWatch();
            sw.start();
            
            //Read taxonomy from MDB
            TaxonomyAccessReader db = new TaxonomyAccessReader(this.mdbFile);
            db.read();
            db.close();
            
            LOGGER.info("read taxonomy from mdb file over, time used '" + (double)sw.stop()/1000 + "'s");
            sw.start();
            
            //Generate the category and id for the taxonomy
            MappedTaxonomy[] mts = toMappedTaxonomy(db);
            TaxonomyFormatter.formatAll(db.taxonomy, mts, toEnums(db));
            
            LOGGER.info("generate the category and id for taxonomy over, time used '" + (double)sw.stop()/1000 + "'s");
            
            // The formatted canonical taxonomy is cached before any file is written.
            TaxonomyCache.getInstance().setCanonicalTaxonomy(db.taxonomy);
            
            String txFilePath = this.canOwlDir + "/" + TX_FILE_NAME;
            // The shared vocabulary from TX goes into the canonical directory, so with the default
            // properties it is written to "owl/TX.xml".
            writeOntModel(TX.m_baseModel, txFilePath, TX.URN_TX);
            String msg = "======write taxonomy pre-defined class owl file in ' " + txFilePath + "'====";
            
            sw.start();
            //Write Canonical Taxonomy out
            String ctxFile = this.canOwlDir + "/" + CTX_FILE_NAME;
            msg = "=====Start to generate the owl model for Canonical Taxonomy in file '" + ctxFile + "'======";
            LOGGER.info(msg);
            System.out.println(msg);
            
            OwlCanTaxSerializer canTax = new OwlCanTaxSerializer();
            // This canonical model is kept because each mapped taxonomy in the loop below is
            // serialized against it.
            OntModel model = canTax.serialize(db.taxonomy, toEnums(db));
            
            writeOntModel(model, ctxFile, TX.URN_CTX);
            
            msg = "write canonical taxonomy xml over, time used '" + (double)sw.stop()/1000 + "'s"; 
            LOGGER.info(msg);
            
            System.out.println(msg);
            
            OwlMappedTaxSeralizer mapTaxSer = new OwlMappedTaxSeralizer();
            
            for (Entry<String, MappedTaxonomy> mapped : db.taxonomies.entrySet()) {
                
                sw.start();
                
                String mappedFile = this.mappedOwlDir + "/" + mapped.getKey() + ".xml";
                msg = "====Start to generate the owl model for " + mapped.getKey() + " in file '" + mappedFile + "'=====";
                LOGGER.info(msg);    
                System.out.println(msg);
                
                // The map key still names the file, while the looked-up key chooses the base URI
                // and the unit info. For example, a name that is absent from Name2Key serves as
                // both.
                String key = Name2Key.containsKey(mapped.getKey()) ? Name2Key.get(mapped.getKey()) :  mapped.getKey();
                OntModel mapModel = mapTaxSer.serialize(mapped.getValue(), model, 
                        new TaxonomyUnitInfo(key, mapped.getValue().getId(), mapped.getValue().getDescription()));
                writeOntModel(mapModel, mappedFile, OwlMappedTaxSeralizer.getBaseUri(key));
                msg = "write '" + mapped.getKey() + "' taxonomy xml over, time used '" + (double)sw.stop()/1000 + "'s";
                LOGGER.info(msg);
                System.out.println(msg);
            }
            System.out.println("All Over!");
        }
        catch (Exception e) {
            LOGGER.error("fail to export owl taxonomy xml files.", e);
        }
    }
    
    /**
     * Writes with the platform default encoding, because no charset is given, in RDF/XML-ABBREV
     * syntax with an empty base URI handed to the writer. The stream is closed in finally even if
     * writing throws, since TX.output only flushes.
     */
    private static void writeOntModel(OntModel model, String filePath, String baseUri) throws IOException {
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(filePath));
        try {
            TX.output(model, out,"RDF/XML-ABBREV", "");
        }
        finally {
            out.close();
        }
    }
    
    private static MappedTaxonomy[] toMappedTaxonomy(TaxonomyAccessReader db) {
        MappedTaxonomy[] mts = new MappedTaxonomy[db.taxonomies.size()]; 
        int i = 0;
        for (Entry<String, MappedTaxonomy> e : db.taxonomies.entrySet()) {
            mts[i] = e.getValue();
            i++;
        }
        return mts;
    }
    
    /**
     * This is called twice in export, and each call builds a new array of the reader's
     * enumerations.
     */
    public static Enumeration[] toEnums(TaxonomyAccessReader db) {
        HashMap<String, Enumeration> es = db.enums;
        Enumeration[] arrEnum = new Enumeration[es.size()];
        int i = 0;
        for(Entry<String,Enumeration> e : es.entrySet()) {
            arrEnum[i] = e.getValue();
            i++;
        }
        return arrEnum;
    }
    
    /**
     * Both directories default to "owl", so with the default properties the canonical and mapped
     * files share one directory, which is cleared twice before export.
     */
    public static void main(String[] args) throws IOException {
        
        Initializer.init();
        
        String mdbFile = PropertiesManager.getProperties()
                .getProperty("content.mdb.file", "CanCat.mdb");
        String canOwlDir = PropertiesManager.getProperties()
                .getProperty("exported.owl.canonical.dir", "owl");
        String mappedOwlDir = PropertiesManager.getProperties()
                .getProperty("exported.owl.mapped.dir", "owl");
        
        File canOwlFile = new File(canOwlDir);
        File[] subFiles;
        // Only the directory's direct children are deleted; a failed delete, such as on a
        // non-empty subdirectory, returns false and is ignored.
        if(canOwlFile.exists()) {
            subFiles = canOwlFile.listFiles();
            for(File f : subFiles)
                f.delete();
        }
        else
            canOwlFile.mkdir();
        File mappedOwlFile = new File(mappedOwlDir);
        if(mappedOwlFile.exists()) {
            subFiles = mappedOwlFile.listFiles();
            // Guards against listFiles returning null, which happens when the path is not a
            // directory.
            if(subFiles != null)
                for(File f : subFiles)
                    f.delete();
        }
        else
            mappedOwlFile.mkdir();
        new OwlTaxonomyExporter(mdbFile, canOwlDir, mappedOwlDir).export();
    }
    
}
