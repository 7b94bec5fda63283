/*
 * Runs the metrics message-queue service. It sets the database credentials on the dataSource bean
 * from the first argument, registers the Flush command, and adds a "metrics" dispatcher to the
 * dispatcher map. On shutdown it closes the metrics persistence bean before handing over to the
 * base shutdown.
 */
package com.evrinex.search.metrics;

import com.evrinex.framework.InitializerException;
import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.framework.spring.Spring;
import com.evrinex.search.metrics.dispatchers.MetricsDispatcher;
import com.evrinex.search.metrics.persistence.MetricPersistence;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class Metrics extends BaseMQ {

	private static Logger LOGGER = Logger.getLogger(Metrics.class);
    
	public void init(String[] args) throws Exception
    {
		// The base initialization runs first; the credentials and the Flush command are set up
		// after it.
		super.init();
		try
		{
			initPersistence(args);
			
			registerCommand(CommandFlush.COMMAND_FLUSH, new CommandFlush());
	
		}
		catch (Exception e)
		{
			throw e;
		}
    }

	@Override
	public void initDispatcherMap() 
    {
    	super.initDispatcherMap();
        registerDispatcher("metrics", new MetricsDispatcher());
     }

    /**
     * Called on shutdown; closes the metric persistence.
     */
    @Override
    protected void onShutdown() {

    	// Close failures of any kind are only logged, so super.onShutdown below still runs.
    	try {
    		
    		MetricPersistence persistence = (MetricPersistence)Spring.getBean("metricsPersistence");
    		persistence.close();
    	}
    	catch (InitializerException ex) {
    		LOGGER.error(ex);
    	}
    	catch (Exception ex) {
    		LOGGER.error(ex);
    	}
    	super.onShutdown();
    }	
	  
    // the first argument holds the user name and password separated by a space
    private void initPersistence(String[] args) throws InitializerException{
    	
    	BasicDataSource dataSource = (BasicDataSource)Spring.getBean("dataSource");
    	// args[0] must hold two space-separated tokens, e.g. "user pass" gives username "user" and
    	// password "pass"; with no arguments or no space, ArrayIndexOutOfBoundsException is
    	// thrown.
    	String[] params = args[0].split(" ");
        dataSource.setUsername(params[0]);
        dataSource.setPassword(params[1]);  
    	
    }
	
    public static final void main(String[] args) 
    {
    	try 
    	{
    	    Metrics system = new Metrics();
            system.init(args);
         } 
         catch (Exception ex) 
         {
        	 // A failed init is printed and logged, and main then returns normally.
        	 ex.printStackTrace();
             LOGGER.error(ex);
         }
    }
	
}
