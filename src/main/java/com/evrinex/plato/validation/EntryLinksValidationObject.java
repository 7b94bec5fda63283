/*
 * Wraps one Entry under ENTRY_LINKS_TYPE for EntryLinksValidator, which passes it to
 * ContentPartAtomValidator when it is not null.
 */
package com.evrinex.plato.validation;

import com.evrinex.framework.validation.ValidationObject;
import com.evrinex.seek.common.entry.Entry;

public class EntryLinksValidationObject extends ValidationObject
{

	private Entry entry = null;

	public EntryLinksValidationObject(Entry entry)
	{
		super(ValidationObjectType.ENTRY_LINKS_TYPE);
		this.entry = entry;

	}

	public Entry getEntry()
	{
		return entry;
	}
}
