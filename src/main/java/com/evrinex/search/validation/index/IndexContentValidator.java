/*
 * Checks an index by running a configured list of search queries against it. The constructor reads
 * pipe-separated query URLs from a property and parses each one into a SearchQuery. It fails if
 * the property is empty, and skips unparseable entries with a warning. validate opens a searcher
 * on the path and reports WARNING if no queries were parsed. Otherwise it runs every query through
 * a histogram collector that shares one cache, adds an ERROR for each query that throws, and
 * reports SUCCESS only if none did. Once opened, the searcher is closed on every path.
 */
package com.evrinex.search.validation.index;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.engine.SearchQuery;
import com.evrinex.search.engine.lucene.LuceneHistogramCache;
import com.evrinex.search.engine.lucene.LuceneHistogramCollector;
import com.evrinex.search.engine.lucene.LuceneQueryBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class IndexContentValidator extends IndexValidator
{
  private static final String INDEX_CONTENT_VALIDATOR_ID = "icv1";
  
  private static final String INDEX_CONTENT_VALIDATOR_NAME = "Index Content Validator";
  
  private static final Logger LOGGER = Logger.getLogger( IndexContentValidator.class );
  
  private static final LuceneQueryBuilder QUERY_BUILDER = new LuceneQueryBuilder();
  
  private final List<SearchQuery> queries = new ArrayList<SearchQuery>();
  
  public IndexContentValidator( final String path )
  {
    super( path );
    final String queryString = PropertiesManager.getProperties().getProperty( "com.evrinex.index.content.validation.search" );
    if ( StringUtil.isEmpty( queryString ) )
    {
      final String error = "the property 'com.evrinex.index.content.validation.search' is not set!!!!";
      LOGGER.error( error );
      // Throwing from the constructor means no instance exists without this property.
      throw new IllegalArgumentException( error );
    }
    
    // Splits on '|', so 'a||b' yields the pieces a, an empty string and b, and the empty piece is
    // skipped.
    for ( String string : queryString.split( "\\|" ) )
    {
      if ( !StringUtil.isEmpty( string ) )
      {
        SearchQuery query = new SearchQuery();
        try
        {
          query.fromURL( string );
          queries.add( query );
        } catch ( UnsupportedEncodingException e )
        {
          // A piece that fails to parse is dropped, and the remaining pieces still become queries.
          LOGGER.warn( "ths query from url generated an error: '" + string + "'.", e );
        }
      }
    }
    // Only logged here; validate turns this case into a WARNING report.
    if ( queries.isEmpty() )
    {
      final String error = "the queries list is empty - 'com.evrinex.index.content.validation.search' is not set!!!!";
      LOGGER.warn( error );
    }
  }
  
  public Messages validate()
  {
    final Messages messages = new Messages( INDEX_CONTENT_VALIDATOR_ID, INDEX_CONTENT_VALIDATOR_NAME, null );
    IndexSearcher searcher = null;
    try
    {
      // Failing to open the index returns ERROR at once, with no searcher to close.
      searcher = new IndexSearcher( path );
    } catch ( Exception e )
    {
      messages.addMessage( new Message( "initialization", "initialization failure", null, AbstractMessage.Status.ERROR, e ) );
      messages.setStatus( AbstractMessage.Status.ERROR );
      return messages;
    }
    
    // No query means there is nothing to check, so the result is WARNING rather than SUCCESS.
    if ( queries.isEmpty() )
    {
      messages.addMessage( new Message( "emptyqueries", "no queries added", null, AbstractMessage.Status.WARNING, null ) );
      messages.setStatus( AbstractMessage.Status.WARNING );
      closeSearcher( searcher );
      return messages;
    }
    
    boolean errorOccured = false;
    
    try
    {
      // One cache built over the index reader is shared by every collector created in the loop.
      LuceneHistogramCache cache = new LuceneHistogramCache( searcher.getIndexReader() );
      
      // This collector is used only until a query yields a non-null Lucene query; after that, each
      // later null query reuses the last collector built.
      LuceneHistogramCollector collector = new LuceneHistogramCollector( searcher, cache );
      
      for ( SearchQuery query : queries )
      {
        try
        {
          final Query luceneQuery = (Query) QUERY_BUILDER.createQuery( query.getDisjunctionTerms(), query.getCanonicalTaxonomyCategory(), query.getFilters() );
          if ( luceneQuery != null )
          {
            // Each non-null query gets a fresh collector configured with the query itself, 10000
            // and 0.0f.
            collector = new LuceneHistogramCollector( searcher, cache, query, 10000, 0.0f );
          }
          searcher.search( luceneQuery, collector );
        } catch ( Exception e )
        {
          messages.addMessage( new Message( "query", "query: " + query.toString() + ".", null, AbstractMessage.Status.ERROR, e ) );
          messages.setStatus( AbstractMessage.Status.ERROR );
          errorOccured = true;
        }
      }
    } catch ( Exception e )
    {
      messages.addMessage( new Message( "query", "querying error", null, AbstractMessage.Status.ERROR, e ) );
      messages.setStatus( AbstractMessage.Status.ERROR );
      errorOccured = true;
    }
    // SUCCESS only when neither catch ran; otherwise the ERROR status set above stays.
    if ( !errorOccured )
    {
      messages.setStatus( AbstractMessage.Status.SUCCESS );
    }
    
    closeSearcher( searcher );
    return messages;
  }
  
  /**
   * Close failures are only logged, so they never change the report already built.
   */
  private static void closeSearcher( final IndexSearcher searcher )
  {
    try
    {
      searcher.close();
    } catch ( Exception e )
    {
      LOGGER.warn( "the index searcher could not be closed.", e );
    }
  }
}
