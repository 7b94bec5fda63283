package com.evrinex.csadmin.common.model;

import com.evrinex.csadmin.common.enums.ComponentType;
import com.evrinex.csadmin.common.enums.EnvironmentType;
import com.evrinex.framework.build.push.EC2ServerInstance;

import java.util.Objects;

/**
 * This class represents an Instance of a component
 */
public class ComponentInstanceInfo
{
    // Name of the Instance
    public String componentName = null;

    // Name of the environment to which the instance belongs
    public String environmentName = null;

    // Type of the environment
    public EnvironmentType envType = EnvironmentType.UNKNOWN;

    // Active running state of the Instance
    public ComponentStatus compStatus = null;

    // Port on which the Instance is running
    public String port = null;

    // Component Type
    public ComponentType compType = ComponentType.UNKNOWN;

    // Instance Owners.
    public String owners = null;
    
    // EC2 server instance hosting the component
    public EC2ServerInstance serverInstance = null;

    /**
     * Equality uses the same fields as hashCode: componentName, environmentName, owners and the
     * server's instance id, host name and key pair. Port, compType, envType and compStatus are
     * ignored. The notification map relies on this.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other == null || !(other instanceof ComponentInstanceInfo))
        {
            return false;
        }

        ComponentInstanceInfo that = (ComponentInstanceInfo) other;
        if (!Objects.equals(this.componentName, that.componentName) || !Objects.equals(this.environmentName, that.environmentName)
                || !Objects.equals(this.owners, that.owners))
        {
            return false;
        }
        if (this.serverInstance == null || that.serverInstance == null)
        {
            return this.serverInstance == that.serverInstance;
        }
        return Objects.equals(this.serverInstance.getInstanceId(), that.serverInstance.getInstanceId())
                && Objects.equals(this.serverInstance.getHostName(), that.serverInstance.getHostName())
                && Objects.equals(this.serverInstance.getKeyPair(), that.serverInstance.getKeyPair());
    }

    @Override
    public int hashCode()
    {
        // Null fields add 0, and a null serverInstance skips its three terms, so an instance with
        // no server is still hashable.
        int hash = 3;
        hash = 79 * hash + (this.componentName != null ? this.componentName.hashCode() : 0);
        hash = 79 * hash + (this.environmentName != null ? this.environmentName.hashCode() : 0);
        if (serverInstance != null)
        {
            hash = 79 * hash + (this.serverInstance.getInstanceId() != null ? this.serverInstance.getInstanceId().hashCode() : 0);
            hash = 79 * hash + (this.serverInstance.getHostName() != null ? this.serverInstance.getHostName().hashCode() : 0);
            hash = 79 * hash + (this.serverInstance.getKeyPair() != null ? this.serverInstance.getKeyPair().hashCode() : 0);
        }
        hash = 79 * hash + (this.owners != null ? this.owners.hashCode() : 0);
        return hash;
    }
}
