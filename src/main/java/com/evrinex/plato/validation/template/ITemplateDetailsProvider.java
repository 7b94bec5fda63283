package com.evrinex.plato.validation.template;

/**
 * A tag template detail provider interface
 */
public interface ITemplateDetailsProvider {
	
}
