/*
 * Represents a GetChildren response whose XML form is a GetChildrenResponse root element holding
 * zero or more category elements. toXML writes that form and fromXML reads it back, using the base
 * class helpers for the categories themselves.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.util.List;

import org.apache.log4j.Logger;

/*
 * This class represents the response for a GetChildren request.
 */
public class GetChildrenResponse extends GetChildrenBaseResponse
{
   //
   //Data
   private final static Logger LOGGER = Logger.getLogger(GetChildrenResponse.class);

   /*
    * Constructors
    */
   public GetChildrenResponse()
   {
      this((List)null);
   }

   public GetChildrenResponse(List<TaxonomyCategory> cats)
   {
      super(cats);
   }

   //
   //externalization
   public static GetChildrenResponse fromBytes(byte[] responseBytes)
   {
      return fromBytes(responseBytes, Constants.DEFAULT_ENCODING);
   }

   public static GetChildrenResponse fromBytes(byte[] responseBytes, String encoding)
   {
      // The bytes are decoded to XML text first; an empty decoded string makes fromXML return
      // null.
      return fromXML(fromBytesToXML(responseBytes, encoding));
   }

   public static GetChildrenResponse fromXML(String xml)
   {
      if (StringUtil.isEmpty(xml))
      {
         return null;
      }
      // A null here covers XML that fails to load and any read error. A document with no
      // categories still gives an empty list, and so a response.
      List<Category> categories = deserializeCategories(xml, "GetChildrenResponse");
      if (categories == null)
      {
         return null;
      }

      // The response is built empty and filled through setCategories, so the count given to the
      // base constructor is 0, however many categories were read.
      GetChildrenResponse resp = new GetChildrenResponse();
      resp.setCategories(categories);
      return resp;
   }

   @Override
   public String toXML()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<GetChildrenResponse>");
      try
      {
         String categoriesInXML = serializeCategories();
         if (!StringUtil.isEmpty(categoriesInXML))
         {
            buffer.append(categoriesInXML);
         }
      }
      finally
      {
         // With no categories the result is "<GetChildrenResponse></GetChildrenResponse>".
         buffer.append("</GetChildrenResponse>");
      }
      return buffer.toString();
   }
}
