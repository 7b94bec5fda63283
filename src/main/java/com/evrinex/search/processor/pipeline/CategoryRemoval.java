/*
 * Checks the primitive categories of the entry held in a MapMessage. A category without an id gets
 * one from the cached taxonomy of its scheme when its term is found there; otherwise it is removed
 * from the entry's category map. If removals leave the entry without categories, or without
 * normalized categories, the chain stops at this processor; every other message goes on to the
 * next processor.
 */
package com.evrinex.search.processor.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChainTransactional;
import com.evrinex.framework.pipeline.message.MapMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

public class CategoryRemoval extends ProcessorChainTransactional {
    private static final Logger LOGGER = Logger.getLogger(CategoryRemoval.class);

    public CategoryRemoval(Processor nextProcessor) {
        super(nextProcessor);
    }

    @Override
    public Message process(Message message) throws ProcessorException {
        if (!(message instanceof MapMessage)) {
            if (getNextProcessor() != null) {
                return getNextProcessor().process(message);
            } else {
                return message;
            }
        }

        MapMessage msg = (MapMessage)message;
        // The map must hold an Entry under the key ENTRY_OBJECT.
        Entry entry = (Entry) msg.getValue("ENTRY_OBJECT");
        Collection<Category> primitiveCategories = entry.getPrimitiveCategories();
        if (primitiveCategories  == null || primitiveCategories.isEmpty()) {
            if (getNextProcessor() != null) {
                return getNextProcessor().process(message);
            } else {
                return message;
            }
        }

        Collection<Category> removeCategories = new HashSet<Category>();
        for (Category c : primitiveCategories) {
            // Categories that already carry an id are kept as they are.
            if (StringUtil.isEmpty(c.getId())) {
                if (StringUtil.isEmpty(c.getScheme()) || StringUtil.isEmpty(c.getTerm())) {
                    // can't be mapped -- plan to remove
                    removeCategories.add(c);
                } else {
                    if (StringUtil.isEmpty(c.getId())) {
                        // not in ENTRY; get from taxonomy
                        MappedTaxonomy taxonomy = TaxonomyCache.getInstance().getTaxonomy(c.getScheme());
                        // Stays true when the scheme has no cached taxonomy, the term is not in
                        // it, or the taxonomy category has an empty id.
                        boolean cannotMap = true;
                        if (taxonomy != null) {
                            TaxonomyCategory taxoncat = taxonomy.getCategoryByTerm(c.getTerm());
                            if (taxoncat != null && !StringUtil.isEmpty(taxoncat.getId())) {
                                // can be mapped (via taxonomy); take over the taxonomy id
                                cannotMap = false;
                                // With an id set here, the category is not added to the removal
                                // set.
                                c.setId(taxoncat.getId());
                            }
                        }
                        if (cannotMap) {
                            // can't be mapped -- plan to remove
                            removeCategories.add(c);
                        }
                    }
                }
            }
        }

        if (!removeCategories.isEmpty()) {
            for (Category removeCategory : removeCategories) {
                // Removal uses the term as the map key, e.g. a category with term 'pipe' and no
                // scheme removes the map entry 'pipe'.
                Map<String, Category> categories = entry.getCategories();
                categories.remove(removeCategory.getTerm());
            }
            Map<String, Category> entryCategoryMap = entry.getCategories();
            Collection<Category> normalizedEntryCategories = entry.getNormalizedCategories();
            // Returning here without calling the next processor ends processing of this entry,
            // e.g. when its only category had no id and could not be mapped.
            if (normalizedEntryCategories == null || entryCategoryMap.isEmpty()) {
                LOGGER.warn("Entry does not have valid categories. Entry Id: '" + entry.getId() + "'.");
                return message;
            }
        }

        if (getNextProcessor() != null) {
            return getNextProcessor().process(message);
        } else {
            return message;
        }
    }

}
