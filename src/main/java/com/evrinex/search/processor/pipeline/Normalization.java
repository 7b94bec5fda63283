package com.evrinex.search.processor.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChainTransactional;
import com.evrinex.framework.pipeline.message.MapMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.search.metrics.Metric;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.taxonomy.Normalizer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The normalization processor. Takes as input an entry. 
 * It removes the previously added "adsk" categories, clears the normalized attributes
 * and runs the entry through the taxonomy normalizer. 
 */

public class Normalization extends ProcessorChainTransactional {

	private static final Logger LOGGER = Logger.getLogger(Normalization.class);
	
	public Normalization(final Processor nextProcessor) {
		super(nextProcessor);
	}

	public Message process(final Message message) throws ProcessorException {
		
		//baseline
		if (getNextProcessor() == null) {
			
			return message;
		}
		
		final Entry entry = (Entry)((MapMessage)message).getValue("ENTRY_OBJECT");
		
		final Metric metric = new Metric("process");		
		try {
			
			//make sure both categories & item are present before trying to normalize
			if( (entry.getCategories() == null || entry.getItem() == null) ) {
				
				metric.setStatus(Metric.Status.Failure);
				
				//let's figure what the error is
				if(entry.getCategories() == null) {
					
					throw new InvalidEntryException("undefined entry category");
				}
				else if (entry.getItem() == null) {
					
					throw new InvalidEntryException("undefined entry item");
				}				
				
			} else { 
				
				final Map<String,Category> categories = entry.getCategories();
				
				Set<String> removeCategories = new HashSet<String>();
				
				//first remove all categories we might already have, if any (only user specified categories are kept)
				if (categories != null && categories.keySet() != null) {
					
					for (final String categoryKey:categories.keySet()) {
						
						final Category category = categories.get(categoryKey);
						if (category.getId() != null && category.getScheme() !=null && "adsk".equalsIgnoreCase(category.getScheme())) {//only remove autodesk added categories
							
							removeCategories.add(categoryKey);
						}					
					}//for
				}
				
				//now remove the collected categories
				for (String categoryKey:removeCategories) {
					
					categories.remove(categoryKey);
				}//for
				
				//also cleanup the attribute vector, to make sure all values are cleared out
				if(entry.getItem().getNormalizedAttributes() != null && !entry.getItem().getNormalizedAttributes().isEmpty()) {
					
					entry.getItem().getNormalizedAttributes().clear();
				}
				
				//normalize vector values
				Normalizer.normalize(entry);				
			}
		} catch (InvalidEntryException iee) {
			
			metric.setStatus(Metric.Status.Failure);
			metric.addField("entry-invalid", iee.getMessage());
			
		} catch (Exception e) {
			
			metric.setStatus(Metric.Status.Failure);
			metric.addField("entry-invalid", e.getMessage());
			LOGGER.error("Unable to process entry: " + entry.getId(), e);
			
		} finally {
			
			if(metric.getStatus() == Metric.Status.Failure) {
				
				metric.addField("feed-id", entry.getFeedId());
				metric.addField("entry-id", entry.getId());
				metric.record();
			}
		}//finally
		
		//send normalized entry to the next processor
		//TODO check return value and take proper corrective action
		getNextProcessor().process(message);
		
		return message;
	}
}
