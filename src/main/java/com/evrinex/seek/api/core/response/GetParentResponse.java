/*
 * Represents a GetParent response: a single category wrapped in a GetParentResponse root element.
 * toXML writes that form from the base class category. fromXML reads it back and returns null
 * instead of a response when no category can be recovered.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Category;

import org.apache.log4j.Logger;

/*
 * This class represents the response for a GetParent request.
 */
public class GetParentResponse extends GetCategoryBaseResponse
{
   //
   //Data
   private final static Logger LOGGER = Logger.getLogger(GetParentResponse.class);

   /*
    * Constructor
    */
   public GetParentResponse(Category cat)
   {
      super(cat);
   }

   //
   //externalization
   public static GetParentResponse fromBytes(byte[] responseBytes)
   {
      return fromBytes(responseBytes, Constants.DEFAULT_ENCODING);
   }

   public static GetParentResponse fromBytes(byte[] responseBytes, String encoding)
   {
      // Decodes the bytes to text and parses it; an empty decoded string gives null.
      return fromXML(fromBytesToXML(responseBytes, encoding));
   }

   public static GetParentResponse fromXML(String xml)
   {
      if (StringUtil.isEmpty(xml))
      {
         return null;
      }

      GetParentResponse resp = null;
      try
      {
         // Null when the XML fails to load, when there is no category element under
         // GetParentResponse, or when conversion fails.
         Category category = deserializeCategory(xml, "GetParentResponse");
         if (category == null)
         {
            return null;
         }
         // A non-null category gives this response a count of 1.
         resp = new GetParentResponse(category);
      }
      catch (Exception e)
      {
         LOGGER.error(e);
         resp = null;
      }
      return resp;
   }

   /*
    * Serialization
    */
   @Override
   public String toXML()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<GetParentResponse>");
      try
      {
         String categoryInXML = serializeCategory();
         if (!StringUtil.isEmpty(categoryInXML))
         {
            buffer.append(categoryInXML);
         }
      }
      finally
      {
         // If the category is null or fails to serialize, the result is
         // "<GetParentResponse></GetParentResponse>".
         buffer.append("</GetParentResponse>");
      }
      return buffer.toString();
   }
}
