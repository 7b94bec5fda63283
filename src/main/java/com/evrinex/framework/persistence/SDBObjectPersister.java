package com.evrinex.framework.persistence;

import com.amazonaws.sdb.AmazonSimpleDBException;
import com.amazonaws.sdb.model.Attribute;
import com.amazonaws.sdb.model.Item;
import com.amazonaws.sdb.model.QueryWithAttributesResult;
import com.amazonaws.sdb.model.ReplaceableAttribute;
import com.amazonaws.sdb.util.AmazonSimpleDBUtil;
import com.evrinex.framework.api.amazon.sdb.PutAttributes;
import com.evrinex.framework.api.amazon.sdb.Query;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Entry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation of the {<b>IPersister</b>} interface which implements
 * access to Amazon's SimpleDB.
 * 
 * All methods marked as <code>protected</code> are designed to be used
 * internally so that the developer may override their functionality when
 * creating their own implementation of IPersister. Otherwise, the 
 * developer should refrain from using the <code>protected</code> methods within
 * their source code.
 * 
 * The domain where entities will be persisted is determined by the 
 * 'com.evrinex.persister.domain' system property.
 * 
 * @see com.evrinex.framework.persistence.IPersister
 */
public class SDBObjectPersister extends BaseObjectPersister 
{
    private static Logger logger = Logger.getLogger(SDBObjectPersister.class);
    
    /**
     * Deserialize an object using a full implementation of SimpleDB query strings.
     * @param impl      determine whether or not to perform exact match when
     *                  running the query.
     * @param type      the expected type of object to return
     * @param query     the query data
     * @param provider  implementation of IObjectProvider
     * @throws PersistenceException thrown
     */
    @Override
    protected void 
    deserialize(boolean impl, Class type, String query, IObjectProvider provider) 
    throws PersistenceException
    {
        try {
            Query queryRequest = new Query();
            // A null query is sent through unchanged, with no item-type filter. For type Entry and
            // query "['id' = '123']" the sent query is "['id' = '123'] intersection
            // ['_sdb_item_type_' = 'Entry']".
            String newQuery = query;
            if ( query != null ) {
                newQuery = getQueryWithItemType(type, query);
            }
            QueryWithAttributesResult queryResult = queryRequest.queryWithAttributes(getDomain(), newQuery);
            
            /*
             * Get the attribute mapping from the specified object type.
             * This will be used to configure the appropriate set methods 
             * so that attribute data can be translated from Strings into
             * the specified type.
             */
            HashMap<String, Method> map = getAttributeMapping(type);

            List<Item> itemList = queryResult.getItem();            
            for ( Item item : itemList ) {
                // The type needs an accessible no-argument constructor. One new object is built
                // per returned item.
                Object object = type.newInstance();
                List<Attribute> attributeList = item.getAttribute();
                for ( Attribute attr : attributeList ) {
                    // Stored attributes with no mapped setter are ignored, so extra attributes do
                    // not stop the read.
                    Method method = map.get(attr.getName());
                    if ( method == null ) {
                        continue;
                    }
                    
                    Object value = getValueObject(attr.getValue(), method);
                    // A null value leaves the field at its constructed default. An unparseable
                    // date gives null here.
                    if ( value == null ) {
                        continue;
                    }

                    Object[] values = { value };
                    // Each mapped setter takes exactly one argument.
                    method.invoke(object, values);
                }
                // Items are added one at a time. If a later item fails, the provider still holds
                // the ones already built.
                provider.add(object);
            }
        } catch (IllegalArgumentException ex) {
            throw new PersistenceException("Unable to deserialize object - illegal argument.", ex);
        } catch (InvocationTargetException ex) {
            throw new PersistenceException("Unable to deserialize object - invocation error.", ex);
        } catch (AmazonSimpleDBException ex) {
            throw new PersistenceException("Amazon SimpleDB Exception thrown during Query request.", ex);
        } catch (InstantiationException ex) {
            throw new PersistenceException("Unable to instantiate object.", ex);
        } catch (IllegalAccessException ex) {
            throw new PersistenceException("Unable to deserialize object - illegal access.", ex);
        }
    }      
          
