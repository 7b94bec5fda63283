/*
 * Builds a tab-separated row of web context values for a Metric. It first merges the field maps of
 * all the metric's contexts, then writes one column per WebContextMetric constant in declaration
 * order, using a dash where a value is empty.
 */
package com.evrinex.search.metrics.formatters;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.metrics.IMetricContext;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.model.IMetricFields;
import com.evrinex.search.metrics.model.WebContextMetric;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class W3cWebContextFormatter
{
	private static final Logger LOGGER = Logger.getLogger(W3cWebContextFormatter.class);

	private static final String delimiter = "\t";
	private static final String missingDataValue = "-";

	public static String toString(Metric m)
	{
		StringBuilder sb = new StringBuilder();

		Map<IMetricFields, String> fields = new HashMap<IMetricFields, String>();
		try
		{
			// Maps are merged in iteration order, so when two contexts set the same field, the
			// later context's value wins.
			for(IMetricContext context : m.getContexts())
			{
				fields.putAll(context.getFields());
			}

			for(IMetricFields field : WebContextMetric.values())
			{
				String value = fields.get(field);
				if(StringUtil.isEmpty(value))
				{
					sb.append(missingDataValue);
				}
				else
				{
					sb.append(fields.get(field));
				}

				sb.append(delimiter);
			}
		}
		catch (Exception e)
		{
			// whatever was written before the failure is returned as is
		}

		return sb.toString();
	}
}
