/*
 * Builds one space-separated keyword string from an Entry. It joins the title, the manufacturer,
 * the summary, the feed title, the trimmed tags and every value of primitive attributes named
 * "CategoryTag", with the name compared case-insensitively. A null title, summary or feed title
 * becomes empty text, and input that is not an Entry gives null.
 */
package com.evrinex.seek.indexer.template.customhandlers;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.util.EntryUtil;

import java.util.Collection;

public class HSKeywordsHandler implements ICustomFieldHandler
{
	public String extractValue(Object object)
	{
		if ((object != null) && (object instanceof Entry))
		{
			Entry entry = (Entry) object;
			StringBuffer sb = new StringBuffer();
			String title = (entry.getTitle() == null)?"":entry.getTitle();
			String manufacturer = EntryUtil.getManufacturer(entry.getItem(), "");
			String summary = (entry.getSummary() == null)?"":entry.getSummary();
			String provider = (entry.getFeed().getTitle() == null)?"":entry.getFeed().getTitle();
			sb.append(title).append(" ").append(manufacturer).append(" ").append(summary).append(" ");
			// The feed title is skipped when it equals the manufacturer, so the same text is not
			// added twice.
			if(!manufacturer.equals(provider))
			{
				sb.append(provider).append(" ");
			}
			if(!StringUtil.isEmpty(entry.getTags()))
			{
				// The prior append already ended with a space, so the tags follow a double space.
				sb.append(" ").append(entry.getTags().trim());
			}
			Collection<PrimitiveAttribute> premitiveAttributes = entry.getFamily().getPrimitiveAttributes();
			for(PrimitiveAttribute primitiveAttr : premitiveAttributes)
			{
				if(primitiveAttr.getName().equalsIgnoreCase("CategoryTag"))
				{
					for(String value : primitiveAttr.getValues())
					{
						sb.append(value).append(" ");
					}
				}
			}	
			return sb.toString();
		}
		return null;
	}
}