    /**
     * Deserialize an object using a full-implementation of SimpleDB query strings.
     * @param impl      determine whether or not to perform exact match when
     *                  running the query.
     * @param type      the expected type of object to return
     * @param query     the query data
     * @return          Collection of objects of the implementation specified
     * @throws PersistenceException thrown
     */
    @Override
    protected Collection<Object> 
    deserialize(boolean impl, Class type, String query) 
    throws PersistenceException
    {
        // A fresh provider is used per call, so the collection holds only this query's results.
        ObjectProvider provider = new ObjectProvider();
        deserialize(impl, type, query, provider);
        return provider.getObjects();
    }
      
    /**
     * Serialize the specified persistableObject into the repository.
     * @param persistable       uniquely identifying object for entity to be 
     *                          persisted
     * @param itemValue         a value associated with the persistable
     *                          object used to uniquely identify a specific
     *                          entity that is persisted.
     * @param attributes        list of name/value data attributes that are
     *                          attached to the entity being persisted (if
     *                          any)
     * @param update            marks if this update is an update operation or
     *                          else overwrite all existing information with
     *                          the newly provided information.
     * @throws PersistenceException thrown
     */
    @Override
    protected void
    serialize(Object persistable, Object itemValue, List<PersistenceAttribute> attributes, boolean update)
    throws PersistenceException {
        try {
            String domain = getDomain();
            if ( StringUtil.isEmpty(domain) ) {
                throw new PersistenceException("Invalid domain specified.");
            }
            List<ReplaceableAttribute> attrs = new ArrayList<ReplaceableAttribute>();
            // Every item carries the simple class name as a type marker, and getQueryWithItemType
            // filters on it. Classes with the same simple name in different packages share the
            // marker.
            ReplaceableAttribute itemType = 
                new ReplaceableAttribute()
                .withName("_sdb_item_type_")
                .withValue(persistable.getClass().getSimpleName())
                .withReplace(update);
            attrs.add(itemType);
            
            for ( PersistenceAttribute attr : attributes ) {
                // Numbers and dates are encoded so that their string order matches their value
                // order in queries.
                String value = getValueString(attr.value);
                ReplaceableAttribute attribute = 
                    new ReplaceableAttribute()
                    .withName(attr.name)
                    .withValue(value)
                    .withReplace(update);
                attrs.add(attribute);
            }
            PutAttributes request = new PutAttributes();
            // The item name is the simple class name plus the item value. For Entry and "123" it
            // is "Entry_123". itemValue must be non-null.
            String itemId = String.format("%1$s_%2$s", 
                                          persistable.getClass().getSimpleName(),
                                          itemValue.toString());
            request.put(domain, itemId, attrs);
        } catch (AmazonSimpleDBException ex) {
            throw new PersistenceException("Amazon SimpleDB Exception thrown during PutAttributes request.", ex);
        }
    }
    
    public void deserialize(Class type, Map<String, String> query, IObjectProvider provider) throws PersistenceException {
        throw new PersistenceException("Not implemented yet");
    }

