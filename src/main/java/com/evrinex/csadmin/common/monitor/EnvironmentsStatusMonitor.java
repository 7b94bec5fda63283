package com.evrinex.csadmin.common.monitor;

import com.evrinex.csadmin.common.EnvironmentsInfoHolder;
import com.evrinex.csadmin.common.enums.RunningState;
import com.evrinex.csadmin.common.model.ComponentInstanceInfo;
import com.evrinex.csadmin.common.model.ComponentStatus;
import com.evrinex.csadmin.common.monitor.statuschecker.ComponentStatusCheckerFactory;
import com.evrinex.framework.threads.ThreadPool;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This class monitors ping information of all Environments configured
 */
public class EnvironmentsStatusMonitor
{
    /**
     * Set after scheduling, so later calls to start do nothing.
     */
    private static boolean isStarted = false;
    
    private static Timer timer = new Timer();
    
    /**
     * Milliseconds between runs. The default 300000 is 5 minutes, and the first run starts at
     * once.
     */
    private static final long
            TIMER_PERIOD = PropertiesManager.getProperties().getLongProperty("com.evrinex.csadmin.common.monitor.timerperiod", 300000);
    
    // Environments to exclude from ping status list
    private static final String[] ENV_PING_EXCLUDE_LIST = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty("com.evrinex.csadmin.common.monitor.envping.excludelist", ""), "|");
    
    private static final Logger LOGGER = Logger.getLogger(EnvironmentsStatusMonitor.class);

    // Thread pool size.
    private static final int 
            THREAD_POOL_SIZE = PropertiesManager.getProperties().getIntProperty("com.evrinex.csadmin.common.monitor.threadpoolSize", 40);
    
    // Thread pool to execute ping calls.
    private static ThreadPool threadPool = new ThreadPool(THREAD_POOL_SIZE); 
    
    // Flag to check whether the status of environments is being checked.
    private static volatile boolean statusCheckInProgress = false;
    
    // Environment ping exclude set
    private static final Set<String> ENV_PING_EXCLUDE_SET = new HashSet<>();
    
    /**
     *  Add the excluded environments to Set.
     */
    static
    {
        // Names come from a "|"-separated property, e.g. "dev1|qa2", and are matched exactly and
        // case-sensitively.
        if(ENV_PING_EXCLUDE_LIST != null)
        {
            for(String env : ENV_PING_EXCLUDE_LIST)
            {
                ENV_PING_EXCLUDE_SET.add(env);
            }
        }
    }
    
    /**
     * Starts the ping monitor
     */
    public static void start()
    {
        if(!isStarted)
        {
            // Schedule the timer.
            timer.schedule(new MonitorTask(), 0, TIMER_PERIOD);
            
            isStarted = true;
        }
    }

    /**
     * Runs on the Timer's thread. It only hands checks to the thread pool, so a run ends before
     * the checks complete.
     */
    private static class MonitorTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Check if the status of environments is already being updated.
            if(statusCheckInProgress)
            {
                return;
            }
            
            // Set the flag as status update is in progress
            statusCheckInProgress = true;
            
            // The finally block clears the flag even after the early return. This happens once all
            // checks are handed to the pool, so checks from one run can still be running when the
            // next run starts.
            try
            {
                // Get environments list
                List<String> environments = EnvironmentsInfoHolder.getEnvironmentsList();

                if (environments == null || environments.size() <= 0)
                {
                    return;
                }

                // For each environment get the component instances.
                for (String env : environments)
                {
                    // Skip if the ping has to be excluded for this environment
                    if(ENV_PING_EXCLUDE_SET.contains(env))
                        continue;
                    
                    // Checks are queued per instance; the map key is not used, only the instance.
                    Map<String, ComponentInstanceInfo> components = EnvironmentsInfoHolder.getComponentInstanceInfoForEnv(env);
                    
                    // skip if no components in this environment
                    if (components == null || components.size() <= 0)
                    {
                        continue;
                    }
                    
                    for (Map.Entry<String, ComponentInstanceInfo> compEntry : components.entrySet())
                    {
                        ComponentInstanceInfo compInst = compEntry.getValue();
                        
                        // Per-component catch, so a failed hand-off skips only this component and
                        // the loop continues.
                        try
                        {
                            /*
                             * Ping the component asynchronously and update the status
                             */
                            checkAndUpdateStatusAsync(compInst, env);                            
                        }
                        catch (Exception e)
                        {
                            LOGGER.error(String.format("Exception occurred while checking and updating status for environment : %s, component : %s", 
                                                            env, compInst.componentName), 
                                            e);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.error("Exception occurred while monitoring environments", e);
            }
            finally
            {
                // Reset the flag as status check is complete for all environments
                statusCheckInProgress = false;
            }            
        }
        
        /**
         * Checks the status of component instance asynchronously and updates it in cache
         */
        private void checkAndUpdateStatusAsync(final ComponentInstanceInfo compInst, final String env)
        {
            // Checks run in parallel on the pool of THREAD_POOL_SIZE threads, default 40.
            threadPool.assign(new Runnable() {

                public void run()
                {
                    try
                    {
                        // An instance with no server has no host to check. Its cached status is
                        // left unchanged and no mail goes out.
                        if(compInst.serverInstance == null)
                        {
                            return;
                        }

                        // Get component Status checker
                        ComponentStatus compStatus = ComponentStatusCheckerFactory.getComponentStatusChecker(compInst.compType)
                                .getComponentStatus(compInst.serverInstance.getHostName(), compInst.port);

                        // Update status in cache
                        EnvironmentsInfoHolder.updateComponentStatus(env, compInst.componentName, compStatus);

                        // Check if the notification has to be sent
                        if (!compStatus.runningState.equals(RunningState.UP))
                        {
                            // Any state other than UP, including UNKNOWN, leads here, and
                            // notifyOwners limits repeats. The status is cached before this call,
                            // so a mail failure does not lose the update.
                            EnvironmentStatusNotificationManager.notifyOwners(env, compInst);
                        }
                    }
                    catch (Exception e)
                    {
                        // Errors from the checker, the cache update or the mail are logged with
                        // the environment and component names.
                        LOGGER.error(String.format("Exception occurred while checking and updating status for environment : %s, component : %s",
                                            env, compInst.componentName),
                                    e);
                    }
                }
            });
        }
    }
}
