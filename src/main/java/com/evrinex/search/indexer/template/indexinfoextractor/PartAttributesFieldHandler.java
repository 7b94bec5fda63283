/*
 * Turns an entry's part attributes into per-attribute Lucene fields and a keyword string. handle
 * sorts the attributes from AttributeFormatter into three maps keyed by attribute name. Numeric
 * attributes feed range bins; non-numeric ones feed plain values and also, through
 * addRelevantTerms, values widened with taxonomy hypernyms and hyponyms. It then adds one
 * "<name>_range_bin" and one "<name>_attrib_val" field per name to the document, registers an
 * analyzer for each new field name on the shared wrapper, and returns the widened values joined by
 * spaces.
 */
package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.search.common.index.Attribute;
import com.evrinex.search.common.index.Part;
import com.evrinex.search.indexer.AttributeFormatter;
import com.evrinex.search.indexer.TemplateIndexEntryExtractor;
import com.evrinex.search.indexer.analyzer.AttributeAnalyzer;
import com.evrinex.search.indexer.template.model.IndexField;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/* field handler for 'part_attributes' */
public class PartAttributesFieldHandler implements ICustomIndexFieldHandler {

    @Override
    public String handle(Entry entry, PerFieldAnalyzerWrapper analyzer, Document document,
            IndexField indexField) {
	// create field for each attribute name
	Collection<Part> xmlParts = AttributeFormatter.format(entry);
	// A null from the formatter counts as no parts: no fields are added and an empty string is
	// returned.
	if (xmlParts == null) {
	    xmlParts = new ArrayList<Part>();
	}

	//
	// for each attribute created these fields:
	// 1. name_range_bin - attribute range bucket value
	// 2. name_attrib_val - attribute value
	//
	HashMap<String, ArrayList<String>> range_bin_compactor = new HashMap<String, ArrayList<String>>();
	HashMap<String, ArrayList<String>> attrb_val_compactor = new HashMap<String, ArrayList<String>>();
	// compactor for hypernym and hyponym
	HashMap<String, ArrayList<String>> attrb_val_hyper_compactor = new HashMap<String, ArrayList<String>>();

	// Each list keeps first-seen order and skips duplicates with a linear contains check. An
	// attribute goes into bins or into values depending on isNumeric, never both.
	for (Part part : xmlParts) {
	    for (Attribute attribute : part.attributes) {
		// fill in range buckets compactor
		if (attribute.bin != null && attribute.bin.length() > 0
			&& attribute.isNumeric) {
		    if (range_bin_compactor.containsKey(attribute.name)) {
			ArrayList<String> binList = range_bin_compactor
				.get(attribute.name);
			if (!binList.contains(attribute.bin))
			    binList.add(attribute.bin);
		    } else {
			ArrayList<String> binList = new ArrayList<String>();
			range_bin_compactor.put(attribute.name, binList);
			binList.add(attribute.bin);
		    }
		}
		// fill in attributes compactor
		if (attribute.value != null && attribute.value.length() > 0
			&& !attribute.isNumeric) {
		    // Every non-numeric value goes into both the plain map and the widened map, so those
		    // two maps always hold the same keys.
		    if (attrb_val_compactor.containsKey(attribute.name)) {
			ArrayList<String> valList = attrb_val_compactor
				.get(attribute.name);
			if (!valList.contains(attribute.value))
			    valList.add(attribute.value);
		    } else {
			ArrayList<String> valList = new ArrayList<String>();
			valList.add(attribute.value);
			attrb_val_compactor.put(attribute.name, valList);
		    }
		    if (attrb_val_hyper_compactor.containsKey(attribute.name)) {
			ArrayList<String> valList = attrb_val_hyper_compactor
				.get(attribute.name);
			addRelevantTerms(valList, attribute);
		    } else {
			ArrayList<String> valList = new ArrayList<String>();
			attrb_val_hyper_compactor.put(attribute.name, valList);
			addRelevantTerms(valList, attribute);
		    }

		}
	    }

	}
	// now add document attributes name_range_bin
	for (String key : range_bin_compactor.keySet()) {
	    // For example, numeric attribute "width" with bins "0-10" and "10-20" becomes field
	    // width_range_bin with text "0-10 10-20 ". HashMap keys come back in no fixed order, so
	    // the order in which fields are added varies.
	    String fieldName = key + "_range_bin";
	    // now add analyzer for each attribute_range_bin
	    analyzer.addAnalyzer(fieldName, new StandardAnalyzer());
	    ArrayList<String> binList = range_bin_compactor.get(key);
	    StringBuilder builder = new StringBuilder();
	    for (String bin : binList) {
		builder.append(bin).append(" ");
	    }
	    TemplateIndexEntryExtractor.addDocument(document, new Field(
		    fieldName, builder.toString(), Field.Store.YES,
		    Field.Index.TOKENIZED), true);
	}
	// now add document attributes name_attrib_val
	for (String key : attrb_val_compactor.keySet()) {
	    // For example, values "Light Blue" and "red" for "color" give color_attrib_val with the
	    // text "Light_Blue red ", analyzed with AttributeAnalyzer.
	    String fieldName = key + "_attrib_val";
	    // now add analyzer for each attribute_attrib_val
	    analyzer.addAnalyzer(fieldName, new AttributeAnalyzer());
	    ArrayList<String> valList = attrb_val_compactor.get(key);
	    StringBuilder builder = new StringBuilder();
	    for (String value : valList) {
		// spaces become underscores so each value stays a single token
		builder.append(value.trim().replace(' ', '_')).append(" ");
	    }
	    TemplateIndexEntryExtractor.addDocument(document, new Field(
		    fieldName, builder.toString(), Field.Store.YES,
		    Field.Index.TOKENIZED), true);
	}
	// now collect all entry level hypernyms and hyponyms to build extra
	// attributes field
	StringBuilder attributeKeywordsBuilder = new StringBuilder();
	// The returned keywords use the raw values, not the underscore form, each followed by its
	// related taxonomy terms, across all attribute names.
	for (String key : attrb_val_hyper_compactor.keySet()) {
	    ArrayList<String> valList = attrb_val_hyper_compactor.get(key);
	    for (String value : valList) {
		attributeKeywordsBuilder.append(value).append(" ");
	    }
	}
	return attributeKeywordsBuilder.toString();
    }

    /**
     * Adds the attribute value, then every hypernym or hyponym that TaxonomyCache returns for it,
     * skipping any already in the list; a null term collection adds just the value.
     */
    private static void addRelevantTerms(ArrayList<String> valList,
	    Attribute attribute) {
	// real attribute value
	if (!valList.contains(attribute.value)) {
	    valList.add(attribute.value);
	}
	// hyperonym and hyponym
	Collection<String> terms = TaxonomyCache.getInstance()
		.getHyperAndHyponyms(attribute.value);
	if (terms != null) {
	    for (String term : terms) {
		if (!valList.contains(term)) {
		    valList.add(term);
		}
	    }
	}
    }

}
