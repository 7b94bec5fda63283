/*
 * Keeps a single in-memory Lucene index of taxonomy categories and finds a category by scheme and
 * label words. Calls must follow the order read, then add for each category, then close. read
 * opens a fresh writer on the RAM directory, add writes one document per category, and close
 * optimizes, shuts the writer and opens the searcher that get needs. get searches for documents in
 * the given scheme whose label shares a token with the name, then maps the hits back to categories
 * through the taxonomy held by TaxonomyCache.
 */
package com.evrinex.seek.common.taxonomy;

import java.io.IOException;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.RAMDirectory;

public class CategoryIndex {

	static Logger logger = Logger.getLogger(CategoryIndex.class.getName());
	
	/**
	 * Eagerly created singleton, so the writer, searcher and directory are shared by every caller.
	 */
	private static CategoryIndex index = new CategoryIndex();
	private IndexWriter writer = null;
	private IndexSearcher searcher = null;
	private RAMDirectory indexDir = new RAMDirectory();
	
	private CategoryIndex() { }
	
	public static CategoryIndex getInstance() { return(index); }
	
	public void read() throws TaxonomyException {
	
		try {
			// The create flag true starts an empty index and discards anything the directory held
			// before.
			writer = new IndexWriter(indexDir, new StandardAnalyzer(), true);		
		} catch ( CorruptIndexException cie ) {
			throw new TaxonomyException("Error - Corrupted Taxonomy Index", cie);
		} catch ( LockObtainFailedException loe ) {
			throw new TaxonomyException("Error - Unable to obtain Taxonomy Index lock", loe);
		} catch ( IOException ioe ) {
			throw new TaxonomyException("Error - Taxonomy Index IO Exception", ioe);
		}

	}
	
	public void close() throws TaxonomyException {
		
		try {
			// A searcher sees only what was written before it opened, so it is built after the
			// writer is optimized and closed.
			writer.optimize();
			writer.close();
			searcher = new IndexSearcher(indexDir);
		} catch ( CorruptIndexException cie ) {
			throw new TaxonomyException("Error - Corrupted Taxonomy Index", cie);
		} catch ( IOException ioe ) {
			throw new TaxonomyException("Error - Taxonomy Index IO Exception", ioe);
		}
	}
	
	public void add(TaxonomyCategory category) throws TaxonomyException {
		
		if(category == null) {
			return;
		}
		
		Document doc = new Document();
		
        // Scheme and id are indexed as single untokenized terms, so get can match the scheme
        // exactly and read the id back; term and label are tokenized for word matching. A null
        // value leaves that field out of the document.
        if(category.getScheme() != null) { doc.add(new Field("scheme", category.getScheme(), Field.Store.YES, Field.Index.UN_TOKENIZED)); }
        if(category.getId() != null) { doc.add(new Field("id", category.getId(), Field.Store.YES, Field.Index.UN_TOKENIZED)); }	        
        if(category.getTerm() != null) { doc.add(new Field("term", category.getTerm(), Field.Store.YES, Field.Index.TOKENIZED)); }
        if(category.getLabel() != null) { doc.add(new Field("label", category.getLabel(), Field.Store.YES, Field.Index.TOKENIZED)); }

        try {
			writer.addDocument(doc);
		} catch ( CorruptIndexException cie ) {
			throw new TaxonomyException("Error - Corrupted Taxonomy Index", cie);
		} catch ( IOException ioe ) {
			throw new TaxonomyException("Error - Taxonomy Index IO Exception", ioe);
		}
		
	}
	
	public TaxonomyCategory get(String scheme, String name) throws TaxonomyException {
		String id;
		
		// Before close has run there is no searcher, so lookups return null instead of failing.
		if(searcher == null) {
			return(null);
		}
		
		// The scheme must also be loaded in TaxonomyCache, because hits are resolved to categories
		// through it.
		MappedTaxonomy taxonomy = TaxonomyCache.getInstance().getTaxonomy(scheme);
		if(taxonomy == null) {
			return(null);
		}
		
		TaxonomyCategory category = null;
		
		try {
			BooleanQuery query = new BooleanQuery();	
			Term term = new Term("scheme", scheme);
			TermQuery schemeQuery = new TermQuery(term);
			query.add(schemeQuery, BooleanClause.Occur.MUST);
			
			// any token of the analyzed name may match the label
			BooleanQuery nameQuery = new BooleanQuery();
			StringReader reader = new StringReader(name);
			StandardAnalyzer standardAnalyzer = new StandardAnalyzer();
			TokenStream tokenStream = standardAnalyzer.tokenStream("label", reader);
			
			Token token;
			while((token = tokenStream.next()) != null) {
				term = new Term("label", token.termText());
				nameQuery.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
			}
			query.add(nameQuery, BooleanClause.Occur.MUST);
			
			
			Hits hits = searcher.search(query);
			if(hits == null) {
				return(null);
			}
			Document doc;
			// Hits arrive in Lucene score order, and the first hit whose stored id resolves in the
			// taxonomy is returned; ids the taxonomy does not know are skipped.
			for(int iHit = 0; iHit < hits.length(); iHit++) {
				doc = hits.doc(iHit);
				id = doc.get("id");
				category = taxonomy.getCategoryById(id);
				if(category != null) {
					logger.info("Retrieved category from index: label["+name+"] category["+category.getLabel()+"]");
					return(category);
				}
			}

		} catch ( Exception e ) {
			// Any failure, including IO errors from the analyzer, is wrapped in a
			// TaxonomyException.
			throw new TaxonomyException("Error retrieving taxonomy from index", e);
		}
		
		// Reached only when no hit resolved, so the result here is null.
		return(category);
	}

}
