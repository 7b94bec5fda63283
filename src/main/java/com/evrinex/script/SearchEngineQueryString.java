package com.evrinex.script;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.engine.SearchQuery;

import java.net.URLDecoder;

/**
 * Command Line interface for debugging the search engine.
 * Use it to receive a full search query from a given URL.
 * The URL must be given as an argument.
 */
public class SearchEngineQueryString
{
    public static void main(String[] args) throws Exception
    {
        if (args == null || args.length != 1)
        {
            System.out.println("Please give the URL as an argument.");
            return;
        }

        String url = args[0];
        if (StringUtil.isEmpty(url))
            return;

        // "query%253D" is "query=" encoded twice. Everything before its first occurrence is
        // dropped, so only the query part of the URL is parsed.
        if (url.contains("query%253D"))
        {
            url = url.substring(url.indexOf("query%253D"), url.length());
        }

        // Decoding twice undoes the double encoding. For example, "query%253Dcad" becomes
        // "query%3Dcad" and then "query=cad".
        String request = URLDecoder.decode(url, "UTF-8");
        request = URLDecoder.decode(request, "UTF-8");

        SearchQuery searchQuery = new SearchQuery();
        String tempString = getRequestParameter(request, "query");
        if (!StringUtil.isEmpty(tempString))
            searchQuery.setKeywordQuery(tempString);

        tempString = getRequestParameter(request, "startAt");
        // A non-numeric startAt or maxResults throws NumberFormatException out of main.
        if (!StringUtil.isEmpty(tempString))
            searchQuery.setStartAtResult(Integer.parseInt(tempString));

        tempString = getRequestParameter(request, "maxResults");
        if (!StringUtil.isEmpty(tempString))
            searchQuery.setMaxResults(Integer.parseInt(tempString));

        tempString = getRequestParameter(request, "filters");
        if (!StringUtil.isEmpty(tempString))
            searchQuery.setExclusionList(tempString);

        // The sort order is always ascending, whatever the URL says.
        searchQuery.setSortOrder(SearchQuery.SORT_ORDER.SORT_ASCENDING);
        tempString = getRequestParameter(request, "sortKey");
        if (!StringUtil.isEmpty(tempString))
            searchQuery.setSortKey(tempString);

        // Drill-down categories are always set to an empty list.
        String[] drillDowns = new String[0];
        searchQuery.setDrillDownCategories(drillDowns);

        System.out.println("Full Query is: '" + searchQuery.toURL() + "'.");
    }

    /**
     * Receives the value of a given parameter in the request string.
     * @param request - the request string that containes the specified parameter.
     * @param parameter - the name of the parameter.
     * @return the value of the parameter in the query string, or null if not found.
     */
    private static String getRequestParameter(String request, String parameter)
    {
        // The value runs from just after "name=" to the next ';' or the end of the string. For
        // example, "query=cad;startAt=10" with "startAt" gives "10". The match is a plain
        // substring search, so "query=" also matches inside "subquery=". An empty value gives "",
        // which callers skip.
        if (StringUtil.isEmpty(request) || StringUtil.isEmpty(parameter))
            return null;

        parameter += "=";

        int firstIndex = request.indexOf(parameter);
        if (firstIndex == -1)
            return null;

        int lastIndex = request.indexOf(";", firstIndex);

        return request.substring(firstIndex + parameter.length(),
                                 (lastIndex == -1) ? request.length() :
                                 lastIndex);
    }
}
