/*
 * Handles the Optimize command and provides OptmizeIndex, which CmdHandlerIndex also calls after
 * building an index. execute sets a class-wide flag under the class lock, so a second optimize
 * fails while one is running, and clears the flag only if this call set it. OptmizeIndex records
 * the index name in the index version file, unless the index is loaded from memory, and then
 * optimizes the index.
 */
package com.evrinex.search.indexer.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.search.indexer.LuceneIndexer;
import com.evrinex.seek.common.IndexerConstants;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * @see INetServerCommandHandler
 */
public class CmdHandlerOptimize implements INetServerCommandHandler
{
    private static final Logger LOGGER = Logger.getLogger( CmdHandlerOptimize.class );

    public static final String COMMAND_OPTIMIZE = "Optimize";

    /**
     * This flag is separate from CmdHandlerIndex's flag, so an Optimize command is not blocked by
     * an indexing run.
     */
    static boolean optimizationInProgress = false;

    @Override
    public String usage()
    {
        return COMMAND_OPTIMIZE + " - Optimize the index";
    }

    @Override
    public void execute(String[] params, DataOutputStream ds) throws IOException
    {
        // Stays false when the run is rejected, so finally leaves the running optimization's flag
        // set.
        boolean started = false;
        try
        {
            synchronized (CmdHandlerOptimize.class)
            {
                if (optimizationInProgress)
                    throw new RuntimeException("Optimization already in progress..");

                optimizationInProgress = true;
            }
            started = true;
            
            OptmizeIndex(LuceneIndexer.getInstance( false ));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            LOGGER.error( "error thrown while optimizing index", e );
            
            // Every failure, including a rejected concurrent run, reaches the caller as an
            // IOException that carries only the message text.
            throw new IOException(e.getMessage());
        }
        finally
        {
            if (started)
            {
                synchronized (CmdHandlerOptimize.class)
                {
                    optimizationInProgress = false;
                }
            }
        }
    }
    
    public static void OptmizeIndex(LuceneIndexer indexer) throws IOException
    {
        // write the name of the new index to the index version file
        if( !LuceneIndexer.LOAD_INDEX_FROM_MEMORY )
        {
            // get the name of the new index
            String fileName = indexer.getIndexFileName();
            
            // The version file receives the new index's name as bytes in the platform default
            // charset.
            FileUtil.writeToFile( new File( IndexerConstants.indexDirName + "/" +
                    IndexerConstants.indexVersionFileName ), fileName.getBytes(), false, false );
        }
        
        indexer.optimize();
    }
}
