/*
 * Turns the entries produced by an IPartAtomInfoTransformer into a written part atom file.
 * generatePartAtom fetches the entries and rejects a null transformer or an empty result. It then
 * rewrites the entries in memory from the locale mappings and hands the list to
 * DragonFlyPartAtomWriter. The mappings are keyed first by family or part id and then by attribute
 * display name, the same shape DragonFlyPartAtomLocaleInfoReader builds. When mappings exist,
 * titles, summaries and attributes are overridden from them. When there are none, each title
 * becomes an "Item Name" attribute and every attribute whose display name starts with "fp" gets a
 * Display_ copy.
 */
package com.evrinex.plato.transformers;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.validation.IValidationInfoCollector;
import com.evrinex.framework.validation.IValidationInfoProvider;
import com.evrinex.framework.validation.ValidationObject;
import com.evrinex.framework.validation.ValidationUtil;
import com.evrinex.plato.partatom.DragonFlyPartAtomWriter;
import com.evrinex.plato.validation.PartAtomValidationInfoHolder;
import com.evrinex.plato.validation.PartAtomXmlValidationObject;
import com.evrinex.seek.common.entry.Attribute;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.PrimitiveAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Reads PartAtom entries from the data source, applies locale overrides and
 * generates the PartAtom file.
 * 
 */
public class DragonFlyPartAtomGenerator {
	private static final Logger LOGGER = Logger
			.getLogger(DragonFlyPartAtomGenerator.class);

	/**
	 * Generate part atom file
	 * 
	 * @throws Exception
	 */
	public static void generatePartAtom(String filePath, String dataFilePath,
			String FP_propertyfilePath,
			IPartAtomInfoTransformer partAtomInfoTransformer,
			HashMap<String, HashMap<String, String>> localeMappings,
			IValidationInfoCollector validationInfoCollector,
			IValidationInfoProvider validationInfoProvider) throws Exception {
		// Declared outside the try so the finally block can clear the list whether writing
		// succeeds or throws.
		ArrayList<Entry> entriesInPartAtom = null;
		try {
			if (partAtomInfoTransformer == null)
				throw new IllegalArgumentException(
						"Null IPartAtomInfoTransformer");

			entriesInPartAtom = partAtomInfoTransformer
					.getEntries(validationInfoProvider);

			// A null or empty list stops generation before any file is written.
			if (entriesInPartAtom == null || entriesInPartAtom.size() <= 0)
				throw new Exception(
						"No entry information found in the part atom data source");

			// remove all entry validation messages
			if (validationInfoProvider instanceof PartAtomValidationInfoHolder)
				((PartAtomValidationInfoHolder) validationInfoProvider)
						.removeEntryValidationMessages();

			LOGGER.info(String.format("Number of entries in part atom = %d",
					entriesInPartAtom.size()));

			// Must run before writePartAtom, because it changes in place the titles, summaries and
			// attribute collections that the writer then reads.
			OverrideForLocaleMappings(entriesInPartAtom, localeMappings);

			DragonFlyPartAtomWriter.writePartAtom(filePath, dataFilePath,
					FP_propertyfilePath, entriesInPartAtom);

		} catch (Exception e) {
			throw e;
		} finally {
			// The list is cleared both on success and after an exception.
			if (entriesInPartAtom != null) {
				entriesInPartAtom.clear();
				entriesInPartAtom = null;
			}
		}
	}

	private static void validateRawPartAtom(String partAtomFilePath,
			IValidationInfoCollector validationInfoCollector) {
		ValidationObject partAtomXmlValidationObject = new PartAtomXmlValidationObject(
				partAtomFilePath);
		ValidationUtil.validate(partAtomXmlValidationObject,
				validationInfoCollector);
	}

