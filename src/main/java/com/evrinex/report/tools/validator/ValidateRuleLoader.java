/*
 * Builds validation rules for each log type from properties once, when the class is initialized,
 * and serves them by type name. The type list comes from validate_log_type. Each type's must
 * fields come from validate_log_<type>_must_fields. A must field gets a FieldRuler when
 * validate_log_<type>_field_<field> is set. The rules sit in a static map shared by all instances,
 * so creating a loader does no further reading.
 */
package com.evrinex.report.tools.validator;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.report.tools.validator.rule.FieldRuler;
import com.evrinex.report.tools.validator.rule.LogRuler;
import com.evrinex.report.tools.validator.rule.Ruler;

import java.util.HashMap;
import java.util.Map;

public class ValidateRuleLoader {
	
	/**
	 * Keys use '_' in place of '-', the same normalization that getLogRuler applies to lookups.
	 */
	private static Map<String, LogRuler> logRulers = new HashMap<String,LogRuler>();
	
	static
	{
		// The validate_log_type property must exist, because split is called on its value. Any
		// exception here fails class initialization.
		loadRules();
	}
	
	public LogRuler getLogRuler(String logType)
	{
		// rulers are stored under names with '-' replaced by '_'
		logType = logType.replace("-", "_");
		// An unconfigured type returns null.
		if(logRulers.containsKey(logType))
			return logRulers.get(logType);
		else
			return null;
	}
	
	private static void loadRules()
	{
		String logTypes = PropertiesManager.getProperties().getProperty("validate_log_type");
		String[] logTypeParts = logTypes.split(";");
		
		for(String logType : logTypeParts)
		{
			// For example, "search-query" becomes "search_query", which serves both as the map key
			// and inside the property names read below.
			logType = logType.replace("-", "_");
			
			LogRuler logRuler = loadLogRuler(logType);
			logRulers.put(logType, logRuler);
		}
	}
	
	private static LogRuler loadLogRuler(String logType)
	{
		LogRuler logRuler = new LogRuler(logType);
		String propertyString = "validate_log_" + logType + "_must_fields";
		String mustFields = PropertiesManager.getProperties().getProperty(propertyString);
		// Every listed type needs its must_fields property, because its value is split without a
		// null check.
		String[] mustFieldsParts = mustFields.split(";");
		for(String mustFieldName : mustFieldsParts)
		{
			logRuler.putMustField(mustFieldName);
			
			// Field rules are looked up only for must fields. A field property for any other field
			// is never read.
			FieldRuler fieldRuler = loadFeildRuler(logType, mustFieldName);
			if(fieldRuler!= null)
			{
				logRuler.addFieldRuler(fieldRuler);
			}
		}
		return logRuler;
	}
	
	private static FieldRuler loadFeildRuler(String logType, String fieldName)
	{
		FieldRuler fieldRuler = null;
		String propertyName = "validate_log_" + logType + "_field_" + fieldName;
		String fieldRulerString = PropertiesManager.getProperties().getProperty(propertyName);
		
		if(fieldRulerString != null)
		{
			// A prefix counts only at position 0, and the text after it becomes the rule argument.
			// For example, "[start-with]abc" gives a StartWith rule on "abc". An unrecognized
			// prefix leaves the rule null, so that field is not checked.
			if( fieldRulerString.indexOf("[not-empty]") == 0)
			{
				fieldRuler = new FieldRuler(fieldName,"",Ruler.NotEmpty);
			}
			else if(fieldRulerString.indexOf("[start-with]") == 0)
			{
				fieldRuler = new FieldRuler(fieldName, fieldRulerString.substring("[start-with]".length()),Ruler.StartWith);
			}
			else if(fieldRulerString.indexOf("[match]") == 0)
			{
				fieldRuler = new FieldRuler(fieldName, fieldRulerString.substring("[match]".length()),Ruler.Match);
			}
			else if(fieldRulerString.indexOf("[enum]") == 0)
			{
				fieldRuler = new FieldRuler(fieldName, fieldRulerString.substring("[enum]".length()),Ruler.Enum);
			}
			else if(fieldRulerString.indexOf("[range]") == 0)
			{
				fieldRuler = new FieldRuler(fieldName, fieldRulerString.substring("[range]".length()),Ruler.Range);
			}
		}
		return fieldRuler;
	}
	
	public static void main(String[] args)
	{
		ValidateRuleLoader loader = new ValidateRuleLoader();
		// Creating the loader forces the static rule loading, and the lookup then exercises key
		// normalization.
		loader.getLogRuler("download");
	}
}
