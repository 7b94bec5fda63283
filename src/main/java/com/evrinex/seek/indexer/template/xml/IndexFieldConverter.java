package com.evrinex.seek.indexer.template.xml;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.indexer.template.model.IndexField;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * custom XStream converter for {@linkplain IndexField} class.
 *
 */
public class IndexFieldConverter implements Converter {
    /**
     * Gets whether an object of type {@link Class} can be converted by this class.
     * @return True, if the {@linkplain IndexField} class is being converted else false.
     */
    @Override
    public boolean canConvert(final Class clazz) {
        return clazz.equals(IndexField.class);
    }
    
    /**
     * This method is not implemented since marshalling is not supported.
     */
    @Override
    public void marshal(final Object value, final HierarchicalStreamWriter writer, final MarshallingContext context) {}
    
    /**
     * Construct a {@linkplain IndexField} from the provided {@linkplain HierarchicalStreamReader}.
     * @param reader The reader for unmarshalling the incoming stream.
     * @param context The context to be updated with new information.
     */
    @Override
    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
        // The element's text becomes the index field. Name, tokenize and drilldown get fixed
        // defaults when their attribute is absent.
        IndexField field = new IndexField();
        
        //set the IndexField attributes from the reader
        field.setIndexField(reader.getValue());
        field.setName(StringUtil.isEmpty(reader.getAttribute("name")) ? "" : reader.getAttribute("name"));
        // Boolean.parseBoolean gives true only for "true" in any case, so a missing or other value
        // leaves save and defaultfield false.
        field.save = Boolean.parseBoolean(reader.getAttribute("save"));
        field.defaultfield = Boolean.parseBoolean(reader.getAttribute("defaultfield"));
        if(StringUtil.isEmpty(reader.getAttribute("tokenize"))) field.tokenize = "standard";
        else field.tokenize = reader.getAttribute("tokenize");
        // Drilldown is switched on by "yes" in any case, not by "true" as save and defaultfield
        // are.
        if(StringUtil.isEmpty(reader.getAttribute("drilldown"))) field.drilldown = false;
        else field.drilldown = reader.getAttribute("drilldown").compareToIgnoreCase("yes") == 0;
        String isCustomStr = reader.getAttribute("isCustom");
        // When isCustom is absent the field keeps whatever IndexField starts with, unlike save,
        // which is forced to false.
        if (!StringUtil.isEmpty(isCustomStr)) {
        	field.isCustom = Boolean.parseBoolean(isCustomStr);
        }

        return field;
    }
}
