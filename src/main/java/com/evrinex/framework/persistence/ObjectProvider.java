package com.evrinex.framework.persistence;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implementation of an object provider.  Callers may specify the objects which are
 * returned by the provider.
 * 
 * @see com.evrinex.framework.persistence.IObjectProvider
 * @see com.evrinex.framework.persistence.BaseObjectPersister
 */
public class ObjectProvider implements IObjectProvider
{
    /**
     * The list is created once per provider and keeps insertion order and duplicates.
     */
    Collection<Object> objects = new ArrayList<Object> ();
    
    /**
     * Add an object to the provider
     * @param o
     */
    public void add(Object o)
    {
        objects.add(o);
    }
    
    /**
     * Return a collection of objects managed by the provider
     * @return collection of objects
     * @see com.evrinex.framework.persistence.IObjectProvider#getObjects()
     */
    public Collection<Object> getObjects()
    {
        // The live list is returned, so later add calls also show up in a collection already
        // handed out.
        return objects;
    }
}
