/*
 * Holds a list of categories for a response and converts it to XML and back. The constructor
 * copies TaxonomyCategory items into a new Category list. serializeCategories joins each
 * category's XML with its version header removed. deserializeCategories finds the category
 * elements under a given root element name and rebuilds them. Subclasses wrap the serialized text
 * in their own root element and use setCategories to fill instances they build from XML.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/*
 * This will support common operations with getChildren/getSiblings response
 */
public abstract class GetChildrenBaseResponse extends CustomSerializableResponse
{
   //
   //Data
   private List<Category> categories = null;
   private final static Logger LOGGER = Logger.getLogger(GetChildrenBaseResponse.class);

   /*
    * Constructors
    */
   public GetChildrenBaseResponse()
   {
      // The typed null calls the list constructor, which gives a count of 0 and a null category
      // list.
      this((List)null);
   }

   public GetChildrenBaseResponse(List<TaxonomyCategory> cats)
   {
      // The count is the list size, or 0 for a null or empty list.
      super((cats == null || cats.isEmpty() ? 0 : cats.size()));
      categories = toCategoryList(cats);
   }

   /*
    * Getters / Setters
    */
   public List<Category> getCategories()
   {
      return categories;
   }

   /*
  * Serializes the internal categories into XML
  */
   protected String serializeCategories()
   {
      StringBuffer innerBuffer = null;
      if ((categories != null) && !categories.isEmpty())
      {
         try
         {
            // An IOException from any category throws away everything built so far, so the result
            // is either every category that converted or an empty string.
            innerBuffer = new StringBuffer();
            for (Category category : categories)
            {
               String categoryInXML = null;
               categoryInXML = XMLEntryUtil.categoryToXML(category);
               if (!StringUtil.isEmpty(categoryInXML))
               {
                  innerBuffer.append(XMLEntryUtil.removeXMLVersionHeader(categoryInXML));
               }
               else
               {
                  // A category whose XML comes back empty is logged and left out; the rest are
                  // still written.
                  LOGGER.error("Could not marshall category " + category.getId());
               }
            }
         }
         catch (IOException e)
         {
            LOGGER.error(e);
            innerBuffer = null;
         }
      }

      return (innerBuffer != null ? innerBuffer.toString() : "");
   }

   /*
    * Will deserialize the categories within the proper root node into 
    * a list of objects representing those categories
    */
   protected static List<Category> deserializeCategories(String xml, String rootNode)
   {
      if (StringUtil.isEmpty(xml))
      {
         return null;
      }

      List<Category> categories = null;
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
         // From this point on, an empty list means a readable document with no categories. Null
         // stays reserved for empty input, a document that yields null, or an exception.
         categories = new ArrayList<Category>();

         //read the categories
         List<Node> catNodeList = xpathToNodeList("//" + rootNode + "/category", doc);
         // With rootNode "GetChildrenResponse" the path is "//GetChildrenResponse/category", which
         // matches category elements directly under any element of that name. If none match, the
         // empty list is returned.
         if ((catNodeList == null) || catNodeList.isEmpty())
         {
            //no category returned, nothing else to do
            return categories;
         }

         Category category = null;
         for (Node catNode : catNodeList)
         {
            // Each node is written back to text and parsed on its own. Nodes that do not convert
            // are logged and skipped, so the list can be shorter than the node list.
            category = XMLEntryUtil.xmlToCategory(serializeNode(catNode));
            if (category != null)
            {
               categories.add(category);
            }
            else
            {
               LOGGER.error("Could not unmarshall one of the categories from xml");
            }
         }
      }
      catch (Exception e)
      {
         LOGGER.error(e);
         categories = null;
      }
      return categories;
   }

   /*
    * Protected setter for categories
    */
   protected void setCategories(List<Category> cats)
   {
      categories = cats;
   }

   private static List<Category> toCategoryList(List<TaxonomyCategory> input)
   {
      if (input == null)
      {
         return null;
      }
      List<Category> output = new ArrayList<Category>();

      for (TaxonomyCategory taxCategory : input)
      {
         // Each TaxonomyCategory is added as a Category. A null input list stays null, and null
         // elements are copied as they are.
         output.add(taxCategory);
      }
      return output;
   }

}
