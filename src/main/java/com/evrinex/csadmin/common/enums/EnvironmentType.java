package com.evrinex.csadmin.common.enums;

import com.evrinex.framework.util.StringUtil;

/**
 * This class represents the type of the Environment
 */
public enum EnvironmentType
{
    // Type is not known
    UNKNOWN,

    // Production environment
    PROD,

    // Pre-production environment
    PRE_PROD,

    // QA environment
    QA,

    // Dev environment
    DEV,

    // Stage Environment
    STAGE;

    /**
     * Returns the Environment Type from Environment name 
     */
    public static EnvironmentType getEnvTypeFromName(String envName)
    {
        if (StringUtil.isEmpty(envName))
        {
            return EnvironmentType.UNKNOWN;
        }

        // Checks are case-sensitive and run in this order, and the first match wins: "qa-prod"
        // gives QA, "preprod" gives PROD, and "PROD" gives UNKNOWN.
        if (envName.contains("qa"))
        {
            return EnvironmentType.QA;
        }

        if (envName.contains("prod"))
        {
            return EnvironmentType.PROD;
        }

        if (envName.contains("dev"))
        {
            return EnvironmentType.DEV;
        }

        if (envName.contains("stage"))
        {
            return EnvironmentType.STAGE;
        }

        // PRE_PROD is never returned here; names with none of the substrings give UNKNOWN.
        return EnvironmentType.UNKNOWN;
    }
}
