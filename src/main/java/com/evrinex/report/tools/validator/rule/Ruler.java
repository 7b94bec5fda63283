/*
 * Names the kinds of test that FieldRuler.match applies to a field's text.
 */
package com.evrinex.report.tools.validator.rule;

public enum Ruler {
	NotEmpty,
	Match,
	StartWith,
	Enum,
	Range	
}
