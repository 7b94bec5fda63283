/*
 * Runs a queue-based service that handles the general-content topic through a GeneralDispatcher
 * and answers an "Extract" network command. main builds the service and calls init, which runs the
 * base init and then registers the command handler. On each call the handler turns a bare file
 * name into a path under \data\content\, wraps the name and path in a KeyValueMessage, and hands
 * it to the "simpleExtractor" processor bean from Spring, writing progress text back to the
 * caller.
 */
package com.evrinex.search.generalcontentextractor;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.message.KeyValueMessage;
import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.framework.spring.Spring;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.search.generalcontentextractor.dispatchers.GeneralDispatcher;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Extract content from a file. The content is added to an atom entry
 * 
 * 
 */
public class Extractor extends BaseMQ {

    /**
     * the LOGGER
     */
    private final static Logger LOGGER = Logger.getLogger(Extractor.class);

    /**
     * extract command
     */
    public final static String COMMAND_EXTRACT = "Extract";

    /**
     * @param args
     */
    public final static void main(String[] args) {
        Extractor simpleExtractor = new Extractor();
        simpleExtractor.init(args);
    }

    /**
     * init the simple extractor
     * 
     * @param args
     */
    public void init(String[] args) {
        super.init();

        try {
            // Registration errors are printed and swallowed, so init returns normally without the
            // command being available.
            registerCommand(COMMAND_EXTRACT, new CommandProcess());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void initDispatcherMap() {
        // Keeps the base dispatchers before adding the general-content one.
        super.initDispatcherMap();
        registerDispatcher(GeneralDispatcher.TOPIC_GENERAL_CONTENT, new GeneralDispatcher());
    }

    public class CommandProcess implements INetServerCommandHandler {

        public String usage() {
            return "Extract - extract information from a file -- usage: \"extract <file_name>.<extension>\".";
        }

        public void execute(String[] params, DataOutputStream ds) throws IOException {
            Processor processor = null;

            try {

                // Exactly one parameter is accepted; zero or several only get the usage text back,
                // and nothing is processed.
                if (params.length != 1) {
                    ds.writeBytes("Usage: \"extract <file_name>.<extension>\".");
                } else {
                    String file = params[0];
                    // A name with neither a forward nor a back slash counts as bare and is
                    // prefixed, so "a.doc" becomes "\data\content\a.doc"; a name with any
                    // separator is used as given.
                    if (!(file.contains("\\")) && !(file.contains("/"))) {
                        file = "\\data\\content\\" + file;
                    }

                    ds.writeBytes("File \"" + file + "\" in process.");

                    // The bean is looked up on every call, and the message that process returns is
                    // ignored.
                    processor = (Processor) Spring.getBean("simpleExtractor");
                    // The key is the file name that IOUtils.extractFilename takes from the path,
                    // and the value is the full path.
                    processor.process(new KeyValueMessage(IOUtils.extractFilename(file), file));

                    ds.writeBytes("File \"" + file + "\" processed.");
                }
            } catch (Exception e) {
                // Any failure, including a missing bean or a processor error, is logged and
                // reported with the standard failure text, then rethrown as an IOException that
                // keeps only the message.
                LOGGER.error(e);
                ds.writeBytes(NetServer.STANDARD_FAILURE_MESSAGE);
                throw new IOException(e.getMessage());
            }
        }
    }

}
