/*
 * Holds the helpers shared by the taxonomy network commands. These regroup URL-decoded parameters,
 * find a taxonomy in TaxonomyCache (canonical first), find a category by id, label or root id,
 * find a parent, and write length-prefixed frames to a DataOutputStream. On a failed lookup, each
 * helper logs and returns null, and if a stream was given it also writes a failure message.
 * Subclasses can therefore just return on null. The overloads without a stream only log.
 */
package com.evrinex.seek.taxonomy.handlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.taxonomy.CanonicalTaxonomy;
import com.evrinex.seek.common.taxonomy.Taxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BaseTaxonomyCommand {
	private static final Logger LOGGER = Logger.getLogger(BaseTaxonomyCommand.class);
	
	/**
	 * URL-decodes the params and strips surrounding quotes.
	 * Move from "a" to a
	 * Move from "a followed by b" to a b
	 */
	protected static String[] unquoteParams(String[] params) {
		// Null or empty input comes back as the same array.
		if (params == null || params.length < 1) {
			return params;
		}
		List<String> returnParams = new ArrayList<String>();
		String quotedParam = "";
		for (String param : params) {
			try {
				// Each token is decoded before quotes are handled. For example, ["\"a", "b\"",
				// "c"] starts the group "a", then closes it as "a b", then adds "c", giving ["a
				// b", "c"].
				param = URLDecoder.decode(param, "UTF-8");
			}catch (UnsupportedEncodingException e) {
				// The one-argument decode uses the platform default encoding.
				param = URLDecoder.decode(param);
			}
			if (param.startsWith("\"")) {
				if (param.endsWith("\"")) {
					returnParams.add(param.substring(1, param.length() - 1));
				}else {
					quotedParam += param.substring(1);
				}
			}else if (param.endsWith("\"")) {
				quotedParam += " " + param.substring(0, param.length() - 1);
				returnParams.add(quotedParam);
				quotedParam = "";
			}else if (quotedParam.length() > 0) {
				quotedParam += " " + param;
			}else {
				returnParams.add(param);
			}
		}
		String modifiedParams[] = new String[returnParams.size()];

		return returnParams.toArray(modifiedParams);
	}
	
	protected Taxonomy getTaxonomy(String taxonomyName) throws IOException {
		return getTaxonomy(taxonomyName, null);
	}
	/**
	 * ds may be null. In that case each failure is only logged.
	 */
	protected Taxonomy getTaxonomy(String taxonomyName, DataOutputStream ds) throws IOException {
		if (StringUtil.isEmpty(taxonomyName)) {
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + "taxonomy name cannot be empty";
			writeToOutStream(ds, msg);
			LOGGER.error(msg);
			return null;
		}
		
		TaxonomyCache cache = TaxonomyCache.getInstance();
		if (cache == null) {
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + "taxonomy cache is not initialized";
			writeToOutStream(ds, msg);
			LOGGER.error(msg);
			return null;
		}
		
		// The canonical taxonomy is matched by id before the named taxonomies are searched, so its
		// id always resolves to it.
		CanonicalTaxonomy canTax = cache.getCanonicalTaxonomy();
		if (canTax != null) {
			if (taxonomyName.equals(canTax.getId())) {
				return canTax;
			}
		}
		
		Taxonomy taxonomy = cache.getTaxonomy(taxonomyName);
		if (taxonomy == null) {
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + "Could not find taxonomy " + taxonomyName;
			writeToOutStream(ds, msg);
			LOGGER.error(msg);
			return null;
		}

		return taxonomy;
	}
	
	protected TaxonomyCategory getCategory(String taxonomyName, String categoryIdOrLabel) throws IOException {
		return getCategory(taxonomyName, categoryIdOrLabel, null);
	}
	
	protected TaxonomyCategory getCategory(String taxonomyName, String categoryIdOrLabel, DataOutputStream ds) throws IOException {
		Taxonomy taxonomy = getTaxonomy(taxonomyName, ds);
		if (taxonomy == null) {
			return null;
		}
		
		return getCategory(taxonomy,categoryIdOrLabel,ds);
	}

	/**
	 * Tries the id first, then the label, then the root category. The root is returned only when
	 * both lookups fail and its id equals the argument exactly.
	 */
	protected TaxonomyCategory getCategory(Taxonomy taxonomy,
			String categoryIdOrLabel, DataOutputStream ds) throws IOException {
		if (StringUtil.isEmpty(categoryIdOrLabel)) {
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + "category id or label cannot be empty";
			writeToOutStream(ds, msg);
			LOGGER.error(msg);
			return null;
		}
		
		TaxonomyCategory taxCategory = null;
		//check if id
		taxCategory = taxonomy.getCategoryById(categoryIdOrLabel);
		
		if (taxCategory == null) {
			// check if label
			taxCategory = taxonomy.getCategoryByLabel(categoryIdOrLabel);
		}
		
		if (taxCategory == null) {
			// check if root category
			TaxonomyCategory root = taxonomy.getRootCategory();
			if (root != null && !StringUtil.isEmpty(root.getId())) {
				if (root.getId().equals(categoryIdOrLabel)) {
					return root;
				}
			}
		}
		
		if (taxCategory == null) {
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - "+ "Could not find taxonomy category Taxonomy: " + taxonomy.getDescription()  +  " Category : " + categoryIdOrLabel;
			writeToOutStream(ds, msg);
			LOGGER.error(msg);
			return null;
		}
		
		return taxCategory;
	}

	
	protected TaxonomyCategory getParentCategory(String taxonomyName, String categoryIdOrLabel) throws IOException {
		return getParentCategory(taxonomyName, categoryIdOrLabel, null);
	}
	
	protected TaxonomyCategory getParentCategory(String taxonomyName, String categoryIdOrLabel, DataOutputStream ds) throws IOException {
		Taxonomy taxonomy = getTaxonomy(taxonomyName, ds);
		if (taxonomy == null) {
			return null;
		}
		
		TaxonomyCategory category = getCategory(taxonomy, categoryIdOrLabel, ds);
		
		if (category == null) {
			return null;
		}
		
		// The parent is looked up by the category's own id, so a category found by label still
		// works here.
		TaxonomyCategory parentCategory = category.getParent(taxonomy, category.getId());
		
		if (parentCategory == null) {
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - "+ "Could not find parent of taxonomy category Taxonomy: " + taxonomy.getDescription()  +  " Category : " + categoryIdOrLabel;
			writeToOutStream(ds, msg);
			LOGGER.error(msg);
			return null;
		}
		
		return parentCategory;
	}

	
	/**
	 * Writes length of message to stream, then writes message to stream.
	 * WARNING: use encoding method on constructor of message, or use other form of writeToOutStream
	 */
	protected static void writeToOutStream(DataOutputStream ds, String msg) throws IOException {
		// The length written is msg.length() in chars. writeBytes writes one byte per char,
		// keeping only the low eight bits, so the byte count matches the prefix. A null stream or
		// empty message writes no frame at all.
		if (ds == null || StringUtil.isEmpty(msg)) {
			return;
		}
		ds.writeInt(msg.length());
		ds.writeBytes(msg);
		ds.flush();
	}
	
	protected static void writeToOutStream(DataOutputStream ds, SeekResponse response) throws IOException {
		if (response == null) {
			return;
		}
		
		// The response is marshalled with the framework default encoding. An empty result sends a
		// failure message instead.
		byte[] bytes = response.toBytes(Constants.DEFAULT_ENCODING);
		if (bytes == null || bytes.length <= 0) {
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + "Could not marshall seek response";
			LOGGER.warn(msg);
			writeToOutStream(ds, msg);
			return;
		}
		
		writeToOutStream(ds, bytes);
	}

	/**
	 * Writes length of message to stream, then writes message in bytes to stream
	 */
	protected static void writeToOutStream(DataOutputStream ds, byte[] msg) throws IOException {
		// The frame is a four-byte big-endian length followed by the raw bytes. Each frame is
		// flushed right away so the client can read it.
		if (ds == null || msg == null || msg.length <= 0) {
			return;
		}
		ds.writeInt(msg.length);
		ds.write(msg);
		ds.flush();
	}
	
}
