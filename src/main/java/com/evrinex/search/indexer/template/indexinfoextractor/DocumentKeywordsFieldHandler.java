/*
 * Builds the free-text keywords for an entry by joining its title, manufacturer, category label,
 * feed title and tags with spaces, plus search synonyms taken from fields already on the Lucene
 * document. handle gathers the entry-level parts first. expandDesignFileSynonyms then reads the
 * space-separated "linkfiletype" and "linkrelationship" fields from the document and turns known
 * extensions and relationships into extra words. Those two fields must already be on the document
 * when handle runs, or no design terms appear.
 */
package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.indexer.TemplateIndexEntryExtractor;
import com.evrinex.search.indexer.template.model.IndexField;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.util.EntryUtil;

import java.util.HashSet;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/* field handler for 'document_keywords' */
public class DocumentKeywordsFieldHandler implements ICustomIndexFieldHandler {

    @Override
    public String handle(Entry entry, PerFieldAnalyzerWrapper analyzer, Document doc,
            IndexField indexField) {
	String title = entry.getTitle() == null ? "" : entry.getTitle();
	String manufacturer = EntryUtil.getManufacturer(entry.getItem(), "");
	String vendor = entry.getFeed().getTitle() == null ? ""
	        : entry.getFeed().getTitle();

	// Any exception from the taxonomy lookup, including one from a null category, leaves the
	// category empty instead of failing the whole field.
	String category = "";
	try {
	    TaxonomyCategory taxonomy = TemplateIndexEntryExtractor
		    .getTaxonomyCategory(entry);
	    category = taxonomy.getLabel();
	} catch (Exception e) {
	    // ignore
	}

	StringBuffer documentKeywords = new StringBuffer();
	documentKeywords.append(title).append(" ").append(manufacturer)
		.append(" ").append(category).append(" ");
	// The feed title is added only when it differs exactly from the manufacturer, so a
	// manufacturer's own feed does not repeat the name. For example, title "Chair", manufacturer
	// and vendor both "Acme" and category "Seating" stay "Chair Acme Seating ".
	if (!manufacturer.equals(vendor)) {
	    documentKeywords.append(vendor).append(" ");
	}

	// A null document skips all design synonyms, and the missing fields inside a non-null document
	// add nothing.
	if (doc != null) {
	    String designFileExt = expandDesignFileSynonyms(
		    doc.getField("linkfiletype"),
		    doc.getField("linkrelationship"));
	    documentKeywords.append(designFileExt);
	}

	if (!StringUtil.isEmpty(entry.getTags())) {
	    documentKeywords.append(" ").append(entry.getTags().trim());
	}

	return documentKeywords.toString();
    }

    // ex: if the design file ext contains 'dwg', then 'autocad' will be added
    // to document keywords field
    private String expandDesignFileSynonyms(Field designExts,
	    Field designRelationship) {

	StringBuffer designInfo = new StringBuffer();
	if (designExts != null) {
	    String exts = designExts.stringValue();
	    if (exts != null && exts.length() > 0) {
		String[] allExt = exts.split(" ");
		// The set drops repeated extensions, but its iteration order is not defined, so the order
		// of terms in the output can vary.
		HashSet<String> extList = new HashSet<String>();
		for (String ext : allExt) {
		    if (!extList.contains(ext)) {
			extList.add(ext);
		    }
		}

		for (String ext : extList) {
		    designInfo.append(ext).append(" ");
		    // Matching ignores case, so "DWG" adds "autocad" and "RFA" adds "revit"; any other
		    // extension appears only as itself.
		    if (ext.equalsIgnoreCase("dwg")) {
			designInfo.append(" autocad ");
		    } else if (ext.equalsIgnoreCase("rfa")) {
			designInfo.append(" revit ");
		    }
		}
	    }
	}

	if (designRelationship != null) {
	    String rels = designRelationship.stringValue();
	    if (rels != null && rels.length() > 0) {
		String[] allRels = rels.split(" ");
		HashSet<String> relList = new HashSet<String>();
		for (String rel : allRels) {
		    if (!relList.contains(rel)) {
			relList.add(rel);
		    }
		}

		for (String rel : relList) {
		    // Relationships are compared case-insensitively with the enum constants' toString
		    // text, and they add only synonyms, never their own token.
		    if (rel.equalsIgnoreCase(Link.Relationship.SPEC.toString())) {
			designInfo.append(" spec specification ");
		    } else if (rel
			    .equalsIgnoreCase(Link.Relationship.DESIGN2D.toString())) {
			designInfo.append(" 2d ");
		    } else if (rel
			    .equalsIgnoreCase(Link.Relationship.DESIGN3D.toString())) {
			designInfo.append(" 3d ");
		    }
		}

	    }
	}

	return designInfo.toString();
    }
}
