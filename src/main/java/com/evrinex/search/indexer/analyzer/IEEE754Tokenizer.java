/*
 * Turns a whole field value into a single token holding the bit pattern of a float, written as a
 * fixed-width string of '0' and '1', sign bit first. The knob decides how the number is found. The
 * whole text can be parsed directly, pulled out with a regex taken from the hint, or summed from
 * '-'-separated measurements converted to the hint's unit. Because the strings have a fixed width,
 * string order matches numeric order for non-negative values.
 */
package com.evrinex.search.indexer.analyzer;

import com.evrinex.seek.common.measurement.framework.MeasurementFrm;
import com.evrinex.seek.common.measurement.unit.Measurement;

import java.io.IOException;
import java.io.Reader;
import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.Tokenizer;

public class IEEE754Tokenizer extends Tokenizer {
    private static final Logger LOGGER = Logger.getLogger(IEEE754Tokenizer.class);
    private static final String NAN_DOUBLE = convertToIEEE754(Double.NaN);
    public static final String NAN_FLOAT = convertToIEEE754(Float.NaN);

    private Pattern _regexPattern = null;
    private static final int DEFAULT_BUFFER_SIZE = 256;
    private boolean done;
    private final char[] buffer;
    private KNOBS _eKnobs= KNOBS.NONE;
    private String _conversionHint= null;

    public static enum KNOBS{
        NONE,
        ENABLE_UNITS_CONVERSION,
        ENABLE_REGEX_EXTRACTION
    };

    public IEEE754Tokenizer(Reader input, String conversionHint, KNOBS eKnobs) {
        this(input, DEFAULT_BUFFER_SIZE);
        _eKnobs = eKnobs;
        _conversionHint = conversionHint;
        // A pattern is compiled only for regex mode with a non-empty hint. Regex mode with an
        // empty or null hint matches none of the branches in next(), so that field yields
        // NAN_FLOAT.
        if(_conversionHint != null && _conversionHint.length()> 0 && eKnobs == KNOBS.ENABLE_REGEX_EXTRACTION)
            _regexPattern = Pattern.compile(_conversionHint);
    }

    public IEEE754Tokenizer(Reader input, int bufferSize) {
        super(input);
        buffer = new char[bufferSize];
        done = false;
    }

    /**
     * Copies each of the 64 bits, from the least significant upward, into a BitSet, then writes
     * them from bit 63 down. For example, 1.0 gives "0011111111110" followed by 51 zeros.
     */
    public static strictfp String convertToIEEE754(double val) {
        long bits = Double.doubleToLongBits(val);
        BitSet valBits = new BitSet(64);
        valBits.clear();
        long mask = (long) 0x01;
        for (int i = 0; i < 64; i++) {
            if ((bits & mask) != 0) {
                valBits.set(i);
            }
            mask <<= 1;
        }
        StringBuilder rep = new StringBuilder();
        for (int i = 63; i >= 0; i--) {
            if (valBits.get(i)) {
                rep.append("1");
            } else {
                rep.append("0");
            }
        }
        return rep.toString();
    }

    public static strictfp String convertToIEEE754(float val) {
        int bits = Float.floatToIntBits(val);
        BitSet valBits = new BitSet(32);
        valBits.clear();
        // The int bits are widened to long for the AND. Only the low 32 mask positions are tested,
        // so sign extension of negative bit patterns has no effect. For example, 1.0f gives
        // "001111111" followed by 23 zeros.
        long mask = (long) 0x01;
        for (int i = 0; i < 32; i++) {
            if ((bits & mask) != 0) {
                valBits.set(i);
            }
            mask <<= 1;
        }
        StringBuilder rep = new StringBuilder();
        for (int i = 31; i >= 0; i--) {
            if (valBits.get(i)) {
                rep.append("1");
            } else {
                rep.append("0");
            }
        }
        return rep.toString();
    }

    public strictfp Token next() throws IOException {
        if (!done) {
            // Set before reading so that only one token is ever produced per stream. Later calls
            // return null.
            done = true;
            StringBuffer buff = new StringBuffer();
            while (true) {
                int length = input.read(buffer);
                if (length == -1) {
                    break;
                }
                buff.append(buffer, 0, length);
            }
            String numericValue = buff.toString();
            // This value is kept when no branch matches or when unit conversion fails.
            String binaryValue= NAN_FLOAT;

            if(_regexPattern!= null && _eKnobs == KNOBS.ENABLE_REGEX_EXTRACTION)
            {
                Matcher numericMatcher= _regexPattern.matcher(numericValue);

                // The pattern must define capture group 1. If nothing matches, the whole input is
                // parsed instead, and a NumberFormatException from parseFloat propagates out of
                // next().
                if(numericMatcher.find())
                    numericValue= numericMatcher.group(1);
                binaryValue = convertToIEEE754(Float.parseFloat(numericValue));
            }
            else if(_eKnobs == KNOBS.NONE)
            {
                binaryValue = convertToIEEE754(Float.parseFloat(numericValue));
            }
            else if(_eKnobs == KNOBS.ENABLE_UNITS_CONVERSION)
            {
                try{
                    // A value such as "2ft-6in" is split into parts. Each part is converted to the
                    // hint's unit, and the converted values are added.
                    String[] parts= numericValue.split("-");
                    MeasurementFrm measurementFrm = MeasurementFrm.getInstance();
                    float sum = 0;
                    for(int i= 0; i < parts.length; i++)
                    {
                        Measurement mFrom = measurementFrm.getMeasurement(parts[i]);
                        Measurement mTo = measurementFrm.convert(mFrom, _conversionHint);
                        sum += mTo.getValue();
                    }
                    binaryValue= convertToIEEE754(sum);
                }
                catch(Exception e)
                {
                    // Any failure in parsing or converting is only logged, and the field is
                    // indexed as the NaN bit string.
                    LOGGER.error("Error while converting using measurements framework - " + numericValue);
                }
            }
            return new Token(binaryValue, 0, binaryValue.length());
        }
        return null;
    }
}
