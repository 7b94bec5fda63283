/*
 * Servlet that serves no requests and exists to start a timer. The timer periodically fetches the
 * latest taxonomy version from the search server and stores it through TaxonomyUtil. A static flag
 * with double-checked locking lets only the first instance in a class loader schedule the task.
 * That instance marks itself with scheduling so that its destroy can clear the flag again.
 */
package com.evrinex.search.web;

import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.rm.NETConnection;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.engine.SearchEngineFinder;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

/**
 * Initialization servlet for the web apps; schedules the periodic fetch of the
 * latest taxonomy version.
 */
public class WebInitializer extends GenericServlet {
	
	private static final Logger LOGGER = Logger.getLogger(WebInitializer.class);

	/**
	 * Each instance gets its own timer, including instances that never schedule anything; destroy
	 * cancels it either way.
	 */
	private Timer timer = new Timer();
	
	/**
	 * Volatile so that the unsynchronized first check in init sees a value set by another thread.
	 */
	private static volatile boolean initialized = false;

	private boolean scheduling = false;

	public void init(ServletConfig servletConfig) throws ServletException 
	{
	   if(! initialized)
	   {
	      synchronized(WebInitializer.class)
         {
            if(!initialized)
            {
               //initialize
               initialized = true;
               scheduling = true;
               // By default the first run comes after 30000 ms, then every 60000 ms at a fixed
               // rate.
               this.timer.scheduleAtFixedRate(new InnerTaxonomyVersionUpdater(), 
                     PropertiesManager.getProperties().getLongProperty("com.evrinex.taxonomy.version.fetcher.delay",
                           30000), PropertiesManager.getProperties().getLongProperty(
                           "com.evrinex.taxonomy.version.fetcher.period", 60000));
            }
         }
	   }
	}

	/**
	 * Stops this instance's timer. If this instance scheduled the updater, the initialized flag is
	 * reset, so a later init in the same class loader schedules it again.
	 */
	public void destroy()
	{
		timer.cancel();
		timer.purge();
		if (scheduling)
		{
			synchronized(WebInitializer.class)
			{
				initialized = false;
				scheduling = false;
			}
		}
		super.destroy();
	}

	public void service(ServletRequest servletRequest, ServletResponse httpServletResponse) throws ServletException, IOException {
		// The servlet has no request handling; any request reaching it fails.
		throw new UnsupportedOperationException();
	}
	
   private class InnerTaxonomyVersionUpdater extends TimerTask
   {
      @Override
      public void run()
      {
         String serverName = SearchEngineFinder.findServerName(PropertiesManager.getProperties().getBooleanProperty("com.evrinex.searh-engine.rt", false), "");
         byte[] bytes = null;
         try
         {
            LOGGER.info("calling taxonomy version.");
            bytes = NETConnection.getResponseBytes(serverName, "TaxonomyVersion", "");
         }
         catch (Exception e)
         {
            LOGGER.error("taxonomy version could not be fetched.", e);
            // Catching every exception keeps it from leaving run, which would end the Timer thread
            // and stop all later fetches.
            return;
         }
         finally
         {
            LOGGER.info("end call taxonomy version.");
         }
         // Decoded with the platform default charset.
         String version = new String(bytes);
         if(StringUtil.isEmpty(version))
         {
            LOGGER.error("fetching of the taxonomy version returned an empty string."); 
            return;
         }
         // A reply that begins with the server's standard failure text is logged, not stored as a
         // version.
         if (version.startsWith(NetServer.STANDARD_FAILURE_MESSAGE))
         {
            LOGGER.error("fetching of the taxonomy version returned an error '" + version + "'."); 
            return;
         }
         TaxonomyUtil.setLatestTaxonomyVersion(version); 
      }
   }
}
