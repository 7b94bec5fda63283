package com.evrinex.csadmin.common.monitor;

import com.evrinex.csadmin.common.EnvironmentsInfoHolder;
import com.evrinex.csadmin.common.enums.ComponentType;
import com.evrinex.csadmin.common.enums.EnvironmentType;
import com.evrinex.csadmin.common.enums.RunningState;
import com.evrinex.csadmin.common.model.ComponentInstanceInfo;
import com.evrinex.csadmin.common.model.ComponentStatus;
import com.evrinex.framework.build.push.EC2ServerInstance;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.notification.NotificationSender;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Mails the owners of components that are not up, at most once per instance within the repeat
 * period.
 */
public class EnvironmentStatusNotificationManager
{
    // Owners List Delimeter
    private static final String OWNERS_LIST_DELIMETER = ",";
    
	// Logger for this class
	private static final Logger LOGGER = Logger.getLogger(EnvironmentStatusNotificationManager.class);
    
    // Already Notified Map
    private static final Map<ComponentInstanceInfo, Date> alreadyNotifiedMap = new HashMap<>();
    
    // Configured repeat period in hours for notifications
    private static final int 
            NOTIFICATION_REPEAT_PERIOD_IN_HRS = PropertiesManager.getProperties().getIntProperty("com.evrinex.csadmin.common.monitor.notfication.repeatperiod.hrs", 72);
    
    /**
     * Notifies the owners of the component of the Component running state
     */
    public static void notifyOwners(String envName, ComponentInstanceInfo compInst)
    {
        // Check if the notification has to be sent
        if(!canNotify(compInst, envName))
            return;
        
        // Get owners for this instance
        String ownersProperty = null;
        
        // If the owners are set in Component instance info, use them.
        ownersProperty = compInst.owners;
        
        /*
         * If no owners for this instance, try to get the owners for environment.
         */
        if(StringUtil.isEmpty(ownersProperty))
        {
            // The environment's owners are used only when the instance's own owners are null or
            // empty.
            ownersProperty = EnvironmentsInfoHolder.getOwenrsFromEnvironment(envName);
        }
        
        // If there are no owners even for the environment, cannot notify anyone
        if(StringUtil.isEmpty(ownersProperty))
        {
            LOGGER.info("No owners defined for " + envName);
            return;
        }
        
        // Comma-separated, so "a@x,b@y" gives two recipients.
        String[] owners = StringUtil.stringToArray(ownersProperty, OWNERS_LIST_DELIMETER);
        
        // The send time is recorded only after sendSMTPNotification returns. A send that throws
        // leaves the instance eligible on the next check.
        if(owners == null || owners.length <= 0)
        {
            LOGGER.info("No owners defined for " + envName);
            return;
        }        
        
        // notify all owners of the instance
        NotificationSender.sendSMTPNotification(getSubject(envName, compInst), getBody(envName, compInst), owners);
        
        // Add this instance and time to already notified map
        alreadyNotifiedMap.put(compInst, new Date());
    }

    /**
     * Returns the subject for notifications
     */
    private static String getSubject(String envName, ComponentInstanceInfo compInst)
    {
        String subject = "";
        
        // The subject always says "not responding", because the monitor calls this only for states
        // other than UP. A null name shows "Unknown".
        subject = String.format("Process \"%s\" in %s (%s) is not responding", 
                        compInst.componentName != null ? compInst.componentName : "Unknown", 
                        envName,
                        compInst.envType.toString());
        
        return subject;
    }
    
    /**
     * Returns the body of the notifications
     */
    private static String getBody(String envName, ComponentInstanceInfo compInst)
    {
        String body = "";
        
        // A null status, name, server or port shows "Unknown".
        body = String.format("Running State\t:\t%s\n"
                        + "Component Name\t:\t%s\n"
                        + "Environment Type\t:\t%s\n"
                        + "Environment Name\t:\t%s\n"
                        + "EC2 Instance ID\t:\t%s\n"
                        + "Host IP\t:\t%s\n"
                        + "Port\t:\t%s", 
                            compInst.compStatus != null ? compInst.compStatus.runningState.toString() : "Unknown",
                            compInst.componentName != null ? compInst.componentName : "Unknown", 
                            compInst.envType.toString(),            
                            envName,
                            compInst.serverInstance != null ? compInst.serverInstance.getInstanceId() : "Unknown",
                            compInst.serverInstance != null ? compInst.serverInstance.getHostName() : "Unknown",
                            compInst.port != null ? compInst.port : "Unknown");
        
        return body;
    }
    
    /**
     * Checks whether the notification has to be sent.
     * 
     * Notification is not sent if notification for the instance has already been sent
     * within the configured repeat period.
     */
    private static boolean canNotify(ComponentInstanceInfo compInst, String envName)
    {
        // A null instance or an empty environment name never triggers a notification.
        if(compInst == null || StringUtil.isEmpty(envName))
            return false;
        
        // The key is the ComponentInstanceInfo, matched by name, environment, owners and server
        // fields. Changing any of these makes the instance count as never notified.
        Date lastNotified = alreadyNotifiedMap.get(compInst);
        
        // Check if the notification for this component is already sent.
        if(lastNotified == null)
        {
            return true;
        }
        else
        {
            // Elapsed whole hours, truncated, and they must exceed the period strictly. With the
            // default 72, a gap of 72h59m gives 72 and the mail is held back, so a resend needs 73
            // full hours.
            long notificationPeriodInHrs = (new Date().getTime() - lastNotified.getTime())/(1000*60*60);
            
            // Check if the given period has already elapsed
            if(notificationPeriodInHrs > NOTIFICATION_REPEAT_PERIOD_IN_HRS)
                return true;
        }
        
        return false;
    }
    
    /**
     * The second notifyOwners call sends nothing, because canNotify finds the first one within the
     * repeat period.
     */
    public static void main(String[] args)
    {
        ComponentInstanceInfo compInst = new ComponentInstanceInfo();
        
        ComponentStatus compStatus = new ComponentStatus();
        compStatus.lastStarted = new Date();
        compStatus.runningState = RunningState.UP;
        compStatus.upTimeInMinutes = 10;
        
        compInst.compStatus = compStatus;
        compInst.compType = ComponentType.CONSOLE;
        compInst.componentName = "test";
        compInst.envType = EnvironmentType.PROD;
        compInst.port = "1000";
        compInst.serverInstance = new EC2ServerInstance("test", "ip", "test key pair", "ec2 id");
        compInst.owners = "component.owner@mail.example";
        
        notifyOwners("test", compInst);
        notifyOwners("test", compInst);
    }
}
