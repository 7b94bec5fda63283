package com.evrinex.fingerprint.persistence;

import com.evrinex.fingerprint.model.Persistable;
import com.evrinex.framework.exception.PersistenceException;

/**
 * Data access layer object for persistent fingerprint.
 * 
 */
public interface FingerprintDao {
    /**
     * Persist the content fingerprint, either Feed or Item only.
     * 
     * @param o -
     * @return if the input is already saved, then ignore it and will only return it with generated information
     *         (the corresponding related objects must have been persistented already); otherwise, it will
     *         persist it with all other related objects (with generated information as well).
     * @throws PersistenceException - when persistence error happens.
     * @throws UnsupportedOperationException - when feed id is missing.
     */
    public Persistable persist(Persistable o) throws PersistenceException, UnsupportedOperationException;
}
