/*
 * Contract for a class that derives one index field's text from an object.
 */
package com.evrinex.seek.indexer.template.customhandlers;

public interface ICustomFieldHandler
{
    String extractValue(Object object);
}
