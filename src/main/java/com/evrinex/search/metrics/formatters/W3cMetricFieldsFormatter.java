/*
 * Renders a Metric's W3C field map as one tab-separated row. Its columns follow the declared order
 * of the field enum that MetricType.getFields returns for the metric's type. Each value goes
 * through toFieldStr, which flattens lists and arrays recursively into brace-wrapped text.
 */
package com.evrinex.search.metrics.formatters;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricField;
import com.evrinex.search.metrics.model.IMetricFields;
import com.evrinex.search.metrics.model.MetricType;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class W3cMetricFieldsFormatter
{
	private static final Logger LOGGER = Logger.getLogger(W3cMetricFieldsFormatter.class);

	private static final String delimiter = "\t";
	private static final String missingDataValue = "-";


	public static String toString(Metric m)
	{
	    // UNKNOWN is turned away here because getFields returns null for it.
	    if(m.getType() == MetricType.UNKNOWN)
	        return "";

		Map<IMetricFields, MetricField> fields = m.getW3cFields();
		StringBuilder sb = new StringBuilder();


		try
		{
			MetricType type = m.getType();
			for(IMetricFields field : MetricType.getFields(m.getType()))
			{
				MetricField mf = fields.get(field);
				// A missing map entry becomes the dash. A present entry whose value is null is
				// written as the text "null", because toFieldStr returns that string.
				if(mf == null)
				{
					sb.append(missingDataValue);
				}
				else
				{
					String s = toFieldStr(mf.getValue());
					if(StringUtil.isEmpty(s))
					{
						sb.append(missingDataValue);
					}
					else
					{
						sb.append(s);
					}
				}

				// A tab follows every column, the last one included. For example, fields a,
				// missing and c give "a", tab, "-", tab, "c", tab.
				sb.append(delimiter);
			}
		}
		catch (Exception e)
		{
			// Whatever part of the row was built before the failure is still returned.
			LOGGER.info("Failed to write metrics field data in formatter for: " + m.getName(), e);
		}



		return sb.toString();
	}

	public static String toFieldStr(Object val)
	{
		if(val == null)
		{
			return "null";
		}
		else if(val instanceof List<?>)
		{
			// Each element is followed by a comma, so a list of 1 and 2 becomes "{1,2,}" and an
			// empty list becomes "{}". Nested lists or arrays recurse the same way.
			List<?> list = (List<?>)val;

			StringBuilder sb = new StringBuilder();
			sb.append("{");
		    for(Object o : list)
		    {
			    sb.append(toFieldStr(o));
			    sb.append(",");
		    }
			sb.append("}");
		    return sb.toString();
		}
		else if(val.getClass().isArray())
		{
			// Array.get boxes primitive elements, so int[] and Object[] values are handled alike.
			int length = Array.getLength(val);

			StringBuilder sb = new StringBuilder();
			sb.append("{");
		    for(int i = 0; i < length; i++)
		    {
			    sb.append(toFieldStr(Array.get(val, i)));
			    sb.append(",");
		    }
			sb.append("}");
		    return sb.toString();
		}
		else
		{
			return val.toString();
		}
	}

}
