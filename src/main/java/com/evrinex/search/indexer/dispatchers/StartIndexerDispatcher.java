/*
 * Starts the index command from a start-indexer message, turning the parsed message into a
 * positional argument array. Failures of any kind are logged and reported as a false return.
 */
package com.evrinex.search.indexer.dispatchers;

import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.search.indexer.handlers.CmdHandlerIndex;
import com.evrinex.search.indexer.message.StartIndexerMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The message dispatcher for the Start Indexer command.
 * 
 */
public class StartIndexerDispatcher implements IMessageDispatcher {
    public static final String TOPIC_START_INDEXER = "StartIndexer";
    private static final Logger LOGGER = Logger.getLogger(StartIndexerDispatcher.class);

    public boolean process(Message message) {
        try {
            StartIndexerMessage startIndexerMessage = StartIndexerMessage.parse(message.getMessage());
            List<String> params = null;
            String[] strParams = null;

            // The handler reads these by position: input directory, output directory, taxonomy,
            // template path. When parsing yields null, strParams stays null and the handler runs
            // without parameters.
            if (startIndexerMessage != null) {
                params = new ArrayList<String>();
                params.add(startIndexerMessage.inputDirectory);
                params.add(startIndexerMessage.outputDirectory);
                params.add(startIndexerMessage.taxonomy);
                params.add(startIndexerMessage.templateFilePath);

                // Copies the four values into a String array of exactly four slots.
                strParams = new String[params.size()];
                params.toArray(strParams);
            }

            CmdHandlerIndex handler = new CmdHandlerIndex();
            handler.execute(strParams, null);
            return true;
        } catch (Exception e) {
            LOGGER.error(e);
            return false;
        }
    }

}