	/**
	 * The two modes are exclusive. A non-null, non-empty map runs only the override loop and
	 * returns; otherwise each title is copied into an Item Name attribute and fp attributes get
	 * Display_ copies. In either mode only entries whose item is a Family are touched.
	 */
	private static void OverrideForLocaleMappings(
			ArrayList<Entry> entriesInPartAtom,
			HashMap<String, HashMap<String, String>> localeMappings) {
		if (localeMappings != null && !localeMappings.isEmpty()){
			for (Entry entry : entriesInPartAtom) {
				if (entry.getItem() instanceof Family) {
					Family family = (Family) entry.getItem();
					// A family id with no row keeps its title, summary and attributes, but its
					// parts are still looked up by their own ids below.
					HashMap<String, String> localMapping = localeMappings
							.get(family.getId());
					if (localMapping != null) {
						// Item Name and Detail Description stay in localMapping, so
						// changeOverridedAttributes also sets or adds them as attributes besides
						// the title and summary.
						if (localMapping.containsKey("Item Name"))
							entry.setTitle(localMapping.get("Item Name"));
						if (localMapping.containsKey("Detail Description"))
							entry.setSummary(localMapping
									.get("Detail Description"));
						changeOverridedAttributes(
								family.getPrimitiveAttributes(), localMapping);
					}
					// A part id missing from the map yields null, which changeOverridedAttributes
					// ignores.
					if (family.getParts() != null)
						for (Part part : family.getParts())
							changeOverridedAttributes(
									part.getPrimitiveAttributes(),
									localeMappings.get(part.getId()));
				}
			}
			return;
		}
		
		for (Entry entry : entriesInPartAtom) {
			if (entry.getItem() instanceof Family) {
				Family family = (Family) entry.getItem();
				// if there is a Family entry
				if (!StringUtil.isEmpty(entry.getTitle())) {
					PrimitiveAttribute attrItemName = new PrimitiveAttribute();
					attrItemName.setDisplayName("Item Name");
					attrItemName
							.setName(DragonFlyPartAtomInfoTransformer
									.rectifyCustomAttributeName("Item Name"));
					setAttributeValues(attrItemName, new String[] { entry
							.getTitle() });
					family.getPrimitiveAttributes().add(attrItemName);
				}
				changeOverridedFamilyAttributes(family.getPrimitiveAttributes());
				
				
				if (family.getParts() != null)
					for (Part part : family.getParts()) {
						if (!StringUtil.isEmpty(part.getTitle())) {
							PrimitiveAttribute arItemName = new PrimitiveAttribute();
							arItemName.setDisplayName("Item Name");
							arItemName
									.setName(DragonFlyPartAtomInfoTransformer
											.rectifyCustomAttributeName("Item Name"));
							setAttributeValues(arItemName,
									new String[] { part.getTitle() });
							part.getPrimitiveAttributes().add(arItemName);
						}
						// A failure on one part is logged and the loop moves on to the next part,
						// whereas a failure in the family's own call above propagates to
						// generatePartAtom.
						try{
							changeOverridedFamilyAttributes(part.getPrimitiveAttributes());
						}catch(Exception e){
							LOGGER.error("Exception caught while appending Display_ family properties to product", e);
						}
					}
			}
		}
	}

	/**
	 * Replaces the values of attributes already present in the family/part
	 * with the values from the locale file, and adds every attribute of the
	 * locale file that the family/part doesn't have yet.
	 */
	private static void changeOverridedAttributes(
			Collection<PrimitiveAttribute> attrs,
			HashMap<String, String> mappings) {
		if (attrs == null || mappings == null)
			return;

		// Each value is split on '|'. For example, "Red|Blue" under "Color" gives two sub-values,
		// while "Red" stays a single string value; split drops trailing empty pieces, so "Red|"
		// also gives one value.
		for (String mappingKey : mappings.keySet()) {
			boolean familyContainsThisAttr = false;
			String[] values = mappings.get(mappingKey).split("\\|");
			// Only the first attribute with a matching display name is updated.
			for (PrimitiveAttribute attr : attrs) {
				// the display names are the same but do a ignoring case equals
				if (mappingKey.equalsIgnoreCase(attr.getDisplayName())) {
					familyContainsThisAttr = true;
					setAttributeValues(attr, values);
					break;
				}
			}

			if (!familyContainsThisAttr) {
				PrimitiveAttribute attr = new PrimitiveAttribute();
				attr.setDisplayName(mappingKey);
				// A newly added attribute gets its internal name from rectifyCustomAttributeName
				// applied to the mapping key.
				attr.setName(DragonFlyPartAtomInfoTransformer
						.rectifyCustomAttributeName(mappingKey));
				setAttributeValues(attr, values);
				attrs.add(attr);
			}

		}
	}
	
	private static void changeOverridedFamilyAttributes(Collection<PrimitiveAttribute> attrs) {
		if (attrs == null)
			return;

		// Copies are collected separately and added after the loop, since adding to attrs while
		// iterating it would break the iteration for standard Java collections.
		Collection<PrimitiveAttribute> attrCollections = new ArrayList<PrimitiveAttribute>();
		for (PrimitiveAttribute attr : attrs) {
			// The prefix test ignores case, so "FP_Color" with value "Red" gains
			// "Display_FP_Color" holding "Red".
			if (attr.getDisplayName().toLowerCase().startsWith("fp")) {
				PrimitiveAttribute ar = new PrimitiveAttribute();
				ar.setDisplayName("Display_" + attr.getDisplayName());
				ar.setName(DragonFlyPartAtomInfoTransformer
						.rectifyCustomAttributeName("Display_"
								+ attr.getDisplayName()));
				setAttributeValues(ar, attr.getValues());
				attrCollections.add(ar);
			}
		}
		if(!attrCollections.isEmpty())
			attrs.addAll(attrCollections);
	}

	private static void setAttributeValues(PrimitiveAttribute attr,
			String[] values) {
		// A single value becomes the attribute's string value; several become a list of child
		// PrimitiveAttributes, one per value and in order. A zero-length array also takes the list
		// branch and sets an empty list.
		if (values.length == 1)
			attr.setStringValue(values[0]);
		else {
			ArrayList<Attribute> attrList = new ArrayList<Attribute>();
			for (String value : values) {
				PrimitiveAttribute subattr = new PrimitiveAttribute();
				attrList.add(subattr);
				subattr.setStringValue(value);
			}
			attr.setAttributesList(attrList);
		}
	}
}
