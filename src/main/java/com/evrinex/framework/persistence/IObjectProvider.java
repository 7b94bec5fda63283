/*
 * Collects objects through add and returns them as a collection.
 */
package com.evrinex.framework.persistence;

import java.util.Collection;

public interface IObjectProvider {
    public void add(Object object);

    public Collection<Object> getObjects();
}
