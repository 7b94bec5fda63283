package com.evrinex.internalservices.contactme.persistence;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.IObjectProvider;
import com.evrinex.framework.persistence.ObjectProvider;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.internalservices.contactme.model.ContactMeInfoHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * HibernateDao to persist ContactMeObjects.
 */
public class HibernateContactMeInfoPersister extends HibernateDaoSupport implements IContactMeInfoPersister {
    private static final Logger LOGGER = Logger.getLogger(HibernateDaoSupport.class);

    private static final String CONTACT_ME_TABLE_QUERY_BASE = "from " + ContactMeInfoHolder.class.getSimpleName()
            + " where ";
    private static final String IP_ADDRESS_FIELD_NAME = "ipAddress";

    /**
     * Retrieves the ContactMeInfoHolders saved for the given IP address.
     */
    public List<ContactMeInfoHolder> getContactMeInfoHoldersFromIPAddress(String ipaddress) throws PersistenceException {
        if (StringUtil.isEmpty(ipaddress)) {
            return null;
        }
        return getInfoHoldersFromParam(IP_ADDRESS_FIELD_NAME, ipaddress);
    }

    /**
     * Saves the given contact me info holder to the database.
     */
    public void saveContactMeInfoHolder(ContactMeInfoHolder infoHolder) throws PersistenceException {
        // Do not save an empty contact person.
        if (infoHolder == null) {
            LOGGER.warn("Null infoHolder passed.");
            return;
        }

        serialize(infoHolder);
    }

    public void deserialize(Class type, String query, IObjectProvider provider) throws PersistenceException {

        if ((StringUtil.isEmpty(query)) || (provider == null)) {
            throw new PersistenceException("Query string is null or object provider is null");
        } else {
            List deserializedObjects = getHibernateTemplate().find(query);
            if ((deserializedObjects == null) || (deserializedObjects.isEmpty())) {
                LOGGER.info("No objects found for the query q= " + query);
                return;
            }

            for (Object deserializedObject : deserializedObjects) {
                if (type.isInstance(deserializedObject)) {
                    provider.add(deserializedObject);
                }
            }
        }
    }

    public void deserialize(Class type, Map<String, String> query, IObjectProvider provider)
            throws PersistenceException {
        deserialize(type, buildQueryFromMap(query), provider);
    }

    public Collection<Object> deserialize(Class type, String query) throws PersistenceException {
        IObjectProvider objectProvider = new ObjectProvider();
        deserialize(type, query, objectProvider);
        return objectProvider.getObjects();
    }

    public void serialize(Object persistable) throws PersistenceException {
        serialize(persistable, false);
    }

    public void serialize(Object persistable, boolean update) throws PersistenceException {
        try {
            getHibernateTemplate().saveOrUpdate(persistable);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Queries the db for the info holders whose field has the given value.
     * 
     * @param fieldName
     *            the field name to search by
     * @param fieldValue
     *            the value of the field to search by
     * 
     * @return the matching info holders, or null if none were found.
     * @throws PersistenceException
     */
    private List<ContactMeInfoHolder> getInfoHoldersFromParam(String fieldName, String fieldValue)
            throws PersistenceException {
        // Query the database.
        Map<String, String> map = new HashMap<String, String>();
        map.put(fieldName, fieldValue);
        return getInfoHoldersFromParam(map);
    }

    /**
     * Queries the db for the info holders matching all the given field values.
     * 
     * @param nameValueMap
     *            field names mapped to the values to search.
     * @return the matching info holders, or null if none were found.
     * @throws PersistenceException
     */
    private List<ContactMeInfoHolder> getInfoHoldersFromParam(Map<String, String> nameValueMap)
            throws PersistenceException {
        IObjectProvider objProvider = new ObjectProvider();

        this.deserialize(ContactMeInfoHolder.class, nameValueMap, objProvider);
        Collection<Object> objects = objProvider.getObjects();

        if (objects == null || objects.isEmpty()) {
            return null;
        }

        List<ContactMeInfoHolder> contactMeInfoHolderList = new ArrayList<ContactMeInfoHolder>(objects.size());

        for (Object object : objects) {
            contactMeInfoHolderList.add((ContactMeInfoHolder) object);
        }

        return contactMeInfoHolderList;
    }

    /**
     * Builds a Hibernate query from a Map of fields.
     * 
     * @param queryMap
     *            A map of fields to field values
     * @return a Hibernate query to retrieve the object from the map
     */
    private static String buildQueryFromMap(Map<String, String> queryMap) {

        if ((queryMap == null) || queryMap.isEmpty()) {
            return null;
        }

        StringBuilder builder = new StringBuilder(CONTACT_ME_TABLE_QUERY_BASE);

        int counter = 0;

        // add each field to the query.
        for (Map.Entry<String, String> queryKeyValue : queryMap.entrySet()) {

            // skip blank values, but still use the fields that are set
            if (StringUtil.isEmpty(queryKeyValue.getValue())) {
                continue;
            }

            builder.append(queryKeyValue.getKey());
            builder.append(" = ");
            // quotes inside the value are doubled so they stay part of the literal
            builder.append("'" + queryKeyValue.getValue().replace("'", "''") + "'");

            if (counter < (queryMap.size() - 1)) {
                builder.append(" and ");
            }

            counter++;
        }

        return builder.toString();
    }
}
