package com.evrinex.seek.common.formatting;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.measurement.framework.MeasurementException;
import com.evrinex.seek.common.measurement.framework.MeasurementFrm;
import com.evrinex.seek.common.measurement.unit.Measurement;
import com.evrinex.seek.common.measurement.unit.Unit;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 *****************************************************
 * This class formats the unit symbol to a fixed length
 * and converts the value to the standard format.
 * For example: "IN" becomes "IN__"
 * and "12.0" becomes "000000120000"
 *
 *
 */
public class UnitFormatter
{
	//The max length of the attribute value in the index
	public static final int INDEXED_VALUE_LENGTH = PropertiesManager.getProperties().getIntProperty("com.evrinex.seek.indexer.attr_value_length", 16);
	//The length of the unit symbol in the index
	public static final int SYMBOL_LENGTH = PropertiesManager.getProperties().getIntProperty("com.evrinex.seek.indexer.unit_symbol_length", 4);
	//The number of places to indicate precision
	public static final int PRECISION_LENGTH = PropertiesManager.getProperties().getIntProperty("com.evrinex.seek.indexer.value_precision", 4);


	/*
	 * Get indexed value after conversion and rounding
	 * @param m, a measurement object
	 * @param name, the name of the attribute
	 * @param convertToDefaultUnit, if this value is true, then convert to specified units
	 */
	
	public static String toIndexedValue(Measurement m, String name, boolean convertToDefaultUnit) throws FormatException
	{
		if (convertToDefaultUnit)
		{
			try
			{
				return toIndexedValue(MeasurementFrm.getInstance().convertAndRound(name, String.valueOf(m.getValue()),m.getUnit().toString(), null));
			}
			catch (MeasurementException e)
			{
				throw new FormatException(e);
			}
		}
		else
		{
			// Unlike the (String, String) overload, the Measurement path does not check the
			// resulting length.
			return toIndexedValue(m);
		}
	}

	/**
	 * Get indexed value after conversion and rounding
	 * @param value, the value of the unit
	 * @param unit, the symbol of the unit
	 * @param name, the name of the attribute
	 * @param convertToDefaultUnit, if this value is true, then convert to specified units
	 * @throws FormatException if all goes wrong
	 */
	public static String toIndexedValue(String value, String unit, String name, boolean convertToDefaultUnit) throws FormatException
	{
		if (convertToDefaultUnit)
		{			
			try
			{
				return toIndexedValue(MeasurementFrm.getInstance().convertAndRound(name, value, unit, null));
			}
			catch (MeasurementException e)
			{
				throw new FormatException(e);
			}
		}
		else
		{
			return toIndexedValue(value, unit);
		}				
	}
	
	/*
	 * Get indexed value before conversion or rounding
	 * @param m, a measurement object
	 */
	public static String toIndexedValue(Measurement m) throws FormatException
	{
		StringBuilder sb = new StringBuilder();
		sb.append(format(m.getValue()));
		sb.append(formatUnit(m.getUnit()));
		return sb.toString();
	}
	
	
	/**
	 * Test and format the value of the unit
	 * @param value, the value of the unit
	 * @param unit, the symbol of the unit
	 * @throws FormatException if all goes wrong
	 */
	public static String toIndexedValue(String value, String unit) throws FormatException
	{
		Double d =null;
		Measurement m = null;

		try
		{
			// A null value (NullPointerException) and a non-numeric one (NumberFormatException)
			// both surface as FormatException.
			d = Double.valueOf(value);
		}
		catch (NullPointerException ne)
		{
			throw new FormatException("Failed to convert value: " +  value + " to Double", ne);
		}
		catch (NumberFormatException nfe)
		{
			throw new FormatException("Failed to convert value: " +  value + " to Double", nfe);
		}

		try
		{
			m = MeasurementFrm.getInstance().getMeasurement(d.doubleValue(), unit);
		}
		catch (MeasurementException me)
		{
			throw new FormatException("Failed to get Measurement object.", me);
		}
		
		// The value part is always 12 characters (13 from the format minus the dot). With the
		// defaults, 12 + 4 = 16 passes. If the properties make INDEXED_VALUE_LENGTH differ from 12
		// + SYMBOL_LENGTH, every call fails here. Values of 100000000 or more also widen past 12
		// and fail.
		String storeValue = toIndexedValue(m);
		if (storeValue.length() != INDEXED_VALUE_LENGTH)
		{
			throw new FormatException("The index value must be "+  INDEXED_VALUE_LENGTH + " characters long.");
		}

		return storeValue;

	}

	/**
	 * The unit part is all underscores, e.g. 2.5 gives "000000025000____". fromIndexedValue reads
	 * this back as a value with no unit.
	 */
	public static String toIndexedValue(Double d) throws FormatException
	{

		StringBuilder sb = new StringBuilder();
		sb.append(format(d));
		sb.append(formatUnit(""));
		return sb.toString();
	}
	
