/*
 * Clears entry-level messages from the inherited validationMessages list.
 */
package com.evrinex.plato.validation;

import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.validation.ValidationInfoHolder;
import com.evrinex.seek.common.validation.EntryValidationMessage;

public class PartAtomValidationInfoHolder extends ValidationInfoHolder {
	
	public void removeEntryValidationMessages()
	{
		int i=0;
		// Each EntryValidationMessage is replaced by null through set, which keeps the list's size
		// and the positions of other messages unchanged. The index i moves in step with the loop.
		for(Message message: validationMessages)
		{
			if(message instanceof EntryValidationMessage)
				validationMessages.set(i, null);				
			i=i+1;
		}		
	}
}
