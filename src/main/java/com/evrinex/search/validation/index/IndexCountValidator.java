/*
 * Compares the document count of the new index at path with that of the index named in the
 * index.version file. It fails when the count dropped by more than an allowed percentage. validate
 * counts the new index, reads the old folder path from the version file and counts that index. It
 * then computes the drop as a whole-number percentage of the old count. An unreadable new index
 * gives ERROR, and an unreadable version file gives WARNING. A drop above the limit gives ERROR,
 * and a drop within it gives SUCCESS.
 */
package com.evrinex.search.validation.index;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.IndexerConstants;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.search.IndexSearcher;

public class IndexCountValidator extends IndexValidator
{
  
  private static final String INDEX_COUNT_VALIDATOR_ID = "icntv1";
  
  private static final String INDEX_COUNT_VALIDATOR_NAME = "Index Count Validator";
  
  private static final Logger LOGGER = Logger.getLogger( IndexCountValidator.class );
  
  /**
   * The allowed percent drop, with 20 passed as the fallback when the property is absent.
   */
  private static final int ALLOWABLE_INDEX_PERCENT_DIFFERENCE = PropertiesManager.getProperties().getIntProperty( "com.evrinex.index.allowable.percent.difference", 20 );
  
  public IndexCountValidator( final String path )
  {
    super( path );
    
  }
  
  public Messages validate()
  {
    Messages messages = new Messages( INDEX_COUNT_VALIDATOR_ID, INDEX_COUNT_VALIDATOR_NAME, null );
    int newIndexCount = 0;
    try
    {
      // The new index is counted first; if it cannot be opened, nothing else is checked.
      newIndexCount = counter( path );
    } catch ( Exception e )
    {
      messages.addMessage( new Message( "initialization", "initialization failure", null, AbstractMessage.Status.ERROR, e ) );
      messages.setStatus( AbstractMessage.Status.ERROR );
      return messages;
    }
    String indexFolder;
    try
    {
      // get the index.version file data
      indexFolder = new String( FileUtil.readFromFile( new File( IndexerConstants.indexDirName + "/" + IndexerConstants.indexVersionFileName ) ) );
    } catch ( Exception e )
    {
      // no readable index version found
      LOGGER.warn( "the index.version is corrupted!" );
      // Without a version file there is no old index to compare against, so this is only a
      // WARNING.
      messages.addMessage( new Message( "initialization", "invalid index.version", null, AbstractMessage.Status.WARNING, e ) );
      messages.setStatus( AbstractMessage.Status.WARNING );
      return messages;
    }
    // The version file's contents are used unchanged as the old index path.
    int oldIndexCount = 0;
    try
    {
      oldIndexCount = counter( indexFolder );
    } catch ( Exception e )
    {
      LOGGER.warn( "the index count from index.version could not be fetched: '" + indexFolder + "'.", e );
      return messages;
    }
    // Integer division: old 1000 and new 790 give (210*100)/1000 = 21, over a limit of 20, so
    // ERROR, while new 800 gives exactly 20 and passes. A grown index gives a negative drop and
    // passes, and an old count of 0 skips the test.
    if ( oldIndexCount != 0 && ( ( oldIndexCount - newIndexCount ) * 100 ) / oldIndexCount > ALLOWABLE_INDEX_PERCENT_DIFFERENCE )
    {
      messages.addMessage( new Message( "percentage", "percentage difference not allowed\noldIndexCount is: '" + oldIndexCount
              + "'\n" + "newIndexCount is: '" + newIndexCount + "'\n" + "allowable percent difference is: '"
              + ALLOWABLE_INDEX_PERCENT_DIFFERENCE + "'.", null, AbstractMessage.Status.ERROR, null ) );
      messages.setStatus( AbstractMessage.Status.ERROR );
    }
    else
    {
      messages.addMessage( new Message( "percentage", "percentage difference allowed\noldIndexCount is: '" + oldIndexCount
              + "'\n" + "newIndexCount is: '" + newIndexCount + "'\n" + "allowable percent difference is: '"
              + ALLOWABLE_INDEX_PERCENT_DIFFERENCE + "'.", null, AbstractMessage.Status.SUCCESS, null ) );
      messages.setStatus( AbstractMessage.Status.SUCCESS );
    }
    
    return messages;
  }
  
  /**
   * Opens a searcher only to read numDocs, which leaves out deleted documents, and closes it even
   * when reading fails.
   */
  private int counter( String path ) throws CorruptIndexException, IOException
  {
    IndexSearcher searcher = null;
    try
    {
      searcher = new IndexSearcher( path );
      return searcher.getIndexReader().numDocs();
    } finally
    {
      if ( searcher != null )
      {
        searcher.close();
      }
    }
  }
}
