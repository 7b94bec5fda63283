/*
 * Supplies comparators that order hits by a stored string field, compared case-insensitively.
 * newComparator makes one per reader; it loads a doc's stored field the first time that doc is
 * compared and caches it in an array indexed by doc id.
 */
package com.evrinex.search.engine.lucene;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.ScoreDocComparator;
import org.apache.lucene.search.SortComparatorSource;
import org.apache.lucene.search.SortField;

public class LuceneManufacturerComparatorSource implements SortComparatorSource {
	static Logger	logger	= Logger.getLogger(LuceneManufacturerComparatorSource.class);

	public ScoreDocComparator newComparator(IndexReader reader, String fieldName) throws IOException {
		return new LuceneManufacturerComparator(reader, fieldName);
	}

	private static class LuceneManufacturerComparator implements ScoreDocComparator {
		private IndexReader _reader;
		private String _fieldName;

		/**
		 * Sized to reader.maxDoc() so any doc id of that reader indexes it; a null entry means the
		 * value is not loaded yet.
		 */
		private String[] _manufacturers;

		public LuceneManufacturerComparator(IndexReader reader, String fieldName) {
			_reader= reader;
			_fieldName= fieldName;
			_manufacturers= new String[reader.maxDoc()];
		}

		public int compare(ScoreDoc i, ScoreDoc j) {
			try {
				String manuI= _manufacturers[i.doc];
				if( manuI == null ) {
					manuI= _reader.document(i.doc).get(_fieldName);
					_manufacturers[i.doc]= manuI;
				}

				String manuJ= _manufacturers[j.doc];
				if( manuJ == null ) {
					manuJ= _reader.document(j.doc).get(_fieldName);
					_manufacturers[j.doc]= manuJ;
				}

				// A doc lacking the field leaves a null here, so this call throws; the catch logs
				// it and the pair counts as equal.
				return manuI.compareToIgnoreCase(manuJ);
			} catch (Exception e) {
				logger.warn(e.getMessage());
			}
			return 0;
		}

		public int sortType() {
			// string sort type
			return SortField.STRING;
		}

		/**
		 * Calling this for any doc throws.
		 */
		public Comparable sortValue(ScoreDoc arg0) {
			throw new RuntimeException("no support for this now");
		}
	}

}
