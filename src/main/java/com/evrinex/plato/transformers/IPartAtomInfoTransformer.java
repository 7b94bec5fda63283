/*
 * Defines the transformer that yields the part atom entries consumed by
 * DragonFlyPartAtomGenerator, along with integer column codes and two attribute names. An
 * implementation receives an IPartAtomSourceReader and company details through its setters and
 * builds entries in getEntries. The generator calls the overload that takes an
 * IValidationInfoProvider.
 */
package com.evrinex.plato.transformers;

import com.evrinex.framework.validation.IValidationInfoProvider;
import com.evrinex.seek.common.RelationshipTransformer;
import com.evrinex.seek.common.entry.Entry;

import java.util.ArrayList;

public interface IPartAtomInfoTransformer extends RelationshipTransformer {
	/**
	 * Interface fields are implicitly public static final, so these are shared constants. The
	 * codes run from 0 to 43 but skip 5 and 15 to 18, so they do not form a contiguous range.
	 */
	public final int PART_ATOM_ENTRY_ID = 0;
	public final int PART_ATOM_CATEGORY_SCHEMA = 1;
	public final int PART_ATOM_CATEGORY_TERM = 2;
	public final int PART_ATOM_CATEGORY_LABEL = 3;
	public final int PART_ATOM_PART_FAMILY_SUBPART = 4;
	public final int PART_ATOM_MANUFACTURER = 6;
	public final int PART_ATOM_PART_NO = 7;
	public final int PART_ATOM_ENTRY_TITLE = 8;
	public final int PART_ATOM_ENTRY_CONTENT = 9;
	public final int PART_ATOM_ENTRY_SUMMARY = 10;
	public final int PART_ATOM_ENTRY_LINK = 11;
	public final int PART_ATOM_ENTRY_LINK_WEB = 12;
	public final int PART_ATOM_ENTRY_LINK_THUMB_URL = 13;
	public final int PART_ATOM_ENTRY_LINK_DESIGN = 14;
	public final int PART_ATOM_ENTRY_LINK_MANUF_WEB_URL = 19;
	public final int PART_ATOM_ENTRY_LINK_MANUF_LOGO_URL = 20;
	public final int PART_ATOM_DESIGN_LINK_TITLE = 21;
	public final int PART_ATOM_DESIGN_FILE_URL = 22;
	public final int PART_ATOM_DESIGN_FILE_TYPE = 23;
	public final int PART_ATOM_DESIGN_FILE_PRODUCT_NAME = 24;
	public final int PART_ATOM_DESIGN_FILE_PRODUCT_VERSION = 25;
	public final int PART_ATOM_DESIGN_FILE_PRODUCT_UNIT = 26;
	public final int PART_ATOM_DESIGN_FILE_PRODUCT_SCALE = 27;
	public final int PART_ATOM_ENTRY_LINK_REL = 28;
	public final int PART_ATOM_MANUF_PART_NO = 29;
	public final int PART_ATOM_DESIGN_FILE_VIEWS = 30;
	public final int PART_ATOM_PARENT_FAMILY_OR_PART = 31;
	public final int PART_ATOM_PRODUCT_WEB_PAGE = 32;
	public final int PART_ATOM_LINK_SECONDARY_IMAGE_CAPTION = 33;
	public final int PART_ATOM_LINK_SECONDARY_IMAGE_URL = 34;
	public final int PART_ATOM_ADA_COMPLIANT = 35;
	public final int PART_ATOM_LEED_CREDITS = 36;
	public final int PART_ATOM_ITEM_TYPE = 37;

	/**
	 * From 38 on, the codes continue the same sequence even though some names lack the PART_ATOM_
	 * prefix.
	 */
	public final int ENTRY_IS_LIGHT_HOUSE = 38;
	public final int PART_ATOM_ENTRY_LINK_REL_STR = 39;
	public final int PART_ATOM_SUPPLIER = 40;
	public final int PART_ATOM_SUPPLIER_LOGO_URL = 41;
	public final int PART_ATOM_SUPPLIER_WEB_URL = 42;
	public final int PART_ATOM_SUPPLIER_PART_NO = 43;
	/**
	 * Unlike the int codes above, these constants hold attribute names as strings.
	 */
	public final static String PART_ATOM_LEED_CREDITS_STR = "LEED_Credits";
	public final static String PART_ATOM_ADA_COMPLIANT_STR = "ADA_Compliant";

	public void setPartAtomSourceReader(IPartAtomSourceReader partAtomSourceReader);

	public void setCompanyInformation(String feedID,
			String companyName);

	public ArrayList<Entry> getEntries() throws Exception;

	/**
	 * This is the overload DragonFlyPartAtomGenerator calls; a null or empty result there stops
	 * generation with an exception.
	 */
	public ArrayList<Entry> getEntries(
			IValidationInfoProvider validationInfoProvider) throws Exception;

}
