/*
 * Accepts a multipart form upload and stores each attached file through an IFileUploader. Each
 * file's path is built from the company directory, the hashed feed id, the entry id and the file's
 * original name. The servlet-level handleRequest parses the multipart request and delegates to the
 * overload. The overload turns failures inside its try block into XmlResponse errors instead of
 * throwing. The outer method then parses that XML back and, when it holds no error, returns a bare
 * Success element instead.
 */
package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.ajax.XmlAjaxResponseMarshaller;
import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.MultiPartParser;
import com.evrinex.plato.profile.Company;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

public class ContentUploader extends AjaxHandler
{
    public static String HEADER_FILE_NAME = "filename";
      
    private static final Logger LOGGER = Logger.getLogger(ContentUploader.class);
  
    public ContentUploader()
    {
    }

    /**
     * Re-parsing the generated XML is how the error flag is read; on success the detailed response
     * is dropped and only "<Success/>" is returned.
     */
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
      try
      {
        MultipartHttpServletRequest multiPartRequest = MultiPartParser.getMultiPartRequest(request);

        String result = handleRequest(multiPartRequest, response);
        if (((XmlResponse) XmlAjaxResponseMarshaller.getInstance().fromXML(result)).isError())
        {
          return result;
        }
        
        return "<Success/>";
      }
      catch (MultipartException me)
      {
        // Multipart parsing failures reach the caller unchanged instead of becoming an XML error.
        throw me;
      }
    }
    
    public String handleRequest(MultipartHttpServletRequest multiPartRequest, HttpServletResponse response) throws ServletException, IOException
    {
      // This check sits before the try block, so a null request is thrown as an IOException rather
      // than reported in the XML error list.
      if (multiPartRequest == null)
      {
        throw new IOException("Form must be submitted with METHOD=\"POST\" ENCTYPE=\"multipart/form-data\" to upload a file.");
      }
      
      XmlResponse xmlResp = new XmlResponse();
      String companyName = "";
      String feedid = "";
      String entryid = "";
      
      try
      {
        companyName = multiPartRequest.getParameter("companyname");
        feedid = multiPartRequest.getParameter("feedid");
        entryid = multiPartRequest.getParameter("entryid");
        
        // All three values are required because each ends up as a segment of the storage path.
        if (StringUtil.isEmpty(feedid) || StringUtil.isEmpty(companyName) || (StringUtil.isEmpty(entryid)))
        {
          throw new IllegalArgumentException(String.format("missing arguments. feedid: %s; companyName: %s, entryid: %s", feedid, companyName, entryid));
        }
        
        IFileUploader uploader = null;
        
        try
        {
          // One uploader serves every file in the request; if it cannot be created, the request
          // fails before any file is stored.
          uploader = FileFactory.getUploaderInstance();
        }
        catch (PersistenceException pe)
        {
          pe.printStackTrace();
          LOGGER.error(pe);
          System.out.println(pe.getMessage());
          throw new IOException("Failed to create uploader instance." + pe.getMessage());
        }
        
        // Files are stored one at a time in the order getFileNames yields them. The first failure
        // leaves the loop, so files already uploaded stay stored and the rest are skipped.
        Iterator iter = multiPartRequest.getFileNames();
        while (iter.hasNext())
        {
          String name = (String) iter.next();
          MultipartFile file = multiPartRequest.getFile(name);
          long timeEntered = System.currentTimeMillis();
          try
          {
            String uploadFileName = getUploadPath(companyName, feedid, entryid, file.getOriginalFilename());
            uploader.upload(uploadFileName, file.getBytes());
          }
          catch (Exception e)
          {
            e.printStackTrace();
            LOGGER.error(e);
            System.out.println(e.getMessage());
            throw new IOException(e.getMessage());
          }
          long timeLeft = System.currentTimeMillis();
          // Whole minutes, truncated: 90000 ms gives 90 seconds and then 1, and anything under
          // 60000 ms logs 0.
          long elapsed = ((timeLeft - timeEntered) / 1000) / 60;
          LOGGER.info("Upload of localfile to " + uploader.toString() + " took: " + elapsed + " minutes.");
        }
      }
      catch (Exception e)
      {
        xmlResp.addError(e.getMessage());
        e.printStackTrace();
        LOGGER.error(e);
        System.out.println(e.getMessage());
      }
      
      return XmlAjaxResponseMarshaller.getInstance().toXML(xmlResp);
    }
    
    
    /**
     * Builds root/companyDir/hashedFeedId/entryid/filename, e.g.
     * root/companyDir/hash/e1/report.pdf. The feed id is not path-checked because only its hashed
     * form enters the path; the other three parts are checked first.
     */
    private String getUploadPath(String companyname, String feedid, String entryid, String filename) throws Exception
    {
      try
      {
        String companyDir = Company.companyNameUnformatted(companyname);
        checkRelativePath(companyDir);
        checkRelativePath(entryid);
        checkRelativePath(filename);
        StringBuilder sb = new StringBuilder();
        sb.append(PathUtil.getUploadPath());
        sb.append("/" + companyDir);
        sb.append("/" + Company.feedidHashed(feedid, true));
        sb.append("/" + entryid);
        sb.append("/" + filename);
        return sb.toString();
      }
      catch (Exception e)
      {
        throw e;
      }
    }

    /**
     * Throws if any segment between '/' or '\' separators is exactly "..", e.g. "a/../b" or
     * "..\x". Names such as "a..b" or "." pass, and null is accepted.
     */
    private static void checkRelativePath(String value)
    {
      if (value == null)
      {
        return;
      }
      for (String part : value.split("[/\\\\]"))
      {
        if (part.equals(".."))
        {
          throw new IllegalArgumentException("invalid path element: " + value);
        }
      }
    }
    
}
