package com.evrinex.search.common.loadtest;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

/**
 * Load-tests the search engine. For each rpm from minimum to maximum, it starts one
 * SocketDownloader thread per interval, walking the query list.
 */
public class LoadTestsForSearchEngine implements OperationsController {
    private static final String MAXIMUM_REQUEST_TIME_FACTORY_PROPERTY = "maximum.request.time.factor";
    private static final String MINIMUM_RPM_PROPERTY = "minimum.rpm";
    private static final String MAXIMUM_RPM_PROPERTY = "maximum.rpm";
    private static final String SEARCH_ENGINE_QUERY_COMMAND = "search.engine.query.command";
    private static final String SEARCH_ENGINE_QUERY_ARRAY = "search.engine.query.array";

    /**
     * Read by both loops between thread starts. Setting it false stops the test after the current
     * sleep.
     */
    private volatile boolean proceedTesting = true;

    /**
     * Test:  (1) the rpm. (2) querys to the search engine server.
     * The configurable parameters are:<br>
     * 1) maximum.request.time.factor: the times the single request needs to be bigger
     *    then 1 rpm to be fail. default is 3<br>
     * 2) minimum.rpm: the first rpm that is going to be tested. default is 3<br>
     * 3) maximum.rpm: the last rpm that is going to be tested. default is 60<br>
     * 4) search.engine.query.command: the command to execute the search on the search engine.
     * default: Search <br>
     * 5) search.engine.query.array: an Array of queries separet with a "|" to run in the search.
     * ie:  word1,word2|word3,woord4|word5,word6,word7 <br>
     *
     * @return the report after the test.
     */
    public Messages test(){
        final Messages messages = new Messages("SearchEngineLoadTests", "Load testing the search-engine'.", null);
        messages.setStatus(AbstractMessage.Status.SUCCESS);
        final String command = PropertiesManager.getProperties().getProperty(SEARCH_ENGINE_QUERY_COMMAND, "Search");
        try {
            final String[] requestQueries = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty(SEARCH_ENGINE_QUERY_ARRAY), "|");
            // With fewer than three queries no test runs, and the report holds only the initial
            // SUCCESS status.
            if (requestQueries.length >= 3){
                // go threw all rpm, for now.
                boolean done = false;
                // The time factor defaults to 3 and is handed to the Operator, which judges each
                // request.
                final Operator operator = new Operator(this, PropertiesManager.getProperties().getIntProperty(MAXIMUM_REQUEST_TIME_FACTORY_PROPERTY, 3));
                final int minRpM = PropertiesManager.getProperties().getIntProperty(MINIMUM_RPM_PROPERTY, 3);
                final int maxRpM = PropertiesManager.getProperties().getIntProperty(MAXIMUM_RPM_PROPERTY, 60);
                int rpm = minRpM;
                while (proceedTesting && !done){
                    // calculate the sleeping time between thread by the rpm.
                    final long sleepingTime = 60000 / rpm;
                    int linkPointer = 0;
                    int increment = 0;
                    while (proceedTesting && !done){
                        Thread thread = new Thread(new SocketDownloader(operator, command, requestQueries[linkPointer], rpm));
                        // Threads are never joined; each one reports to the operator on its own.
                        thread.start();
                        Thread.sleep(sleepingTime);
                        // Each query is started twice before the pointer advances. With 3 queries
                        // at rpm 3, that is 6 threads over about 120 s.
                        if (increment++ > 0){
                            increment = 0;
                            if (linkPointer++ == (requestQueries.length -1)){
                                done = true;
                            }
                        }
                    }
                    // done is reset so the next rpm level runs. It is set again only once rpm
                    // passes the maximum.
                    done = false;
                    if (++rpm > maxRpM){
                        done = true;
                    }
                }
                // gather all messages.
                messages.addMessages(operator.getMessages());
            }
        } catch (Exception e) {
            // An exception, including an interrupted sleep, ends the whole test. Operator messages
            // gathered so far are then not added to the report.
            final LoadTestMessage loadTestMessage = new LoadTestMessage("search-engine", "error while load testing search-engine", null, AbstractMessage.Status.ERROR, e);
            messages.addMessage(loadTestMessage);
        }
        return messages;
    }

    public void setProceedTesting(final boolean proceedTesting){
        this.proceedTesting = proceedTesting;
    }

}
