/*
 * Represents a GetRoot response: a single category wrapped in a GetRootResponse root element.
 * toXML writes that form from the base class category. fromXML finds the category under that root
 * and returns null instead of a response when none can be recovered.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Category;

import org.apache.log4j.Logger;

/*
 * This class represents the response for a GetRoot request.
 */
public class GetRootResponse extends GetCategoryBaseResponse
{
   //
   //Data
   private final static Logger LOGGER = Logger.getLogger(GetRootResponse.class);

   /*
    * Constructor
    */
   public GetRootResponse(Category cat)
   {
      super(cat);
   }

   //
   //externalization
   public static GetRootResponse fromBytes(byte[] responseBytes)
   {
      return fromBytes(responseBytes, Constants.DEFAULT_ENCODING);
   }

   public static GetRootResponse fromBytes(byte[] responseBytes, String encoding)
   {
      // Decodes the bytes to text, then parses it; an empty decoded string gives null.
      return fromXML(fromBytesToXML(responseBytes, encoding));
   }

   public static GetRootResponse fromXML(String xml)
   {
      if (StringUtil.isEmpty(xml))
      {
         return null;
      }

      GetRootResponse resp = null;
      try
      {
         // Null when the XML fails to load, when there is no category element under
         // GetRootResponse, or when conversion fails.
         Category category = deserializeCategory(xml, "GetRootResponse");
         if (category == null)
         {
            return null;
         }
         // A non-null category gives this response a count of 1.
         resp = new GetRootResponse(category);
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
      buffer.append("<GetRootResponse>");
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
         // "<GetRootResponse></GetRootResponse>".
         buffer.append("</GetRootResponse>");
      }
      return buffer.toString();
   }
}