	/*
	 * Get Measurement object from indexed value
	 * @param value: indexed value, which is fixed length
	 */
	public static Measurement fromIndexedValue(String value) throws FormatException
	{
		String unit =null;
		String digit = null;
		String fraction = null;
		String number = null;

		
		try {
			// The unit is the last SYMBOL_LENGTH characters, cut at the first underscore: "IN__"
			// gives "IN", "____" gives "". A symbol that itself contains "_" comes back cut short,
			// and symbols longer than SYMBOL_LENGTH come back truncated ("INCHS" as "INCH").
			String preunit = value.substring((INDEXED_VALUE_LENGTH - SYMBOL_LENGTH));
			if(preunit.indexOf("_") == 0) {
				unit = "";
			} else if(preunit.indexOf("_") > 0) {//Only Format "UU__" to "UU" 
				unit = preunit.substring(0,preunit.indexOf("_"));
			}
			else {
				unit = preunit;
			}
			
			// With the defaults the integer part is characters 0 to 8 and the fraction 8 to 12.
			// For example, "000000024207IN__" gives "00000002" + "." + "4207" = 2.4207.
			// PRECISION_LENGTH must stay 4 to match the four decimals written by format.
			digit = value.substring(0, (INDEXED_VALUE_LENGTH - PRECISION_LENGTH - SYMBOL_LENGTH));

			fraction = value.substring((INDEXED_VALUE_LENGTH - SYMBOL_LENGTH - PRECISION_LENGTH), (INDEXED_VALUE_LENGTH - SYMBOL_LENGTH));

			number = digit + "." + fraction;
		}
		catch (IndexOutOfBoundsException e)
		{
			throw new FormatException("Failed to get unit and value from indexed value: " + value, e);
		}

		Double d =null;

		try
		{
			d = Double.valueOf(number);
		}
		catch (NullPointerException ne)
		{
			throw new FormatException("Failed to convert value: " +  number + " to Double", ne);
		}
		catch (NumberFormatException nfe)
		{
			throw new FormatException("Failed to convert value: " +  number + " to Double", nfe);
		}
		
		// With no unit, the Measurement is built with a null unit and MeasurementFrm is not
		// consulted.
		if(StringUtil.isEmpty(unit)) {
			return new Measurement(d, null);
		}

		try
		{
			return MeasurementFrm.getInstance().getMeasurement(d.doubleValue(), unit);
		}
		catch (MeasurementException me)
		{
			throw new FormatException("Failed to get Measurement object.", me);
		}
	}


	/**
	 * Format the unit. If it is shorter than SYMBOL_LENGTH characters, add underscores
	 * If it is longer, truncate it
	 */
	private static String formatUnit(Unit u)
	{
		// Symbols are padded or truncated to SYMBOL_LENGTH so the value and unit sit at fixed
		// offsets: "IN" becomes "IN__", "INCHS" becomes "INCH".
		String unitStr = u.getSymbol();
		
		if (unitStr.length() > SYMBOL_LENGTH)
		{
			return unitStr.substring(0, SYMBOL_LENGTH);
		}
		
		for (int i=unitStr.length(); i < SYMBOL_LENGTH; i++)
		{
			unitStr = unitStr + "_";
		}
		return unitStr;
	}
	

	 /*
	  * format string unit to the length of SYMBOL_LENGTH
	  * add _ at the end of this string if its length is less than that
	  */
	 private static String formatUnit(String u)
	 {
		// Pads but never truncates, unlike the Unit overload, so a longer string would lengthen
		// the indexed value.
		StringBuilder sb = new StringBuilder(); 
		sb.append(u);
		for (int i=u.length(); i < SYMBOL_LENGTH; i++)
		{
			sb.append("_");
		}
		return sb.toString();
	 }

	/**
	 * Format the value zero-padded to 13 characters with 4 decimal places,
	 * then remove the decimal point.
	 * @param value
	 * @return the formatted value
	 */
	private static String format(Double value) throws FormatException
	{
		String result = "";

		try
		{
			// Zero-padded to width 13 including sign and dot, rounded half-up to four decimals.
			// For example, 24.1875 gives "00000024.1875". A negative value keeps its sign: -3.5
			// gives "-0000003.5000".
			result = String.format(Locale.ROOT, "%013.4f", value);
		}
		catch (IllegalFormatException e)
		{
			throw new FormatException("Failed to format value: " + value, e);
		}
		catch (NullPointerException ne)
		{
			throw new FormatException(ne);
		}

		// Remove the dot from the value
		return result.replace(".", "");
	}