    /**
     * Get the data object using the java type specified in <code>Method</code>
     * @param value SimpleDB data value (as a <code>String</code>)
     * @param method java method of the object being persisted
     * @return object translated through the appropriate parameter.
     */
    protected Object getValueObject(String value, Method method) {
        Object val = null;
        // Only a single-parameter setter is expected. With several parameters, the last parameter
        // type decides the value.
        Class[] classes = method.getParameterTypes();
        for ( Class clazz : classes ) {
            if ( clazz.getName().equals(String.class.getName()) ) {
                val = value;
            } else if ( clazz.getName().equals(Integer.TYPE.getName()) ||
                        clazz.getName().equals(Integer.class.getName())
            ) {
                val = new Integer(AmazonSimpleDBUtil.decodeZeroPaddingInt(value));
            } else if ( clazz.getName().equals(Float.TYPE.getName()) ||
                        clazz.getName().equals(Float.class.getName())
            ) {
                val = new Float(AmazonSimpleDBUtil.decodeZeroPaddingFloat(value));
            } else if ( clazz.getName().equals(Double.TYPE.getName()) ||
                        clazz.getName().equals(Double.class.getName())
            ) {
                // Doubles are written at full precision in the zero-padded plain form of floats, so
                // values written either way read back.
                val = new Double(Double.parseDouble(value));
            } else if ( clazz.getName().equals(Date.class.getName()) ) {
                try {
                    // A date returns at once. On a parse failure, execution falls through to
                    // return null, and the caller skips the attribute.
                    return AmazonSimpleDBUtil.decodeDate(value);
                } catch (ParseException ex) {
                    logger.warn("Unable to parse date format");
                }
            } else if ( clazz.getName().equals(Boolean.TYPE.getName()) || 
                        clazz.getName().equals(Boolean.class.getName())
            ) {
                // "true" in any letter case gives true. Any other text, including null, gives
                // false.
                val = new Boolean(value);
            } else {
                // This unchecked exception is not wrapped by deserialize, so it reaches the caller
                // as is.
                throw new UnsupportedOperationException("Not supported yet.");
            }        
        }
        return val;
    }
    
    /**
     * Get the SimpleDB attribute value given the java value of the object
     * 
     * @param value clas-level object which is serialized into a <code>String</code>
     * @return <code>String</code> object which is used to store attribute data
     */
    protected String getValueString(Object value) {
        // Every number is padded to the same width so stored values compare correctly as strings.
        // Changing the width breaks comparisons against existing data.
        int maxNumDigits = 20;
        if ( value instanceof Integer ) {
            return AmazonSimpleDBUtil.encodeZeroPadding(((Integer)value).intValue(), maxNumDigits);
        } else if ( value instanceof Float ) {
            return AmazonSimpleDBUtil.encodeZeroPadding(((Float)value).floatValue(), maxNumDigits);
        } else if ( value instanceof Double ) {
            // The float encoding would cut a double to float precision: the same padded plain form
            // is built from the full value.
            String plain = BigDecimal.valueOf(Math.abs(((Double)value).doubleValue())).toPlainString();
            StringBuilder padded = new StringBuilder(((Double)value).doubleValue() < 0 ? "-" : "");
            for ( int i = plain.indexOf('.') < 0 ? plain.length() : plain.indexOf('.'); i < maxNumDigits; i++ ) {
                padded.append('0');
            }
            return padded.append(plain).toString();
        } else if ( value instanceof Date ) {
            return AmazonSimpleDBUtil.encodeDate((Date)value);
        } else {
            // Strings, booleans and other types are stored by toString. A null value throws
            // NullPointerException.
            return value.toString();
        }
    }
    
    /**
     * Get the new query with the item type information stored.
     * @param type      type of item to search for
     * @param query     query used to locate entity
     * @return          sdb query
     */
    protected String getQueryWithItemType(Class type, String query)
    {
        return String.format("%1$s intersection ['_sdb_item_type_' = '%2$s']", query, type.getSimpleName());
    }

    /**
     * Get the domain where persisted entities are stored.
     * @return developer-defined namespace where entity is stored.
     */
    protected String getDomain()
    {
        // The property is read on every call, so a change takes effect on the next operation. An
        // unset property gives null, which serialize rejects.
        String domain = PropertiesManager.getProperties().getProperty("com.evrinex.persister.domain");
        logger.info("Using persistence domain: " + domain);
        return  domain;
    }    
    
    public static void main(String[] args) {
        try {
            Entry entry = new Entry();
            entry.setId("123");
            entry.setFeedId("feedid");
            IPersister persister = PersisterFactory.getInstance();
            if ( persister == null ) {
                logger.warn("Unable to persist object: no persister configured.");
                return;
            }
            persister.serialize(entry);
            persister.deserialize(Entry.class, "['id' = '123']");
        } catch (PersistenceException ex) {
            logger.warn("Unable to persist object: " + ex.getMessage());
        }
    }
}
