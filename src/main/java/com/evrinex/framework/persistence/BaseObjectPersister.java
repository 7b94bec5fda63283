package com.evrinex.framework.persistence;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.annotation.PersistAttribute;
import com.evrinex.framework.persistence.annotation.PersistItem;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The abstract persister - the base class of the cloud specific persisters.  It acts as the business facade for objects which will be persisted to the cloud.
 * The fields to be serialized must have their accessor methods decorated with
 * METHOD:
 * 
 * @PersistItem
 * public String getId(){
 *     return this.id;
 * }
 * 
 * @PersistAttribute(name="displayname")
 * public String  getDisplayName(){
 *     return this.displayName;
 * }
 * 
 * 
 *
 */
public abstract class BaseObjectPersister implements IPersister {
	
	private static Logger logger = Logger
	.getLogger(BaseObjectPersister.class);
	
	/**
	 * Returns null rather than throwing when query is null. Otherwise it always asks the subclass
	 * for multiple results.
	 */
	@Deprecated
	public Collection<Object> deserialize(Class type, String query)
			throws PersistenceException {
		if (query == null) {
			logger.warn("Invalid query - cannot deserialize object.");
			return null;
		}
		return deserialize(true, type, query);
	}

	/**
	 * Same null-query guard as above, but the results go to the provider instead of being
	 * returned.
	 */
	public void deserialize(Class type, final String query, IObjectProvider provider)
			throws PersistenceException {
		if (query == null) {
			logger.warn("Invalid query - cannot deserialize object.");
			return;
		}
		deserialize(true, type, query, provider);
	}
	
	/**
	 * Call the dao-layer with this query
	 * @param multiple
	 * @param type
	 * @param query
	 * @return
	 * @throws PersistenceException
	 */
	protected abstract Collection<Object> deserialize(boolean multiple,
			Class type,
			String query)
			throws PersistenceException;
	
	protected abstract void deserialize(boolean multiple,
			Class type,
			String query, IObjectProvider provider)
			throws PersistenceException;
	
	/**
	 * Creates the domain object and stores it, after getting the persistence
	 * annotations from it.
	 * 
	 * @param persistable
	 * @throws PersistenceException
	 */
	public void serialize(Object persistable) throws PersistenceException {
		this.serialize(persistable, false);
	}

	/**
	 * Logs and returns without persisting when the object is null, has no item value, or has no
	 * non-null attributes. The update flag is passed through unchanged.
	 */
	public void serialize(Object persistable, boolean update)
			throws PersistenceException {
		if (persistable == null) {
			logger.warn("Invalid argument - Unable to persist null object");
			return;
		}

		String itemValue = getItemValue(persistable);
		
		if (itemValue == null || StringUtil.isEmpty(itemValue)) {
			logger.warn("Invalid item value - unable to persist object.");
			return;
		}

		// getAttributes returns null, not an empty list, when no annotated getter gives a value.
		List<PersistenceAttribute> attributes = getAttributes(persistable);
		
		if (attributes == null || attributes.size() == 0) {
			logger.warn("Invalid attribute set - unable to persist object");
			return;
		}
		serialize(persistable, itemValue, attributes, update);
	}
	
	/**
	 * Invoke the DAO with this information
	 * 
	 * @param persistable
	 * @param itemValue
	 * @param attributes
	 * @param update
	 * @throws PersistenceException
	 */
	protected abstract void serialize(Object persistable , Object itemValue,
			List<PersistenceAttribute> attributes, boolean update)
			throws PersistenceException;
	
	
	/**
	 * Get the item name from the annotation - assumes only one annotation per
	 * class
	 * 
	 * @param persistable
	 * @return
	 */
	protected String getItemName(Object persistable) {
		// A name is returned only when one public method carries both PersistItem and
		// PersistAttribute. If several do, the last in getMethods order wins, and the JDK leaves
		// that order unspecified.
		String itemName = null;
		Class c = persistable.getClass();
		AnnotatedElement elements[] = c.getMethods();

		if (elements != null) {
			for (AnnotatedElement element : elements) { // check top level
														// object
				Annotation annotation = element.getAnnotation(PersistItem.class);

				if (annotation instanceof PersistItem) {
					Annotation attrAnnotation = element
							.getAnnotation(PersistAttribute.class);

					if (attrAnnotation instanceof PersistAttribute) {
						PersistAttribute pattrAnnnotation = (PersistAttribute) attrAnnotation;
						itemName = pattrAnnnotation.name();
					}
				}
			}
		}
		return itemName;
	}

	/**
	 * Returns the toString of the first PersistItem getter that yields non-null. Getters that are
	 * inaccessible or throw are skipped, so the result is null if none qualifies.
	 */
	protected String getItemValue(Object persistable) {
		String itemValue = null;

		Class c = persistable.getClass();
		AnnotatedElement elements[] = c.getMethods();

		if (elements != null) {
			for (AnnotatedElement element : elements) { // check top level
														// object
				Annotation annotation = element.getAnnotation(PersistItem.class);

				if (annotation instanceof PersistItem) {
					if (element instanceof Method) {
						Method method = (Method) element;

						// Only names starting with "get" are read, so an annotated "is" getter is
						// ignored here.
						if (method.getName().startsWith("get")) {
							try {
								// A null argument array counts as no arguments, so the annotated
								// getter must take none.
								Object value = method.invoke(persistable, null);

								if (value != null) {
									itemValue = value.toString();
									break;
								}
							} catch (IllegalAccessException e) {
								continue;
							} catch (InvocationTargetException e) {
								continue;
							}
						}
					}
					 
				}
			}
		}
		return itemValue;
	}

