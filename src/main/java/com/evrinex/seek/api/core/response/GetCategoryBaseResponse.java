package com.evrinex.seek.api.core.response;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.seek.common.entry.Category;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/*
 * This will support common operations with getRoot/getParent response
 */
public abstract class GetCategoryBaseResponse extends CustomSerializableResponse
{
   //
   //Data
   private Category category = null;
   private final static Logger LOGGER = Logger.getLogger(GetCategoryBaseResponse.class);

   /*
    * Constructor
    */
   public GetCategoryBaseResponse(Category cat)
   {
      // The count is 1 when a category is present and 0 for null.
      super(cat == null ? 0 : 1);
      category = cat;
   }

   /*
    * Getters / Setters
    */
   public Category getCategory()
   {
      return category;
   }

   /*
    * Will deserialize a category within the proper root node into 
    * an object representing that category
    */
   protected static Category deserializeCategory(String xml, String rootNode)
   {
      // Null or empty input yields null rather than an exception.
      if ((StringUtil.isEmpty(xml)) || (StringUtil.isEmpty(rootNode)))
      {
         return null;
      }

      Category category = null;
      try
      {
         //obtain the document
         Document doc = null;
         doc = getDocumentFromXml(xml);
         if (doc == null)
         {
            //return here, nothing to load
            return null;
         }

         //read the category
         Node catNode = xpathToNode("//" + rootNode + "/category", doc);
         // A document without a category element yields null, the same result as a parse failure.
         if (catNode == null)
         {
            //no category returned, nothing else to do
            return null;
         }

         category = XMLEntryUtil.xmlToCategory(serializeNode(catNode));
      }
      catch (Exception e)
      {
         // Any parse or mapping failure is logged and turned into null.
         LOGGER.error(e);
         category = null;
      }
      return category;
   }

   /*
    * Serializes the internal category into XML
    */
   protected String serializeCategory()
   {
      StringBuffer innerBuffer = null;
      if (category != null)
      {
         try
         {
            innerBuffer = new StringBuffer();
            String categoryInXML = null;
            categoryInXML = XMLEntryUtil.categoryToXML(category);
            if (!StringUtil.isEmpty(categoryInXML))
            {
               // The XML declaration is stripped so the fragment can be embedded inside the root
               // element written by toXML.
               innerBuffer.append(XMLEntryUtil.removeXMLVersionHeader(categoryInXML));
            }
            else
            {
               LOGGER.error("Could not marshall category " + category.getId());
            }
         }
         catch (IOException e)
         {
            LOGGER.error(e);
            innerBuffer = null;
         }
      }

      // Returns an empty string, never null, when there is no category or marshalling failed.
      return (innerBuffer != null ? innerBuffer.toString() : "");
   }

}
