/*
 * Adds type prefixes to ids across a canonical taxonomy, its mapped taxonomies and enumerations,
 * after re-linking each category tree to the parents its taxonomy reports. Categories and their
 * attributes are walked recursively from each root. A prefix is added only when it is missing, so
 * formatting categories again leaves their ids unchanged. The canonical taxonomy is handled first,
 * then each mapped one, then each enumeration; null arrays are skipped.
 */
package com.evrinex.seek.common.taxonomy.owl.exporter;

import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.taxonomy.CanonicalAttribute;
import com.evrinex.seek.common.taxonomy.CanonicalTaxonomy;
import com.evrinex.seek.common.taxonomy.Enumeration;
import com.evrinex.seek.common.taxonomy.MappedCategory;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.Taxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TaxonomyFormatter {

	public static void formatAll(CanonicalTaxonomy ct, MappedTaxonomy[] mts,
			Enumeration[] enums) {
		formatCanonical(ct);
		if (mts != null) {
			for (MappedTaxonomy mt : mts) {
				formatMapped(mt, ct);
			}
		}
		if (enums != null) {
			for (Enumeration e : enums) {
				formatEnum(e);
			}
		}
	}

	public static void formatCanonical(CanonicalTaxonomy ct) {
		TaxonomyCategory cat = ct.getRootCategory();
		// The tree is re-linked before ids are prefixed, so the parent lookup sees the ids as they
		// were.
		updateCategoryTree(ct, cat);
		updateCategoryIdRecurisive(cat, "C_", "A_", true);
	}

	private static void formatMapped(MappedTaxonomy mt, CanonicalTaxonomy ct) {
		TaxonomyCategory cat = mt.getRootCategory();
		updateCategoryTree(mt, cat);
		// Mapped categories get "MC_", the key for the taxonomy id and "_", so key K turns id 12
		// into MC_K_12; their attributes get "MA_".
		updateCategoryIdRecurisive(cat,
				"MC_" + MappedTaxName2KeyMapper.Name2Key.get(mt.getId()) + "_",
				"MA_", false);
	}

	private static void formatEnum(Enumeration e) {
		String origId = e.getId();
		// There is no check for an existing prefix here, so each call adds another "E_".
		e.setId("E_" + origId);
	}

	private static void updateCategoryIdRecurisive(TaxonomyCategory cc,
			String catHeader, String attrHeader, boolean isCan) {
		String id = cc.getId();
		if (!id.startsWith(catHeader)) {
			cc.setId(catHeader + id);
		}
		if (isCan) {
			formatCanAttributeId(cc, attrHeader);
		} else {
			formatMapAttributeId(cc, attrHeader);
		}
		ArrayList<TaxonomyCategory> children = cc.getChildren();
		if (children != null) {
			for (TaxonomyCategory tc : children) {
				updateCategoryIdRecurisive(tc, catHeader, attrHeader, isCan);
			}
		}
	}

	private static void formatCanAttributeId(TaxonomyCategory tc, String header) {
		Collection<CanonicalAttribute> cas = tc.getAttributes();
		if (cas != null) {
			for (CanonicalAttribute ca : cas) {
				String aid = ca.getId();
				if (!aid.startsWith(header)) {
					ca.setId(header + aid);
				}
				if (ca.getVariationNames() != null) {
					ca.genVariationId(header);
				}
			}
		}
	}

	private static void formatMapAttributeId(TaxonomyCategory tc, String header) {
		// Only MappedCategory nodes have their defined attributes prefixed; other category types
		// are left unchanged.
		if (tc instanceof MappedCategory) {
			MappedCategory mc = (MappedCategory) tc;
			HashMap<String, NormalizedAttribute> attrs = mc
					.getDefinedAttributes();
			for (Map.Entry<String, NormalizedAttribute> a : attrs.entrySet()) {
				String id = a.getValue().getId();
				if (!id.startsWith(header)) {
					a.getValue().setId(header + id);
				}
			}
		}
	}

	/**
	 * Moves a category under the parent its taxonomy resolves for its id when that differs from
	 * the current parent. It is added to that parent's children only if absent, so no duplicate
	 * entry appears, and then its own children are processed the same way.
	 */
	private static void updateCategoryTree(Taxonomy taxonomy, TaxonomyCategory cc) {
		TaxonomyCategory parent = cc.getParent(taxonomy, cc.getId());
		if (parent != null && cc.getParent() != parent) {
			cc.setParent(parent);
			if (!parent.getChildren().contains(cc)) {
				parent.addChild(cc);
			}
		}
		ArrayList<TaxonomyCategory> children = cc.getChildren();
		if (children != null) {
			for (TaxonomyCategory tc : children) {
				updateCategoryTree(taxonomy, tc);
			}
		}
	}

}
