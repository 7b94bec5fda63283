/*
 * Answers a request for the detail of one feed entry, either from the published results service or
 * from the locally stored enriched part atom. handleSecureRequest receives companyName and feedId
 * from its caller. It requires entryid and view parameters and throws IllegalArgumentException if
 * either is empty. The local path locates the feed's directory, asks a ViewPaginator for the entry
 * and formats it into Details.
 */
package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.plato.profile.Company;
import com.evrinex.plato.search.results.PublishedDetailsResultFormatter;
import com.evrinex.search.engine.result.Details;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.util.EntryUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DetailContentViewer extends AbstractContentViewer
{
  private static final Logger LOGGER = Logger.getLogger(DetailContentViewer.class);

    private static final String RP_ENTRY_ID = "entryid";
    private static final String RP_VIEW = "view";

    @Override
    protected XmlResponse handleSecureRequest(HttpServletRequest request, HttpServletResponse response, String companyName, String feedId, String username)
            throws ServletException, IOException
    {
        String entryId = request.getParameter(RP_ENTRY_ID);
        if (StringUtil.isEmpty(entryId))
        {
            throw new IllegalArgumentException("the entry id request parameter is empty.");
        }

        String view = request.getParameter(RP_VIEW);
        if (StringUtil.isEmpty(view))
        {
            throw new IllegalArgumentException("the view request parameter is empty.");
        }

        if (view.equalsIgnoreCase("published"))
        {
            // A view of "published", in any case, switches to a remote lookup: the configured
            // results URL gets the entry id as its query, e.g. "<url>?entryid=42"; feedId is not
            // sent.
            String location = String.format("%1$s?entryid=%2$s", PropertiesManager.getProperties().getProperty("com.evrinex.plato.spmt.published-results-url"), entryId);
            return getPublishedXmlResponse(location);
        }

        // Every other view value reads the entry from local storage.
        XmlResponse xmlResponse = new XmlResponse();

        Details detailData = (Details) PublishedDetailsResultFormatter.format(getEntry(feedId, entryId));

        xmlResponse.addResult(detailData);

        return xmlResponse;
    }


    /**
     * Concatenates the data, part atom and enriched directory properties with no separator between
     * them, then adds '/' and the hashed feed id. It then asks that directory's ViewPaginator for
     * the entry under EntryUtil.getUniqueEntryID(entryId, feedId). Encoding and lookup failures
     * are rethrown as ServletException.
     */
    private Entry getEntry(String feedId, String entryId) throws ServletException
    {
        try
        {
            String path = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir")
                    + PropertiesManager.getProperties().getProperty("com.evrinex.partatom.dir")
                    + PropertiesManager.getProperties().getProperty("com.evrinex.partatom.enriched.dir") + "/" + Company.feedidHashed(feedId, true);

            ViewPaginator paginator = ViewPaginator.getInstance(path);

            return paginator.getEntry(EntryUtil.getUniqueEntryID(entryId, feedId));

        }
        catch (EncodingException e)
        {
            throw new ServletException(e);
        }
        catch (ActionException e)
        {
            throw new ServletException(e);
        }

    }
}
