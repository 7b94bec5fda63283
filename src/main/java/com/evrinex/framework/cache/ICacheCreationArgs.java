package com.evrinex.framework.cache;

/**
 * The interface class for cache objects which need parameters for their proper
 * creation.
 */
public interface ICacheCreationArgs {
    // A marker interface.
}
