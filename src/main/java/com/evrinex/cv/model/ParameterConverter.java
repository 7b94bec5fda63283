/*
 * Writes a map keyed by the Parameter enum as one child element per entry, and reads such elements
 * back into a map. Both directions use the element and attribute names held in the two constants,
 * so changing one of them changes both reading and writing.
 */
package com.evrinex.cv.model;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * XStream converter for a job's parameter map, written as
 * &lt;parameters&gt;&lt;param name="Width"&gt;200&lt;/param&gt;...&lt;/parameters&gt;.
 * Reading always gives a HashMap, empty when the element has no params.
 */
public class ParameterConverter implements Converter {
    private static final String PARAM = "param";
    private static final String NAME = "name";

    public boolean canConvert(Class type) {
        // This accepts every Map subtype, but marshal casts each key to Parameter, so a map it
        // writes must have only Parameter keys.
        return type != null && Map.class.isAssignableFrom(type);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer,
            MarshallingContext context) {
        Map<?, ?> map = (Map<?, ?>) source;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            writer.startNode(PARAM);
            writer.addAttribute(NAME, ((Parameter) e.getKey()).name());
            // A null value writes a param element that has only the name attribute.
            if (e.getValue() != null) {
                writer.setValue(e.getValue().toString());
            }
            writer.endNode();
        }
    }

    public Object unmarshal(HierarchicalStreamReader reader,
            UnmarshallingContext context) {
        Map<Parameter, String> map = new HashMap<Parameter, String>();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String name = reader.getAttribute(NAME);
            // Children without a name attribute are skipped. A name that is not a Parameter
            // constant makes valueOf throw IllegalArgumentException, and a repeated name keeps the
            // last value.
            if (name != null) {
                map.put(Parameter.valueOf(name), reader.getValue());
            }
            // moveUp must follow every moveDown, skipped children included, or the next
            // hasMoreChildren call would look inside the child.
            reader.moveUp();
        }
        return map;
    }
}
