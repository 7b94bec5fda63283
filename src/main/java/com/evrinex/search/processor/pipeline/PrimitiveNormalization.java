package com.evrinex.search.processor.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.pipeline.message.EntryMessage;
import com.evrinex.seek.common.entry.Attribute;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.entry.Single;
import com.evrinex.seek.common.measurement.framework.MeasurementException;
import com.evrinex.seek.common.measurement.framework.MeasurementFrm;
import com.evrinex.seek.common.measurement.unit.Measurement;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The normalization processor. Takes as input an entry.  
 * It runs the primitive attribute normalization for both single and list values. 
 */

public class PrimitiveNormalization extends ProcessorChain {

	private static final Logger LOGGER = Logger.getLogger(PrimitiveNormalization.class);

	public PrimitiveNormalization(final Processor nextProcessor) {
		super(nextProcessor);
	}

	public Message process(final Message message) throws ProcessorException {

		//baseline
		if (getNextProcessor() == null) {

			return message;
		}

		final Entry entry = ((EntryMessage)message).getEntry();

		if( entry.getItem() != null
				&& entry.getItem().getPrimitiveAttributes() != null 
				&& !entry.getItem().getPrimitiveAttributes().isEmpty() ) {

			for (final Iterator<PrimitiveAttribute> att = entry.getItem().getPrimitiveAttributes().iterator(); att.hasNext();) {

				PrimitiveAttribute primitiveAttribute = att.next();
				numerify(primitiveAttribute);
			}
		}
		
		getNextProcessor().process(new EntryMessage(entry));

		return message;
	}

	private void numerify(PrimitiveAttribute primitiveAttribute) {

		if (primitiveAttribute.isNumeric()){
			return;
		}
		else if(primitiveAttribute.getType() == Attribute.Form.Single) {
			// look at each value and try to transform it to a measurement 
			//but ignore color and material
			if (!"color".equals(primitiveAttribute.getName()) && !"material".equals(primitiveAttribute.getName())) {
				treatSingle(primitiveAttribute);
			}
		} else if (primitiveAttribute.getType() == Attribute.Form.List) {
			if (primitiveAttribute.getAttributesList() != null && !primitiveAttribute.getAttributesList().isEmpty()) {
				for (Iterator i = primitiveAttribute.getAttributesList().iterator(); i.hasNext();) {

					PrimitiveAttribute tempAttribute = (PrimitiveAttribute) i.next();
					treatSingle(tempAttribute);
					//process the parent attribute:
					// we want the parent to have some unit value in case not all elements are measurable
					if (StringUtil.isEmpty(primitiveAttribute.getValueUnit())){
						if (!StringUtil.isEmpty(tempAttribute.getValueUnit())) {
							primitiveAttribute.setValueUnit(tempAttribute.getValueUnit());
						}
					}
				}
			}
		}

	}


	private void treatSingle(Single single) {
		
		final String singleStrVal = single.getStringValue();
		if (singleStrVal != null) {
			
			try {
				Measurement measurement = MeasurementFrm.getInstance()
				.getMeasurement(single.getStringValue());
				if (measurement.getUnit() != null) {
					//set numeric
					single.setNumericValue(measurement.getValue());
					//transform into numeric 
					single.setStringValue(Double.toString(measurement.getValue()));

					if (single instanceof PrimitiveAttribute) {
						//set the unit for the main attribute value
						((PrimitiveAttribute) single).setValueUnit(measurement.getUnit().getId());
					}
					single.setNumeric(true);
				}
			} catch (MeasurementException me) {
				
				//can ignore measurement exceptions
				
			} catch (Exception e ) {
			    LOGGER.warn(e);
			}
		}

	}
}
