package com.evrinex.seek.common.measurement.framework;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.measurement.unit.ConvertException;
import com.evrinex.seek.common.measurement.unit.Measurement;
import com.evrinex.seek.common.measurement.unit.Unit;

import org.apache.log4j.Logger;

/**
 * Singleton. getInstance throws until initialize has completed once.
 */
public class MeasurementFrm {
    private static final Logger LOGGER = Logger.getLogger(MeasurementFrm.class);
    /**
     * One parser is shared by all calls. It keeps the unit and value of its latest parse in
     * instance fields, so getMatchUnit and getMsmVal must be read as a pair for the same query.
     */
    private static QueryParser qParser = new QueryParser();

    private static MeasurementFrm measurementFrm = null;

    private MeasurementFrm() {
    }

    /**
     * Synchronized so the unit tables are built once. Later calls do nothing while an instance
     * exists.
     */
    public synchronized static void initialize() throws MeasurementException {
        if (measurementFrm == null) {
            QueryParser.initialize();
            // Assigned only after the parser initializes, so a failed initialize leaves the
            // instance null and a later call can retry.
            measurementFrm = new MeasurementFrm();
        }
    }
    
    public static MeasurementFrm getInstance() throws MeasurementException {
        if (measurementFrm == null) {
            throw new MeasurementException("Measurement Framework not initialized.");
        }
        
        return measurementFrm;
    }

    /**
     * get a physical <class>Measurement</class>.
     *
     * @param queryStr the query string includes physical information.
     * @return a physical <class>Measurement</class>.
     * @throws MeasurementException for invalid query string.
     */
    public Measurement getMeasurement(String queryStr) throws MeasurementException {
        Unit mUnit = null;
        double value = 0.0;
        try {
            // The value read next is the one stored by this parse. For the first two parser kinds
            // without an apostrophe, it has already been multiplied by 12.
            synchronized (qParser) {
                mUnit = qParser.getMatchUnit(queryStr);
                value = qParser.getMsmVal();
            }
        } catch (MeasurementException e) {
            throw e;
        }
        
        return new Measurement(value, mUnit);
    }

    /**
     * get a <class>Measurement</class> by given value and unit name.
     * @param value the numeric value for the measurement
     * @param unitName Name of the unit used to create the measurement
     * @return a <class>Measurement</class>
     * @throws MeasurementException for invalid query string.
     */
    public Measurement getMeasurement(double value, String unitName) throws MeasurementException {
       //build a Unit.
       Unit unit = qParser.getUnitFromMap(unitName);
       // The unit name must be an exact, case-sensitive key of the unit map. No lowercase retry is
       // made here.
       if (unit == null) {
            throw new MeasurementException("unitName to Unit failed. unitName is: '" + unitName + "'.");
       }
       
       return new Measurement(value, qParser.getUnitFromMap(unitName));
    }
    
    /**
     * convert a measurement on the given measurement unit name.
     * @param measm the measurement to be converted
     * @param unitName conversion unit name
     * @return new <class>Measurement<class>
     * @throws MeasurementException for invalid query string.
     */
    public Measurement convert(Measurement measm, String unitName) throws MeasurementException {
        Unit convertUnit = qParser.getUnitFromMap(unitName);
        if (convertUnit == null) {
            // An unknown target unit throws here. A ConvertException is rethrown carrying only its
            // message.
            throw new MeasurementException("now unit found for unit name: '" + unitName + "'.");
        } else {
            try {
                return convertUnit.convert(measm);
            } catch (ConvertException e) {
                throw new MeasurementException(e.getMessage());
            }
        }
    }
    
    /**
     * it will get the <class>Unit</class> object via the string.
     *
     * @param unitName the unit name of the <class>Unit</class>.
     * @return the seek <class>Unit</class> object or null if the unitName is wrong.
     */
    public  Unit getUnitByName(String unitName) {
        // Returns null for an unknown name instead of throwing.
        return qParser.getUnitFromMap(unitName);
    }
    
