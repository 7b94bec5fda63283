package com.evrinex.search.engine.lucene;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.search.indexer.analyzer.IEEE754Tokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.index.TermFreqVector;

/**
 * Per-reader facet cache. For each field it keeps a sorted array of distinct values and, per
 * document, a BitSet of indexes into that array.
 */
public class LuceneHistogramCache
{
	static Logger logger = Logger.getLogger(LuceneHistogramCache.class);
	
	/**
	 * Stays false when the property is absent, since Boolean.parseBoolean(null) is false.
	 */
	static boolean useIndexTermVectorFreqs;
	static
	{
		useIndexTermVectorFreqs = false;
		try
		{
			useIndexTermVectorFreqs = Boolean.parseBoolean(PropertiesManager.getProperties().getProperty("com.evrinex.search.use.index.term.vector.frequencies"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	HashMap<String, BitSet[]> _histogramFieldsCache = new HashMap<String, BitSet[]>();
	HashMap<String, String[]> _histogramFieldsCacheRNLU = new HashMap<String, String[]>();
	HashMap<String, Integer> _attributeFieldCount = new HashMap<String, Integer>();
	IndexReader _reader = null;
	public enum OPERATION{AND, OR};
	
	public LuceneHistogramCache(IndexReader reader)
	{
		_reader = reader;
		
		//cache facet field category
		_loadFieldCache("category");
		
		//Gather fields for range queries
        ArrayList<String> fieldNames = new ArrayList<String>(_reader.getFieldNames(IndexReader.FieldOption.INDEXED));
        for(String name : fieldNames)
        {        	
        	if(name.endsWith("_normalized_val"))
        	{
        		// Counts parts per attribute: "width_part_0_normalized_val" and
        		// "width_part_1_normalized_val" give width -> 2. A name without "_part_" makes
        		// substring throw.
        		String atributeFieldName = name.substring(0, name.indexOf("_part_"));
        		if(_attributeFieldCount.get(atributeFieldName) == null)
        		{
        			_attributeFieldCount.put(atributeFieldName, 0);
        		}
        		_attributeFieldCount.put(atributeFieldName, (_attributeFieldCount.get(atributeFieldName)+1));        		
        	}
        }
	}
	
	public HashMap<String, String[]> expandParametricFields(String parametricTerm, String[] searchVec)
	{
    	//expand the search field into a list of lucene indexed fields
		HashMap<String, String[]> expandedFields = new HashMap<String, String[]>();
    	// An attribute with no counted parts has no entry, and unboxing the null throws
    	// NullPointerException.
    	int count = _attributeFieldCount.get(parametricTerm);
    	for(int i = 0; i < count; i++)
    	{
    		// Parts are assumed numbered 0 to count-1. Every entry shares the same searchVec
    		// array.
    		expandedFields.put(parametricTerm + "_part_" + Integer.toString(i).trim() + "_normalized_val", searchVec);    		
    	}
    	return expandedFields;    	
	}
	
	/**
	 * This function takes the datatype of a range facet into account and accomodates the specific syntax & encoding of
	 * the field for the range fetch.
	 * 
	 * @param parametricTerms a hash map of field name and values. the field value is a vector that contains the following:
	 * [0] the data type of the field as it was indexed.
	 * [1] the lower boundary of the range.
	 * [2] the upper boundary of the range.
	 * 
	 * Note: In the case of single-value query, we accomodate the tolerance that we have when specifying parameter values
	 * 		 on item indexing by enforcing a +2% tolerance on float and double parameters.
	 * 
	 * @return The bitset combining all documents in the defined range
	 */
	public BitSet mergeFieldRanges(HashMap<String, String[]> parametricTerms, OPERATION op) throws IOException
	{
		if(parametricTerms == null)
			return null;
		
	    BitSet resultBitSet = null;
	    Iterator<String> names = parametricTerms.keySet().iterator();
	    while( names.hasNext() )
	    {
	    	String name = names.next();
	    	String[] values = parametricTerms.get(name);
	    	
	    	String type = values[0];
	    	String lowerb = "";
	    	String upperb = "";
	    	// Only double and float bounds are encoded. Other types keep "", which starts the scan
	    	// at the field's first term.
	    	if(values[1] != null && values[1].length() > 0)
	    	{
	    		if( type.equalsIgnoreCase( "double" ) )
					lowerb = IEEE754Tokenizer.convertToIEEE754( Double.parseDouble( values[1] ) );
				else if ( type.equalsIgnoreCase( "float" ) )
					lowerb = IEEE754Tokenizer.convertToIEEE754( Float.parseFloat( values[1] ) );
	    	}
	    	
	    	// With no distinct upper bound, numeric types get a 2% tolerance: 10 becomes an upper
	    	// bound of 10.2. Other types use the lower bound as the upper.
	    	if(values[2] != null && values[2].length() > 0 && !values[2].equalsIgnoreCase(values[1]))
	    	{
				if( type.equalsIgnoreCase( "double" ) )
					upperb = IEEE754Tokenizer.convertToIEEE754( Double.parseDouble( values[2] ) );
				else if ( type.equalsIgnoreCase( "float" ) )
					upperb = IEEE754Tokenizer.convertToIEEE754( Float.parseFloat( values[2] ) );
			}
			else
			{
				if ( type.equalsIgnoreCase( "double" ) || type.equalsIgnoreCase( "float" ) )
				{
					if( type.equalsIgnoreCase( "double" ) )
						upperb = IEEE754Tokenizer.convertToIEEE754( Double.parseDouble( values[1] ) * 1.02 );
					else if ( type.equalsIgnoreCase( "float" ) )
						upperb = IEEE754Tokenizer.convertToIEEE754( Float.parseFloat( values[1] ) * 1.02 );
				}
				else
					upperb = lowerb;
			}
					
			TermEnum termEnum = null;
			TermDocs termDocs = this._reader.termDocs();
	    	boolean doBreak = false;
	    	BitSet bitSet = new BitSet(this._reader.maxDoc());
	    	try
			{
				termEnum = this._reader.terms(new Term(name, lowerb));
				do
				{
					Term term = termEnum.term();							
					
					if( term != null && term.field().compareToIgnoreCase(name) == 0 && term.text().compareTo(upperb) <= 0)
					{
						doBreak = false;
					}
					else if( upperb.equalsIgnoreCase(lowerb) && term != null )
					{
						doBreak = true;
					}
					else
					{
						break;
					}
					            								
					// now skip to the beginning of this new term
					termDocs.seek(termEnum);		
					
					// now add all documents with that term to the bit vector
					while (termDocs.next()) 
					{	
						bitSet.set(termDocs.doc());
					}
			
				}
				while( !(doBreak) && termEnum.next() );
			}
			finally
			{
				termDocs.close();
				termEnum.close();
			}
			
			if(resultBitSet == null)
			{
				resultBitSet = bitSet;
			}
			else
			{
				if(op == OPERATION.AND)
				{
					// An empty set under AND empties the result, so the remaining fields are not
					// scanned.
					if(bitSet.cardinality() == 0)
					{
						resultBitSet.clear();
						break;
					}
					resultBitSet.and(bitSet);
				}
				else if(op == OPERATION.OR)
				{
					resultBitSet.or(bitSet);
				}
			}
	    }
		// Null when parametricTerms is empty.
		return resultBitSet;
	}
	
	/**
	 * Synchronized so that concurrent first uses build a field only once. A failed load is only
	 * logged, leaving the field absent so a later call tries again.
	 */
	private synchronized void _loadFieldCache(String fieldName)
	{
		if(!_histogramFieldsCache.containsKey(fieldName))
		{
			try
			{
				StopWatch watch = new StopWatch();
				watch.start();

                _initializeHistogramLookupCaches(fieldName);

				double loadTime = new Double(watch.getTimeElapsed() / 1000.0);
				logger.info("Loading [" + fieldName + "] into cache took " + loadTime + " secs");
			}
			catch(Exception e)
			{
				logger.error("Ran into a problem setting up the " + fieldName + " cache");
				e.printStackTrace();
			}
		}
	}
	

    private void _initializeHistogramLookupCaches(String field)
        throws IOException
    {
        ArrayList<String> fieldValues = new ArrayList<String>();
        
        TermEnum termEnum = null;
        TermDocs termDocs = this._reader.termDocs();  
    	try
    	{
    		termEnum = this._reader.terms(new Term(field, ""));
    		do
	    	{
	    		Term term = termEnum.term();
	    		
	    		if(term == null || term.field().compareToIgnoreCase(field) != 0 )
		    		break;
		    		    		
	    		termDocs.seek(termEnum);
	    		
	    		// This is not a field thats multi valued, so no need for term frequency vectors.
	    		// These are pre-calculated values that can be retrieved much faster.
	    		if(term.field().equalsIgnoreCase("linkfiletype") || 
	    		   term.field().equalsIgnoreCase("linkrelationship") ||
	    		   term.field().equalsIgnoreCase("manufacturer") ||
	    		   term.field().equalsIgnoreCase("category") ||
    			   term.field().indexOf("_tuple") != -1 ||
    			   term.field().indexOf("_range_bin") != -1 ||
    			   term.field().indexOf("_attrib_val") != -1)
	    		{
	    			if(!fieldValues.contains(term.text()))
	    				fieldValues.add(term.text());	    				
	    		}
	    		else
	    		{
	    			// only the first new stored value of each term is kept
	    			while(termDocs.next())
	    			{
		    			Document doc = this._reader.document(termDocs.doc());
		    			String original = doc.get(term.field());
		    			if(original != null && !fieldValues.contains(original.toLowerCase()))
		    			{
		    				fieldValues.add(original);
		    				break;
		    			}
	    			}
	    		}
	    	}
	    	while(termEnum.next());
    	}
    	finally
    	{
    		termEnum.close();
    		termDocs.close();
    	}
    	
    	// Sorting must happen before the fill pass, because bit k stands for the k-th value of
    	// this sorted list.
    	Collections.sort(fieldValues);
    	_histogramFieldsCacheRNLU.put(field, fieldValues.toArray(new String[0]));
    	
    	// fill the bitsets,
    	termDocs = this._reader.termDocs();  
    	int bitsetSize = _histogramFieldsCacheRNLU.get(field).length;
    	// Indexed by doc id. A slot stays null for documents with no term in the field.
    	BitSet[] bitSetArray = new BitSet[this._reader.maxDoc()];
    	try
    	{
    		termEnum = this._reader.terms(new Term(field, ""));
    		do
	    	{
	    		Term term = termEnum.term();
	    		
	    		if(term == null || term.field().compareToIgnoreCase(field) != 0 )
		    		break;
		    		    		
	    		termDocs.seek(termEnum);
	    		BitSet bits = null;
	    		while(termDocs.next())
	    		{
	    			bits = bitSetArray[termDocs.doc()];
	    			if(bits == null)
	    			{
	    				// bitsetSize is only the initial capacity.
	    				bits = new BitSet(bitsetSize);
			    		bitSetArray[termDocs.doc()] = bits;
	    			}
	    			
	    			// This is not a field thats multi valued, so no need for term frequency vectors.
		    		// These are pre-calculated values that can be retrieved much faster.
		    		if(term.field().equalsIgnoreCase("linkfiletype") || 
		    		   term.field().equalsIgnoreCase("linkrelationship") ||
		    		   term.field().equalsIgnoreCase("manufacturer") ||
		    		   term.field().equalsIgnoreCase("category") ||
		    		   term.field().indexOf("_tuple") != -1 ||
	    			   term.field().indexOf("_range_bin") != -1 ||
	    			   term.field().indexOf("_attrib_val") != -1)
		    		{
		    			bits.set(fieldValues.indexOf(term.text()));    				
		    		}
		    		else
		    		{
		    			Document doc = this._reader.document(termDocs.doc());
		    			String original = doc.get(term.field());
		    			bits.set(fieldValues.indexOf(original.toLowerCase()));
		    		}
	    		}
    		}
	    	while(termEnum.next());
    	}
    	finally
    	{
    		termDocs.close();
    		termEnum.close();
    	}
    		
        
        _histogramFieldsCache.put(field, bitSetArray);
    }
    
	public void calculateFrequencies(int doc, String fieldName, HashMap<String, Integer> histogramCounts) throws IOException
	{
		_loadFieldCache(fieldName);
		
		// Throws NullPointerException if the field failed to load. doc must be below maxDoc.
		BitSet fieldValue = _histogramFieldsCache.get(fieldName)[doc];
		if(fieldValue != null)
		{
			
			int termFreq = 1;
			int k= fieldValue.nextSetBit(0);
			while(k >= 0)
			{
				String name = _histogramFieldsCacheRNLU.get(fieldName)[k];
				if(name != null)
				{
					// With term vectors enabled, each value adds its frequency from this
					// document's term vector, matched case-insensitively; a value present twice
					// adds 2. Otherwise each value adds 1.
					if(this.useIndexTermVectorFreqs)
					{
						TermFreqVector tfv = _reader.getTermFreqVector(doc, fieldName);
						if(tfv != null)
						{
							String[] terms = tfv.getTerms();
							int j = 0;
							for(j=0; j < terms.length; j++)
							{
								if(terms[j].equalsIgnoreCase(name))
					    			break;
							}
					    	termFreq = tfv.getTermFrequencies()[j];
						}
					}
					
					if(histogramCounts.get(name)==null)
		    			histogramCounts.put(name, 0);
		    		
		    		// Counts accumulate into the caller's map across calls. The caller owns
		    		// clearing it.
		    		histogramCounts.put(name, (histogramCounts.get(name) + termFreq));
				}

                k = fieldValue.nextSetBit(k+1);
			}
		}
	}
}
