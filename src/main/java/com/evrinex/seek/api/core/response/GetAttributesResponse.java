/*
 * Carries a collection of canonical attributes as a response and supplies an XStream converter
 * that writes them to XML and reads them back. Marshalling emits one attribute element for each
 * non-null attribute, with one child element for each non-empty field. Unmarshalling walks those
 * elements and creates a CanonicalAttribute for each one. It routes each child element, by name,
 * either to a setter found by reflection or to a custom handler. Both lookup tables are static,
 * filled once by the class initializer and shared by every converter instance. The static from*
 * methods pass parsing to SeekResponseXMLSerializer and cast its result to this type.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.measurement.unit.Unit;
import com.evrinex.seek.common.taxonomy.CanonicalAttribute;
import com.evrinex.seek.common.taxonomy.Enumeration;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class GetAttributesResponse extends SeekResponse
{
   //
   //Data
   private Collection<CanonicalAttribute> attributes = null;
   private final static Logger LOGGER = Logger.getLogger(GetAttributesResponse.class);
   /*
    * Constructor
    */
   public GetAttributesResponse(Collection<CanonicalAttribute> attrs)
   {
      // The count passed up is the collection size, or 0 when attrs is null or empty. The null
      // test comes first, so size() is never called on null.
      super(((attrs == null) || (attrs.isEmpty()) ? 0 : attrs.size()));
      attributes = attrs;
   }

   //
   //externalization
   public static GetAttributesResponse fromJSON(String json) throws JSONException
   {
      // The cast throws ClassCastException if the serializer returns a non-null response of
      // another type; a null result comes back as null.
      return (GetAttributesResponse)SeekResponseXMLSerializer.fromJSON(json);
   }

   public static GetAttributesResponse fromBytes(byte[] responseBytes)
   {
      // Uses the framework default encoding; bytes in any other charset need the two-argument
      // overload.
      return fromBytes(responseBytes, Constants.DEFAULT_ENCODING);
   }

   public static GetAttributesResponse fromBytes(byte[] responseBytes, String encoding)
   {
      // Same cast rule as fromJSON: a response of another type fails with ClassCastException.
      return (GetAttributesResponse)SeekResponseXMLSerializer.fromBytes(responseBytes, encoding);
   }

   public static GetAttributesResponse fromXML(String xml)
   {
      return (GetAttributesResponse)SeekResponseXMLSerializer.fromXML(xml);
   }

   //
   //Getters
   public Collection<CanonicalAttribute> getAttributes()
   {
      return attributes;
   }


   //
   //XML serializer for this response
   public static class GetAttributesResponseConverter implements Converter
   {
      //
      //Constants
      private static final String ATTRIBUTE_ELEMENT = "attribute";
      private static final String ATTRIBUTE_ID = "id";
      private static final String ATTRIBUTE_NAME = "name";
      private static final String ATTRIBUTE_CATEGORY_ID = "categoryid";
      private static final String ATTRIBUTE_MEASUREMENT = "measurement";
      private static final String ATTRIBUTE_UNIT = "unit";
      private static final String ATTRIBUTE_ENUMERATION = "enumeration";
      private static final String ATTRIBUTE_FILTER = "filter";
      /**
       * When reading, only this exact string turns the filter on. When writing, the filter flag
       * always becomes "1" or "0".
       */
      private static final String FILTER_ON_STRING = "1";
      private static final String FILTER_OFF_STRING = "0";

      //
      //Interface to handle custom attributes for the cannonical attribute
      private static interface ICustomAttributeFieldHandler
      {
         /*
          * Will update attribute using the value string.Note that if the attribute param is a new object
          * this call will make all modifications necessary to make sure the object is updated with the 
          * correct attributes and values
          */
         void updateAtribute(CanonicalAttribute attribute, String value);
      }

      //
      //Custom handlers for the fields we couldn't set the data using standard methods
      private abstract static class CategoryCustomAttributeFieldHandler implements ICustomAttributeFieldHandler
      {

         /**
          * Reuses the attribute's existing category or creates an empty one, lets the subclass
          * change one field, then sets it back so a newly created category gets attached. A second
          * categoryid element overwrites the id on the same object.
          */
         @Override
         public void updateAtribute(CanonicalAttribute attribute, String value)
         {
            TaxonomyCategory category = attribute.getCategory();
            if (category == null)
            {
               category = new TaxonomyCategory();
            }
            updateCategory(category, value);
            attribute.setCategory(category);
         }

         protected abstract void updateCategory(TaxonomyCategory category, String value);

      }

      private static class CategoryIdCustomAttributeFieldHandler extends CategoryCustomAttributeFieldHandler
      {
         @Override
         protected void updateCategory(TaxonomyCategory category, String value)
         {
            category.setId(value);
         }
      }

      private abstract static class UnitCustomAttributeFieldHandler implements ICustomAttributeFieldHandler
      {

         @Override
         public void updateAtribute(CanonicalAttribute attribute, String value)
         {
            Unit unit = attribute.getNormalizedUnit();
            if (unit == null)
            {
               // A placeholder unit built from null and false constructor arguments; only its real
               // unit string is then filled in from the XML.
               unit = new Unit(null, null, false, null, null, null);
            }
            updateUnit(unit, value);
            attribute.setNormalizedUnit(unit);
         }

         protected abstract void updateUnit(Unit unit, String value);

      }

      private static class UnitRealUnitCustomAttributeFieldHandler extends UnitCustomAttributeFieldHandler
      {
         @Override
         protected void updateUnit(Unit unit, String value)
         {
            unit.setRealUnitStr(value);
         }
      }

      private abstract static class EnumerationCustomAttributeFieldHandler implements ICustomAttributeFieldHandler
      {

         /**
          * Same get-or-create-then-set-back pattern as the category handler, applied to the
          * enumeration. Only the enumeration's name is read back from XML.
          */
         @Override
         public void updateAtribute(CanonicalAttribute attribute, String value)
         {
            Enumeration enumeration = attribute.getEnumeration();
            if (enumeration == null)
            {
               enumeration = new Enumeration();
            }
            updateEnumeration(enumeration, value);
            attribute.setEnumeration(enumeration);
         }

         protected abstract void updateEnumeration(Enumeration enumeration, String value);

      }

      private static class EnumerationNameCustomAttributeFieldHandler extends EnumerationCustomAttributeFieldHandler
      {
         @Override
         protected void updateEnumeration(Enumeration enumeration, String value)
         {
            enumeration.setName(value);
         }
      }

      private static class FilterCustomAttributeFieldHandler implements ICustomAttributeFieldHandler
      {
         @Override
         public void updateAtribute(CanonicalAttribute attribute, String value)
         {
            // Exactly "1" gives true, while "0", "true" or any other text gives false. The value
            // must be non-null because equals is called on it.
            attribute.setFilter(value.equals(FILTER_ON_STRING));
         }
      }

      //
      //Data
      private final static Map<String, ICustomAttributeFieldHandler> canonicalAttributeCustomAttributeHandlerMap = new HashMap<String, ICustomAttributeFieldHandler>();
      /**
       * Maps element names to CanonicalAttribute setters found by reflection. A name whose setter
       * was not found is left out and falls through to the custom handler map.
       */
      private final static Map<String, Method> canonicalAttributeSetterMethodMap = new HashMap<String, Method>();

      //
      //Map some xml field names with custom handlers
      static
      {
         //map the setters method for the basic attributes
         Map<String, String> canonicalAttributeSetterMethodNameMap = new HashMap<String, String>();
         canonicalAttributeSetterMethodNameMap.put(ATTRIBUTE_ID, "setId");
         canonicalAttributeSetterMethodNameMap.put(ATTRIBUTE_NAME, "setName");
         canonicalAttributeSetterMethodNameMap.put(ATTRIBUTE_MEASUREMENT, "setMeasurement");

         Map<String, Method> methodNameToMethodMap = new HashMap<String, Method>();
         // Only methods declared on CanonicalAttribute itself are scanned, so inherited setters
         // are not found. If a setter name is overloaded, the loop keeps whichever overload it
         // sees last, and getDeclaredMethods returns them in no fixed order.
         for (Method method : CanonicalAttribute.class.getDeclaredMethods())
         {
            if (method.getName().startsWith("set"))
            {
               methodNameToMethodMap.put(method.getName(), method);
            }
         }

         for (Map.Entry<String, String> entry : canonicalAttributeSetterMethodNameMap.entrySet())
         {
            // A missing setter is skipped silently here. For example, if setName were not found,
            // every name element read later would only log a warning, because name has no custom
            // handler either.
            Method setterMethod = methodNameToMethodMap.get(entry.getValue());
            if (setterMethod != null)
            {
               canonicalAttributeSetterMethodMap.put(entry.getKey(), setterMethod);
            }
         }

         //
         //Point custom handlers to some attributes of the cannnonical attributes
         canonicalAttributeCustomAttributeHandlerMap.put(ATTRIBUTE_CATEGORY_ID, new CategoryIdCustomAttributeFieldHandler());
         canonicalAttributeCustomAttributeHandlerMap.put(ATTRIBUTE_UNIT, new UnitRealUnitCustomAttributeFieldHandler());
         canonicalAttributeCustomAttributeHandlerMap.put(ATTRIBUTE_ENUMERATION, new EnumerationNameCustomAttributeFieldHandler());
         canonicalAttributeCustomAttributeHandlerMap.put(ATTRIBUTE_FILTER, new FilterCustomAttributeFieldHandler());
      }

      //
      //Converter interface implementation
      @Override
      public void marshal(Object objValue, HierarchicalStreamWriter writer, MarshallingContext context)
      {
         GetAttributesResponse response = (GetAttributesResponse)objValue;
         Collection<CanonicalAttribute> attributes = null;
         attributes = response.getAttributes();
         // A null or empty collection writes no child elements at all.
         if ((attributes != null) && !attributes.isEmpty())
         {
            for (CanonicalAttribute attribute : attributes)
            {
               if (attribute == null)
               {
                  LOGGER.warn("An empty attribute found in category, could not marshal it to returned response");
                  continue;
               }
               // Example: an attribute with id "7", name "Weight", category id "3", no
               // measurement, unit or enumeration, and filter on is written as
               // <attribute><id>7</id><name>Weight</name><categoryid>3</categoryid><filter>1</filter></attribute>.
               writer.startNode(ATTRIBUTE_ELEMENT);
               //map all attributes from here
               addAttribute(writer, ATTRIBUTE_ID, attribute.getId());
               addAttribute(writer, ATTRIBUTE_NAME, attribute.getName());

               TaxonomyCategory attributeCategory = attribute.getCategory();
               if (attributeCategory != null)
               {
                  addAttribute(writer, ATTRIBUTE_CATEGORY_ID, attributeCategory.getId());
               }

               addAttribute(writer, ATTRIBUTE_MEASUREMENT, attribute.getMeasurement());

               Unit attributeUnit = attribute.getNormalizedUnit();
               if (attributeUnit != null)
               {
                  addAttribute(writer, ATTRIBUTE_UNIT, attributeUnit.getRealUnitStr());
               }

               Enumeration enumeration = attribute.getEnumeration();
               if (enumeration != null)
               {
                  addAttribute(writer, ATTRIBUTE_ENUMERATION, enumeration.getName());
               }

               // The filter element is always written because its value is never empty.
               addAttribute(writer, ATTRIBUTE_FILTER, attribute.isFilterOn() ? FILTER_ON_STRING : FILTER_OFF_STRING);

               writer.endNode();
            }
         }
      }

      @Override
      public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
      {
         Collection<CanonicalAttribute> attributes = new ArrayList<CanonicalAttribute>();
         // The outer loop makes one pass per child of the current node and treats each child as an
         // attribute element, whatever its name.
         while (reader.hasMoreChildren())
         {
            reader.moveDown();
            // attr is created only when the first field appears, so an attribute element with no
            // children adds nothing to the result.
            CanonicalAttribute attr = null;
            while (reader.hasMoreChildren())
            {
               reader.moveDown();
               String nodeName = reader.getNodeName();
               String nodeValue = reader.getValue();
               if (attr == null)
               {
                  attr = new CanonicalAttribute();
               }
               setValueOnAttribute(attr, nodeName, nodeValue);
               // Each moveDown is paired with a moveUp. This returns the reader to the attribute
               // element before the next field, and to the parent before the next attribute.
               reader.moveUp();
            }
            if (attr != null)
            {
               attributes.add(attr);
            }
            reader.moveUp();
         }
         // The count passed up is the number of attribute elements that had at least one child.
         return new GetAttributesResponse(attributes);
      }

      @Override
      public boolean canConvert(Class clazz)
      {
         // Exact class match only, so subclasses of GetAttributesResponse are not accepted by this
         // converter.
         if (clazz.equals(GetAttributesResponse.class))
         {
            return true;
         }
         return false;
      }

      //
      //Internal auxiliary methods
      private void addAttribute(HierarchicalStreamWriter writer, String nodeName, String nodeValue)
      {
         // Writes nothing when StringUtil.isEmpty reports the value empty, so optional fields
         // leave no empty tags.
         if (StringUtil.isEmpty(nodeValue))
         {
            return;
         }
         writer.startNode(nodeName);
         writer.setValue(nodeValue);
         writer.endNode();
      }

      //
      //unmarshal helper method
      private void setValueOnAttribute(CanonicalAttribute attribute, String nodeName, String nodeValue)
      {
         // A reflected setter is tried before the custom handlers. The two maps use different
         // keys, so each known element name has exactly one route.
         Method method = canonicalAttributeSetterMethodMap.get(nodeName);
         if (method != null)
         {
            try
            {
               // The value is passed as a single String argument, so the setter must accept one
               // String parameter. Any reflection or setter exception is logged, the field stays
               // unset and reading goes on.
               method.invoke(attribute, new Object[] { nodeValue });
            }
            catch (Exception e)
            {
               LOGGER.error(e);
            }
         }
         else
         {
            ICustomAttributeFieldHandler customHandler = canonicalAttributeCustomAttributeHandlerMap.get(nodeName);
            if (customHandler != null)
            {
               customHandler.updateAtribute(attribute, nodeValue);
            }
            else
            {
               // Unknown elements are skipped with a warning instead of failing the whole
               // response.
               LOGGER.warn("Could not find setter method or custom handler for " + nodeName);
            }
         }
      }
   }
}