	/**
	 * Loop through fields to get the value and name pairs of the fields to
	 * persist
	 * 
	 * @param persistable
	 * @return
	 */
	private List<PersistenceAttribute> getAttributes(Object persistable) {
		// Each named PersistAttribute getter is paired with its current value. Null values are
		// left out.
		List<PersistenceAttribute> attributes = null;
		Class c = persistable.getClass();
		AnnotatedElement elements[] = c.getMethods();
		
		if (elements != null) {
			for (AnnotatedElement element : elements) { // check top level
														// object
				Annotation annotation = element
				.getAnnotation(PersistAttribute.class);
				
				if (annotation instanceof PersistAttribute) {
					PersistAttribute attributeAnnotation = (PersistAttribute) annotation;
					String name = attributeAnnotation.name();
					
					if (name != null && !StringUtil.isEmpty(name)) {
						if (element instanceof Method) {
							Method method = (Method) element;
							
							if (method.getName().startsWith("get")) {
								 
								try {
									Object value = method.invoke(persistable, null);
									
									if (value != null) {
										if (attributes == null) {
											attributes = new ArrayList<PersistenceAttribute>();
										}
										
										PersistenceAttribute attribute = new PersistenceAttribute(
												name,
												value
										);
										attributes.add(attribute);
									}
								} catch (IllegalAccessException e) {
									continue;
								} catch (InvocationTargetException e) {
									continue;
								}
							}
						}
					}
				}
			}
		}
		return attributes;
	}
	
	/**
	 * Return the names of the persisted fields
	 * @param type
	 * @return
	 */
	protected Set<String> getAttributeNames(Class type){
		// Returns null, not an empty set, when nothing is named. Method names are not checked, so
		// names on setters count too; a name used on both getter and setter appears once.
		Set<String> attributes = null;
		AnnotatedElement elements[] = type.getMethods();
		
		if (elements != null) {
			for (AnnotatedElement element : elements) { // check top level
														// object
				Annotation annotation = element
				.getAnnotation(PersistAttribute.class);
				
				if (annotation instanceof PersistAttribute) {
					PersistAttribute attributeAnnotation = (PersistAttribute) annotation;
					String name = attributeAnnotation.name();
					
					if (name != null && !StringUtil.isEmpty(name)) {						
						if (attributes == null) {
							attributes = new HashSet<String>();
						}
						attributes.add(name);
					}
				}
			}
		}
		return attributes;
		
	}
	
	/**
	 * Return the names of the secure fields
	 * @param type
	 * @return
	 */
	protected Set<String> getSecureFields(Class type){
		// Never returns null. The set stays empty unless the encryption property is true and some
		// named attribute is marked secure.
		Set<String> attributes = new HashSet<String>();
		
		boolean bSecure = PropertiesManager.getProperties().getBooleanProperty("com.evrinex.persister.domain.encrypted",false);
	    if(bSecure){
			AnnotatedElement elements[] = type.getMethods();
			
			if (elements != null) {
				for (AnnotatedElement element : elements) { // check top level
															// object
					Annotation annotation = element.getAnnotation(PersistAttribute.class);
					
					if (annotation instanceof PersistAttribute) {
						PersistAttribute attributeAnnotation = (PersistAttribute) annotation;
						String name = attributeAnnotation.name();
						
						if (name != null && !StringUtil.isEmpty(name)) {
							if (attributeAnnotation.secure()) {
								attributes.add(name);
							}
						}
					}
				}
			}
	    }
		return attributes;
		
	}
	
	/**
	 * Get the attribute mapping for the specified object from its setter methods.
	 * This method is called on a POJO.
	 * 
	 * @param type
	 */
	protected HashMap<String, Method> getAttributeMapping(Class type) {
		
		// Maps attribute names to setters only. If two setters carry the same name, the later one
		// in getMethods order replaces the earlier.
		HashMap<String, Method> annotationMap = new HashMap<String, Method>();
		AnnotatedElement elements[] = type.getMethods();
		
		if (elements != null) {			
			for (AnnotatedElement element : elements) { // check top level
														// object
				Annotation annotation = element
				.getAnnotation(PersistAttribute.class);
				
				if (annotation instanceof PersistAttribute) {
					
					PersistAttribute attributeAnnotation = (PersistAttribute) annotation;
					
					String name = attributeAnnotation.name();
					
					if (name != null && !StringUtil.isEmpty(name)) {
						
						if (element instanceof Method) {
							
							Method method = (Method) element;
							
							if (method.getName().startsWith("set")) {
								annotationMap.put(name, method);
							}
						}
					}
				}
			}
		}
		return annotationMap;
	}

	/**
	 * Name-value pair representing the attribute to be persisted
	 */
	public class PersistenceAttribute {

		public String name;

		public Object value;
		
		public PersistenceAttribute(String name, Object value) {
			this.name = name;
			this.value = value;

		}
		
	}

}
