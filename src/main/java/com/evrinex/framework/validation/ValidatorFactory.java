package com.evrinex.framework.validation;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.plato.validation.CustomAttributeValidator;
import com.evrinex.plato.validation.EntryLinksValidator;
import com.evrinex.plato.validation.FeedValidator;
import com.evrinex.plato.validation.PartAtomXmlValidator;
import com.evrinex.plato.validation.xls.XlsValidationObject;
import com.evrinex.plato.validation.xls.XlsValidator;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * A Factory class for instantiate a instance of interface IValidator.
 * <p>
 * Applications should use this class to <B>create</B> an instance. The obtained instance can then be used to do validations.
 */
public final class ValidatorFactory {

	/**
	 * This method accepts a validation object and returns a list of validators that can be applied on the object.
	 *
	 * @param validationObject
	 * 						an object which is processor specific and can be validated
	 * @return
	 *
	 * @throws IllegalArgumentException
	 *
	 * @see IValidator
	 */
	public static List<IValidator> getValidators(ValidationObject validationObject) throws IllegalArgumentException {
		// Object container for validators
		List<IValidator> validators = new ArrayList<IValidator>();

		// Object that can be validated
		switch(validationObject.getType()) {
		case XLS_FILE_TYPE:
			// Every XLS_FILE_TYPE object must be an XlsValidationObject, or this cast throws
			// ClassCastException.
			validators.add(new XlsValidator(((XlsValidationObject)validationObject).getXlsTemplateType()));
			break;

		case FEED_TYPE:
			validators.add(new FeedValidator());
			break;

		case PART_ATOM_XML_STREAM_TYPE:
			validators.add(new PartAtomXmlValidator());
			break;

		case CUSTOM_ATTRIBUTE_TYPE:
			validators.add(new CustomAttributeValidator());
			break;

		case ENTRY_LINKS_TYPE:
			validators.add(new EntryLinksValidator());
			break;

		// UNKNOWN_TYPE and ENTRY_TYPE get an empty list, so ValidationUtil reports them as valid.
		default:
			break;
		}

		// return empty list of validators in case no validator is applicable for the validationObject, or return the initialized list
		return validators;
	}

	/**
	 * This method consults the properties bundle for getting the classname for the handler and instantiates the implementation class for that.
	 *
	 * @param key
	 * 			The key to lookup the properties bundle. It should translate to a class or interface.
	 * @param validationObject
	 * 			The constructor argument, or null to use the no-argument constructor.
	 * @return
	 * 			The Validator instance.
	 * @throws ValidatorException
	 */
	public static Validator getValidator(String key, Object validationObject) throws ValidatorException {
		String className = PropertiesManager.getProperties().getProperty(key);
		// A missing value, a blank value or the literal "null" are all rejected here.
		if(StringUtil.isEmpty(className)) {
			throw new ValidatorException("className is null for type: '" + key + "'");
		}

		try {
			return getValidator(Class.forName(className), validationObject);
		} catch (Exception e) {
			// Every failure, including a ValidatorException from the overload below, is rewrapped
			// with this message and the original cause.
			throw new ValidatorException("className not found: '"+ key + "', and className is: '"+ className + "'", e);
		}
	}

	/**
	 * Returns an instance of the given Validator class, built with the given argument
	 * or with the no-argument constructor if the argument is null.
	 */
	public static Validator getValidator(Class clazz, Object validationObject) throws ValidatorException {
		if (clazz == null) {
			throw new ValidatorException("clazz is null.");
		}

		try {
			if (validationObject == null) {
				// The class needs an accessible no-argument constructor and must implement
				// Validator. Otherwise the error is wrapped below.
				return (Validator) clazz.newInstance();
			} else {
				// getConstructor matches the exact runtime class of the argument and only public
				// constructors. A constructor declared with a supertype parameter is not found.
				Constructor cons = clazz.getConstructor(validationObject.getClass());
				return (Validator) cons.newInstance(validationObject);
			}

		} catch (Exception e) {
			throw new ValidatorException("clazz initialization exception: '"+ clazz.getName() + "'.", e);
		}
	}
}
