/*
 * Holds only string constants naming link relationships for part entries. For several
 * relationships, a *_VALUES array lists the accepted spellings, and the paired single constant is
 * taken from that array's first element. The remaining relationships have a single spelling each.
 */
package com.evrinex.seek.common;

public interface RelationshipTransformer {

	public static final String[] PART_ATOM_ENTRY_LINK_DESIGN_2D_VALUES = { "design-2d", "2d-design" };
	/**
	 * Read from index 0, so reordering the array changes this value; it is "design-2d" as written.
	 */
	public static final String PART_ATOM_ENTRY_LINK_DESIGN_2D = PART_ATOM_ENTRY_LINK_DESIGN_2D_VALUES[0];
	public static final String[] PART_ATOM_ENTRY_LINK_DESIGN_3D_VALUES = { "design-3d", "3d-design" };
	public static final String PART_ATOM_ENTRY_LINK_DESIGN_3D = PART_ATOM_ENTRY_LINK_DESIGN_3D_VALUES[0];
	/**
	 * Three spellings, including the generic "document", belong to the specification relationship.
	 */
	public static final String[] PART_ATOM_ENTRY_LINK_SPECIFICATION_VALUES = { "spec", "document", "3-part specification" };
	public static final String PART_ATOM_ENTRY_LINK_SPECIFICATION = PART_ATOM_ENTRY_LINK_SPECIFICATION_VALUES[0];
	public static final String[] PART_ATOM_ENTRY_LINK_BROCHURE_VALUES = { "brochure", "product brochure" };
	public static final String PART_ATOM_ENTRY_LINK_BROCHURE = PART_ATOM_ENTRY_LINK_BROCHURE_VALUES[0];
	/**
	 * "logo" is accepted as an alternative spelling, while "manuflogo" is the single constant.
	 */
	public static final String[] PART_ATOM_ENTRY_LINK_MANUF_LOGO_VALUES = { "manuflogo", "logo" };
	public static final String PART_ATOM_ENTRY_LINK_MANUF_LOGO = PART_ATOM_ENTRY_LINK_MANUF_LOGO_VALUES[0];
	public static final String[] PART_ATOM_ENTRY_LINK_THUMB_VALUES = { "thumb", "thumbnail" };
	public static final String PART_ATOM_ENTRY_LINK_THUMB = PART_ATOM_ENTRY_LINK_THUMB_VALUES[0];
	/**
	 * The plain "design" value has no alternatives and is separate from the 2D and 3D arrays.
	 */
	public static final String PART_ATOM_ENTRY_LINK_DESIGN = "design";
	public static final String PART_ATOM_ENTRY_LINK_WEB = "web";
	// Entry.self (when used as a relationship)
	public static final String PART_ATOM_ENTRY_LINK_SELF = "self";
	public static final String PART_ATOM_ENTRY_LINK_ALTERNATE = "alternate";
	/**
	 * The hosted thumbnail and logo variants are separate values, not members of the thumb or
	 * manuflogo arrays.
	 */
	public static final String PART_ATOM_ENTRY_LINK_THUMBHOSTED = "thumbhosted";
	public static final String PART_ATOM_ENTRY_LINK_MANUFLOGOHOSTED = "manuflogohosted";
	public static final String PART_ATOM_ENTRY_LINK_IDROP = "idrop";
	public static final String PART_ATOM_ENTRY_LINK_SOFT_SUPPORT_GUIDE = "software support guide";
	public static final String PART_ATOM_ENTRY_LINK_PRODUCT_CATALOG = "product catalog";
	public static final String PART_ATOM_ENTRY_LINK_OPERATING_INSTRUCTIONS = "operating instructions";
	public static final String PART_ATOM_ENTRY_LINK_PARTS_AND_ACCESS_INFO = "parts and accessories information";
	public static final String PART_ATOM_ENTRY_LINK_MAINTENANCE_INSTR = "maintenance instructions";
	public static final String PART_ATOM_ENTRY_LINK_PRODUCT_SUPPORT_INFO = "product support information";
	public static final String PART_ATOM_ENTRY_LINK_MAINTENANCE_AND_INST_INSTR = "maintenance and installation instructions";
	public static final String PART_ATOM_ENTRY_LINK_WARRANTY_INFORMATION = "warranty information";
	public static final String PART_ATOM_ENTRY_LINK_MSDS = "msds";
	public static final String PART_ATOM_ENTRY_LINK_INSTALLATION_INTR = "installation instructions";
	public static final String PART_ATOM_ENTRY_LINK_TECH_DATA_SHEET = "technical data sheet";
	public static final String PART_ATOM_ENTRY_LINK_MANUF_WEB = "manufweb";
	public static final String PART_ATOM_ENTRY_LINK_CONFIGURATOR = "configurator";
	public static final String PART_ATOM_ENTRY_LINK_VIA = "via";
	public static final String PART_ATOM_ENTRY_LINK_RELATED = "related";
	public static final String PART_ATOM_ENTRY_LINK_UNKNOWN = "unknown";
}
