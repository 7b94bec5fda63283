/*
 * Returns one page of feed entries as summary hits, either fetched from the published results
 * service or read locally through a ViewPaginator. The view parameter chooses the source.
 * "published" goes to the remote service. Names listed in the processed-views property read the
 * enriched part atom directory, and any other name reads the directory given by getViewPath. The
 * from and to parameters give a range that defaults to 1 and 20. Each local entry is formatted by
 * handleEntry and kept by id in page order.
 */
package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.plato.profile.Company;
import com.evrinex.plato.search.results.PublishedContentHits;
import com.evrinex.plato.search.results.PublishedContentResultFormatter;
import com.evrinex.plato.search.results.PublishedContentResults;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Entry;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SummaryContentViewer extends AbstractContentViewer
{
  private static final Logger LOGGER = Logger.getLogger(SummaryContentViewer.class);

    /**
     * View names from the '|'-separated property, read once when the class loads; later property
     * changes do not reach this list.
     */
    private static final List processedViews = Arrays.asList(StringUtil.stringToArray(PropertiesManager.getProperties().getProperty("com.evrinex.plato.spmt.processed.views", ""), "|"));

    private static final String RP_VIEW = "view";
    private static final String RP_FROM = "from";
    private static final String RP_TO = "to";

    /**
     * Falls back to replacement for anything unparseable or below 1: "5" gives 5, while "0", "-3",
     * "abc" and null give replacement.
     */
    private int getNumber(String string, int replacement)
    {
        int number = 0;
        try
        {
            number = Integer.parseInt(string);
        }
        catch (NumberFormatException nfe)
        {
            LOGGER.debug(new StringBuilder().append(string).append(" could not be converted to int").toString(), nfe);
        }
        if (number < 1)
        {
            number = replacement;
        }
        return number;
    }

    @Override
    protected XmlResponse handleSecureRequest(HttpServletRequest request, HttpServletResponse response, String companyName, String feedId, String username)
            throws ServletException, IOException
    {
        String view = request.getParameter(RP_VIEW);
        if (StringUtil.isEmpty(view))
        {
            throw new IllegalArgumentException("the view request parameter is empty.");
        }

        // With neither parameter the page covers entries 1 to 20.
        int from = getNumber(request.getParameter(RP_FROM), 1);
        int to = getNumber(request.getParameter(RP_TO), 20);

        LOGGER.info(new StringBuilder().append("view: ").append(view).append(" from ").append(from).append(" to ").append(to).toString());

        if (view.equalsIgnoreCase("published"))
        {
            // A from of 1 or less is sent as 0, e.g. from=1, to=20 goes out as from=0&to=20, while
            // from=3 goes out unchanged.
            String location = String.format("%1$s?feedid=%2$s&from=%3$s&to=%4$s",
                    PropertiesManager.getProperties().getProperty("com.evrinex.plato.spmt.published-results-url"), feedId,
                    String.valueOf(from <= 1 ? 0 : from), String.valueOf(to));
            XmlResponse pr = null;

            // A failing remote call becomes an error in the response instead of propagating, so
            // the view is still echoed back.
            try
            {
                pr = getPublishedXmlResponse(location);
            }
            catch (Exception e)
            {
                pr = new XmlResponse();
                pr.addError(e.getMessage());
            }
            pr.addView(view);
            return pr;
        }

        String path = null;

        XMLEntryReader xmlEntryReader = null;

        // A LinkedHashMap keeps paginator order; if an id repeats, it keeps its first position but
        // holds the last hit.
        Map<String, PublishedContentHits> searchResults = new LinkedHashMap<String, PublishedContentHits>();
        // Processed views share the enriched part atom directory for the hashed feed id; other
        // views use their own directory from getViewPath.
        if (processedViews.contains(view))
        {
            try
            {
                path = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir")
                        + PropertiesManager.getProperties().getProperty("com.evrinex.partatom.dir")
                        + PropertiesManager.getProperties().getProperty("com.evrinex.partatom.enriched.dir") + "/" + Company.feedidHashed(feedId, true);
            }
            catch (EncodingException e)
            {
                throw new ServletException(e);
            }
        }
        else
        {
            path = getViewPath(view, feedId);
        }

        ViewPaginator paginator = ViewPaginator.getInstance(path);

        List<Entry> entries = null;

        try
        {
            entries = paginator.getEntries(from, to);
        }
        catch (ActionException e)
        {
            throw new ServletException(e);
        }

        try
        {
            for (Entry entry : entries)
            {
                PublishedContentHits hits = handleEntry(entry, view);
                // Entries that yield no hit are left out of the page.
                if (hits != null)
                {
                    searchResults.put(entry.getId(), hits);
                }
            }
        }
        finally
        {
            if (xmlEntryReader != null)
            {
                try
                {
                    xmlEntryReader.close();
                }
                catch (IOException ignore)
                {
                    // ignore everything, we just want to close.
                }
            }
        }

        PublishedContentResults contentResults = new PublishedContentResults();
        // The count is the number of hits kept on this page.
        contentResults.setResultCount(searchResults.size());
        contentResults.hits = searchResults.values().toArray(new PublishedContentHits[0]);

        XmlResponse xmlResponse = new XmlResponse();
        xmlResponse.addResult(contentResults);
        xmlResponse.addView(view);

        return xmlResponse;
    }

    /**
     * Formats one entry and returns its first hit, or null when the formatter gave no hits array
     * or a null first hit. The hit's grayed-out flag ends up false for every view.
     */
    private PublishedContentHits handleEntry(Entry entry, String view) throws ServletException
    {
        boolean isGrayedOut = false;
        if (processedViews.contains(view))
        {
            isGrayedOut = false;
        }

        PublishedContentResults results = PublishedContentResultFormatter.format(entry);
        if ((results.hits == null) || (results.hits[0] == null))
        {

            return null;
        }
        PublishedContentHits hits = (PublishedContentHits) results.hits[0];
        hits.isGrayedOut = isGrayedOut;
        return hits;
    }
}
