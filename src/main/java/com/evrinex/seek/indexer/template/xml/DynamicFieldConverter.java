package com.evrinex.seek.indexer.template.xml;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.indexer.template.model.DynamicField;
import com.evrinex.seek.indexer.template.model.IndexField;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * custom XStream converter for {@linkplain DynamicField} class.
 *
 */
public class DynamicFieldConverter implements Converter {
    /**
     * Gets whether an object of type {@link Class} can be converted by this class.
     * @return True, if the {@linkplain DynamicField} class is being converted else false.
     */
    @Override
    public boolean canConvert(final Class clazz) {
        return clazz.equals(DynamicField.class);
    }
    
    /**
     * This method is not implemented since marshalling is not supported.
     */
    @Override
    public void marshal(final Object value, final HierarchicalStreamWriter writer, final MarshallingContext context) {
    }
    
    /**
     * Construct a {@linkplain DynamicField} from the provided {@linkplain HierarchicalStreamReader}.
     * @param reader The reader for unmarshalling the incoming stream.
     * @param context The context to be updated with new information.
     */
    @Override
    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
        DynamicField field = new DynamicField();
        
        //set the field attributes
        field.dynamicobject = StringUtil.isEmpty(reader.getAttribute("dynamicobject")) ? "" : reader.getAttribute("dynamicobject");
        // An attribute that StringUtil.isEmpty rejects is stored as "", so both fields hold a
        // string and never the reader's missing-attribute result.
        field.numericunit = StringUtil.isEmpty(reader.getAttribute("numericunit")) ? "" : reader.getAttribute("numericunit");
        
        //as of now there are no other child nodes present inside the <DynamicField> tag
        //using a mover and IndexFieldConverter
        reader.moveDown();
        // The first child element is handed straight to a new IndexFieldConverter rather than
        // through the context, so only that one child is read and any later children are not
        // visited.
        IndexFieldConverter conv = new IndexFieldConverter();
        IndexField f = (IndexField)conv.unmarshal(reader, context);
        field.field = f;
        
        //put the reader position back at the parent <DynamicField> tag before returning
        reader.moveUp();
        // The moveUp above pairs with the moveDown; without it the caller would resume inside the
        // child element and misread the following siblings.
        return field;
    }
}
