/*
 * Starts a queue-driven processor. main builds a ProcessorMain and runs the base class's init, and
 * the dispatcher map adds a spreadsheet-parsing handler to the handlers the base class registers.
 */
package com.evrinex.plato.processor;

import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.plato.dispatchers.ParseSpreadsheetDispatcher;

import org.apache.log4j.Logger;

public class ProcessorMain extends BaseMQ {

  private static final Logger LOGGER = Logger.getLogger(ProcessorMain.class);

    public static final void main(final String[] args) throws Exception {
        try {
            ProcessorMain simpleProcessor = new ProcessorMain();
            simpleProcessor.init(args);
        } catch (Exception e) {
            // Startup failures are printed and logged, and main returns without rethrowing them.
            e.printStackTrace();
            LOGGER.error(e);
        }
    }
    
    /**
     * The arguments are accepted but not passed on.
     */
    public void init(final String[] args) throws Exception{
        super.init();
    }

    @Override
    protected void initDispatcherMap() {
        super.initDispatcherMap();
        registerDispatcher("ParseSpreadsheet", new ParseSpreadsheetDispatcher());        
    }
}
