package com.evrinex.csadmin.common.model;

import com.evrinex.csadmin.common.enums.RunningState;
import com.evrinex.framework.util.PingResponse;
import com.evrinex.framework.util.StringUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This class represents the status information about the Component
 */
public class ComponentStatus
{
    // Running State of the component. Default is Unknown
    public RunningState runningState = RunningState.UNKNOWN;

    // Last Started/Reloaded time of the component
    public Date lastStarted = null;

    // UpTime in Minutes
    public long upTimeInMinutes = 0;

    // Logger for this class
    private static final Logger LOGGER = Logger.getLogger(ComponentStatus.class);

    /**
     * Built once in the static block below and shared by every toXML call.
     */
    private static XStream xstream = null;

    // Initialize xstream with the DOM driver
    static
    {
        xstream = new XStream(new DomDriver());
    }

    /**
     * Returns the Component Status from Ping response
     */
    public static ComponentStatus getCompStatusFromPingResponse(String xmlResponse)
    {
        // Starts as UNKNOWN with no start time and zero uptime. Every path below sets the state to
        // UP or DOWN.
        ComponentStatus compStatus = new ComponentStatus();

        // If no response, Host is down.
        if (StringUtil.isEmpty(xmlResponse))
        {
            compStatus.runningState = RunningState.DOWN;
        }
        else
        {
            // Else create the Ping Response object.
            PingResponse pingResponse = null;

            // A response that fails to parse is logged with the raw XML and treated like no
            // response. Bad input therefore gives DOWN rather than an exception.
            try
            {
                pingResponse = PingResponse.fromXML(xmlResponse);
            }
            catch (Exception e)
            {
                LOGGER.error("Exception occured while deserializing ping response\n" + xmlResponse, e);
                pingResponse = null;
            }

            // If ping response is not valid. Assume host is down.
            if (pingResponse == null)
            {
                compStatus.runningState = RunningState.DOWN;
            }
            else
            {
                // Good ping response. Set the running state as UP and update the fields.
                compStatus.runningState = RunningState.UP;
                // Only a parsed response fills start time and uptime. DOWN statuses keep null and
                // 0.
                compStatus.lastStarted = pingResponse.startTime;
                compStatus.upTimeInMinutes = pingResponse.upTimeInMinutes;
            }
        }

        return compStatus;
    }

    /**
     * @return XML representation of this ComponentStatus.
     */
    public String toXML()
    {
        return xstream.toXML(this);
    }
}
