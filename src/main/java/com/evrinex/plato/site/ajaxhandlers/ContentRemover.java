/*
 * Deletes chosen entries from a stored part atom feed and writes the changed feed back to the
 * response as XML. getEntriesFromRequest collects the ids from the raw query string. handleRequest
 * then reads the feed bytes for feedid and runs them through a PartAtomChangeHandler between
 * startChanging and stopChanging. It uploads the result under the same feedid and formats that
 * same byte array into ContentResults for the response. Each return gives an empty string; a
 * failing step is logged and ends the request before later steps run.
 */
package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.plato.partatom.PartAtomChangeHandler;
import com.evrinex.plato.partatom.PartAtomUtils;
import com.evrinex.plato.search.results.ContentResults;
import com.evrinex.plato.search.results.ResultFormatterContent;
import com.evrinex.search.common.index.XMLIndexMarshaller;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ContentRemover extends AjaxHandler  
{
  private static final Logger LOGGER = Logger.getLogger(ContentRemover.class);

  /**
   * The whole query string must start with this prefix, so ids are read only when they are its
   * first parameter: "id=a|b" works, "feedid=1&id=a" yields no ids.
   */
  private static final String ID_STRING = "id=";
  /**
   * The client sends this token in place of a space inside an id; getEntriesFromRequest turns each
   * one back into a space before splitting.
   */
  private static final String QUERY_STRING_SPACE_REPLACEMENT = "_SPACE_";
  
    public ContentRemover()
    {
      super();
    }

    /**
     * Runs fetch, change, upload and render in that fixed order, each in its own try so the log
     * names the step that failed; the request's result is the XML written to the response body,
     * not the returned string.
     */
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
      String username = "";
      String companyname = "";
      String feedid = "";
      ArrayList<String> entryIdsToBeRemoved;
      
      try
      {
        username = request.getParameter("username");
        companyname = request.getParameter("companyname");
        feedid = request.getParameter("feedid");
      }
      catch (Exception ex)
      {
        LOGGER.error("failed to get request parameters for ContentViewer. " + ex.getMessage());
        return "";
      }
      
      byte[] stream = null;
      byte[] returnStream = null;
      PartAtomChangeHandler pach = null;

      try
      {
        // The ids come from getQueryString rather than getParameter, so they arrive exactly as
        // sent except for the space token.
        entryIdsToBeRemoved = getEntriesFromRequest(request);
            
        // An empty list means no usable "id=" prefix was found, which the else branch logs as a
        // failure.
        if ( (entryIdsToBeRemoved != null) && (entryIdsToBeRemoved.size() > 0) && (!entryIdsToBeRemoved.isEmpty()) )
        {
          try
          {
            // The same feedid is used for the upload below, so the feed is read and then
            // overwritten in place.
            stream = PartAtomUtils.getPartAtomStream(feedid);
          }
          catch (Exception ex)
          {
            stream = null;
            ex.printStackTrace();
            LOGGER.error("Exception caught while getting part atom bytes", ex);
            return "";
          }
          
          try
          {
            // setPartAtomStream must come before startChanging, and deleteEntries must come
            // between startChanging and the stopChanging call in the finally block.
            pach = new PartAtomChangeHandler();
            pach.setPartAtomStream(stream);
            pach.startChanging();
            pach.deleteEntries(entryIdsToBeRemoved);
          }
          catch (Exception ex)
          {
            returnStream = null;
            ex.printStackTrace();
            LOGGER.error("Exception caught while modifying part atom", ex);
            return "";
          }
          finally
          {
            // This finally block also runs after a failure, so stopChanging is called even when
            // deleteEntries threw; if stopChanging throws, its own empty return replaces the
            // pending one.
            if (entryIdsToBeRemoved != null)
            {
              entryIdsToBeRemoved.clear();
              entryIdsToBeRemoved = null;
            }
            
            stream = null;
            
            try
            {
              // These bytes are both uploaded and rendered below.
              returnStream = pach.stopChanging();
            }
            catch (Exception e)
            {
              returnStream = null;
              e.printStackTrace();
              LOGGER.error("Exception caught while writing out modified part atom", e);
              return "";
            }
          }
          
          try
          {
            PartAtomUtils.uploadPartAtom(returnStream, feedid);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
            returnStream = null;
            LOGGER.error("Exception caught while uploading modified part atom");
            return "";
          }
          
          OutputStreamWriter xmlWriter = null;
          
          try
          {
            // The uploaded bytes are formatted directly, so the client sees exactly what was
            // stored.
            ContentResults xml = ResultFormatterContent.format(returnStream);
            // The XML is written straight to the servlet output stream as UTF-8.
            xmlWriter = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
            XMLIndexMarshaller.getInstance().toXML(xml, xmlWriter);
            xmlWriter.flush();
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
            LOGGER.error("Exception caught while writing part atom stream to response");
            return "";
          }
          finally
          {
            try
            {
              // Close errors are swallowed so they cannot override the result of the try block.
              if (xmlWriter != null)
              {
                xmlWriter.close();
                xmlWriter = null;
              }
            }
            catch (Exception e)
            {
            }
  
            returnStream = null;
          }
        }
        else
        {
          LOGGER.error("No entry ids found in request for deletion");
          return "";
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        LOGGER.error(e);
      }
      // The success path also ends here, so only the body written to the response tells success
      // from failure.
      return "";
    }
    
    
    /**
     * Parses "id=" followed by '|'-separated ids, e.g. "id=a_SPACE_b|c" gives ["a b", "c"] and
     * "id=x" gives ["x"]. Everything after the prefix is treated as ids. Returns an empty list,
     * never null, when the query string is missing, is just "id=", or starts otherwise.
     */
    private ArrayList<String> getEntriesFromRequest(HttpServletRequest request)
    {
      ArrayList<String> entryList = new ArrayList<String>();
      
      String queryString = request.getQueryString();
      
      if (queryString != null)
      {
        if ( (queryString.length() > 0) && (queryString.length() > ID_STRING.length()) && (queryString.startsWith(ID_STRING)) )
        {
          String ids = queryString.substring(ID_STRING.length());
          
          if ((ids != null) && (ids.length() > 0))
          {
            String finalString = ids.replaceAll(QUERY_STRING_SPACE_REPLACEMENT, " ");
            
            String[] splitIds = null;
            try
            {
              // With no '|' the whole string is one id. The character class keeps '|' from meaning
              // regex alternation. split drops trailing empties, so "a|b|" gives two ids, but
              // "a||b" keeps an empty id in the middle.
              if (finalString.contains("|"))
              {
                splitIds = finalString.split("[|]");
              }
            }
            catch (Exception ex)
            {
              splitIds = null;
            }
            
            if ((splitIds != null) && (splitIds.length > 0))
            {
              for (String id : splitIds)
              {
                entryList.add(id);
              }
            }
            else
            {
              entryList.add(finalString);
            }
          }
        }
      }
      
      return entryList;
    }
}