	/**
	 * Prints sample conversions to standard output for manual checking; the results are printed,
	 * not asserted.
	 */
	public static void main(String[] args)
	{
		
		try
		{
			long longDate = 0l;
			String str_date = "31-Dec-2100";
			DateFormat formatter ; 
			Date date ; 
			formatter = new SimpleDateFormat("dd-MMM-yyyy");
			date = formatter.parse(str_date); 
			longDate =  date.getTime();
			System.out.println("  latest expected date is " + longDate);
		}
		catch (Exception e)
		{
			
			System.out.println(e.getMessage());
		}
	
		try
		{
			long longDate = 0l;
			String str_date = "31-Dec-2001";
			DateFormat formatter ; 
			Date date ; 
			formatter = new SimpleDateFormat("dd-MMM-yyyy");
			date = formatter.parse(str_date); 
			longDate =  date.getTime();
			System.out.println("earliest expected date is " + longDate);
		}
		catch (Exception e)
		{
			
			System.out.println(e.getMessage());
		}
	
		
		try
		{
			// Format
			System.out.println(format(3.9375));
			System.out.println(format(new Double("4.0")));

			System.out.println(format(24.1875));
			System.out.println(format(new Double("12.0")));

			System.out.println(format(23.875));
			System.out.println(format(30.125));
		}
		catch (FormatException e) {}
		
		

		String unitStr = "INCH";
		for (int i=unitStr.length(); i < SYMBOL_LENGTH; i++)
		{
			unitStr = unitStr + "_";
		}
		System.out.println(unitStr);
		
		unitStr = "IN";
		for (int i=unitStr.length(); i < SYMBOL_LENGTH; i++)
		{
			unitStr = unitStr + "_";
		}
		System.out.println(unitStr);
		
		unitStr = "";
		for (int i=unitStr.length(); i < SYMBOL_LENGTH; i++)
		{
			unitStr = unitStr + "_";
		}
		System.out.println(unitStr);

		unitStr = "INCHS";
		
		if (unitStr.length() > SYMBOL_LENGTH)
		{
			unitStr = unitStr.substring(0, SYMBOL_LENGTH);
		}
		else
		{
			for (int i=unitStr.length(); i < SYMBOL_LENGTH; i++)
			{
				unitStr = unitStr + "_";
			}
		}
		System.out.println(unitStr);
		
		try
		{
			String value = toIndexedValue("12", "in");
			System.out.println("toindexedvalue: ");
			System.out.println(value);
		}
		catch (FormatException e) 
		{
			System.out.println(e.getMessage());
		}
		
		String value = "000000040000INCH";
		System.out.println(value);

		String unit = value.substring((INDEXED_VALUE_LENGTH - SYMBOL_LENGTH));
		System.out.println(unit);

		String digit = value.substring(0, (INDEXED_VALUE_LENGTH - PRECISION_LENGTH - SYMBOL_LENGTH));
		System.out.println(digit);

		String fraction = value.substring((INDEXED_VALUE_LENGTH - SYMBOL_LENGTH - PRECISION_LENGTH), (INDEXED_VALUE_LENGTH - SYMBOL_LENGTH));
		System.out.println(fraction);

		String number = digit + "." + fraction;
		System.out.println(number);

		Double d = Double.valueOf(number);
		System.out.println(d);
		
		value = "000000039735INCH";
		System.out.println(value);

		unit = value.substring((INDEXED_VALUE_LENGTH - SYMBOL_LENGTH));
		System.out.println(unit);

		digit = value.substring(0, (INDEXED_VALUE_LENGTH - PRECISION_LENGTH - SYMBOL_LENGTH));
		System.out.println(digit);

		fraction = value.substring((INDEXED_VALUE_LENGTH - SYMBOL_LENGTH - PRECISION_LENGTH), (INDEXED_VALUE_LENGTH - SYMBOL_LENGTH));
		System.out.println(fraction);

		number = digit + "." + fraction;
		System.out.println(number);

		d = Double.valueOf(number);
		System.out.println(d);

		try
		{
			// Initialized before the samples whose units are looked up through MeasurementFrm.
			MeasurementFrm.initialize();
		}
		catch (MeasurementException e) 
		{
			System.out.println(e.getMessage());
		}
		
		// Not in the fixed layout. The number part does not parse, so the FormatException message
		// is printed.
		value = "101/120 . AC";
		Measurement m = null;
		try
		{
			m = fromIndexedValue(value);
			System.out.println(m.getValue());
		}
		catch (FormatException e) 
		{
			System.out.println(e.getMessage());
		} 
		catch(Exception ex) {
			System.out.println(ex.getMessage());
		}
		
		try
		{			
			// An all-underscore unit gives a unitless Measurement with value 2.4207.
			m = fromIndexedValue("000000024207____");
			System.out.println(m.getValue());			
		}
		catch (FormatException e) 
		{
			System.out.println(e.getMessage());
		} 
		
		try
		{			
			m = fromIndexedValue("000000024207IN__");
			System.out.println(m.getValue());			
		}
		catch (FormatException e) 
		{
			System.out.println(e.getMessage());
		} 
		
		try
		{			
			m = fromIndexedValue("000000024207INCH");
			System.out.println(m.getValue());			
		}
		catch (FormatException e) 
		{
			System.out.println(e.getMessage());
		} 

	}
	
}