    /**
     * it will get the <class>Unit</class> object using the measurement string.
     * @param measurement measurement attribute string
     * @return the seek <class>Unit</class> object or null if the unitName is wrong.
     * @throws MeasurementException 
     */
    public Unit getUnitFromMeasurement(String measurement) throws MeasurementException {
        if (StringUtil.isEmpty(measurement)) {
            throw new MeasurementException("measurement is empty");
        }
        
        // The property key is built from the attribute name, e.g. "Wall Thickness" becomes
        // "measurement.wall_thickness". Each single space becomes one underscore.
        String unitString = PropertiesManager.getProperties().getProperty(
                "measurement." + measurement.toLowerCase().replace(" ", "_"));
        // A missing property throws. A property naming an unknown unit returns null instead.
        if (StringUtil.isEmpty(unitString)) {
            throw new MeasurementException("unit string is empty");
        }
        
        return getUnitByName(unitString);
    }
    
    /**
     * Returns converted and rounded measurement.
     * If valueUnit is not null the value will be parsed to get implicit value and unit.
     * 
     * @param value the value, cannot be null or empty
     * @param valueUnit the valueUnit
     * @param conversionUnit the unit in which the value will be converted, cannot be null or empty
     * @return the converted and rounded measurement
     * @throws MeasurementException
     */
    public Measurement convertAndRound(String value, String valueUnit, String conversionUnit) throws MeasurementException {
        if (value == null || "".equals(value)) {
            throw new MeasurementException("No value specified for the measurement");
        }
        Measurement measurement = null;
        // A numeric value is paired with valueUnit. The catch also covers a non-numeric value,
        // such as "3 ft", and an unknown valueUnit. In both cases the whole value string is parsed
        // as a query and valueUnit is ignored.
        if (valueUnit != null) {
            try {
                double numericValue = Double.parseDouble(value);
                measurement = getMeasurement(numericValue, valueUnit);
            } catch (Exception e) {
                measurement = getMeasurement(value);
            }
        } else {
            measurement = getMeasurement(value);
        }
        if (measurement == null) {
            String warning = String.format(
                    "Invalid measurement in primitive attribute: value[%1$s] unit[%2$s]",
                    value, valueUnit);
            throw new MeasurementException(warning);
        }
        Measurement converted = convert(measurement, conversionUnit);
        if (converted == null) {
            throw new MeasurementException("Unable to convert measurement");
        }
        // Rounding applies only when conversionUnit is listed in the round-units property. The
        // result unit is looked up again by that name.
        NumericRounder numericRounder = NumericRounder.getInstance();
        if (numericRounder.shouldUnitBeRounded(conversionUnit)) {
            return new Measurement(numericRounder.roundToNearest(converted
                    .getValue()), getUnitByName(conversionUnit));
        } else {
            return new Measurement(converted.getValue(), getUnitByName(conversionUnit));
        }
    }
    
    /**
     * Returns converted and rounded measurement.
     * If valueUnit is not null the value will be parsed to get implicit value and unit.
     * 
     * @param measurement the measurement attribute string
     * @param value the value, cannot be null or empty
     * @param valueUnit the valueUnit
     * @param conversionUnit the unit in which the value will be converted, cannot be null or empty, if it is null, measurement will be used to find conversion unit
     * 
     * @return the converted and rounded measurement
     * @throws MeasurementException
     */
    public Measurement convertAndRound(String measurement, String value, String valueUnit, String conversionUnit) throws MeasurementException {
        // With no conversion unit, the default unit configured for the attribute is used. Its id
        // must also be a key of the unit map, or convert throws.
        if (StringUtil.isEmpty(conversionUnit)) {
            Unit conversionUnitObject = getUnitFromMeasurement(measurement);
            if (conversionUnitObject == null) {
                throw new MeasurementException("unit cannot be found for attribute measurement: '" + measurement + "'.");
            }
            conversionUnit = conversionUnitObject.getId();
        }
        return convertAndRound(value, valueUnit, conversionUnit);
    }
}
