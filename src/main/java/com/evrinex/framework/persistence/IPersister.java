/*
 * Defines saving objects, optionally as an update, and loading entities of a class by query string
 * or by property map. Results either go into a supplied IObjectProvider or come back as a
 * collection.
 */
package com.evrinex.framework.persistence;

import com.evrinex.framework.exception.PersistenceException;

import java.util.Collection;
import java.util.Map;

public interface IPersister {

    public void serialize(Object object) throws PersistenceException;

    public void serialize(Object object, boolean update) throws PersistenceException;

    public void deserialize(Class entityClass, String query, IObjectProvider resultHolder)
            throws PersistenceException;

    public void deserialize(Class entityClass, Map<String, String> properties,
            IObjectProvider resultHolder) throws PersistenceException;

    public Collection<Object> deserialize(Class entityClass, String query)
            throws PersistenceException;
}
