/*
 * SearchUtil builds Lucene query parsers and the URLs of search result pages. getQueryParser reads
 * the field names used in a query, asks the Histogram singleton how each field was tokenized at
 * index time, and picks a matching analyzer per field, with StandardAnalyzer as the default.
 * getSearchQuery rewrites a raw request query string and can append a clause read from properties
 * to q when globaldd is set. The URL builders share removeBrackets and urlEncodeSafely, which
 * strip brackets from labels and then UTF-8 encode them, and most of them add resetft=true.
 */
package com.evrinex.seek.common.util;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.exception.InvalidQueryException;
import com.evrinex.seek.common.analyzers.PipeAnalyzer;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.EntryHeaders;
import com.evrinex.seek.histogram.Histogram;
import com.evrinex.seek.indexer.enums.TokenizerEnum;
import com.evrinex.seek.indexer.template.util.TemplateUtils;
import com.evrinex.site.controller.CategorySearchResults;
import com.evrinex.site.controller.LocalePageUtil;
import com.evrinex.site.controller.SearchResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.QueryParser;

public final class SearchUtil {

    private static final Logger LOGGER = Logger.getLogger( SearchUtil.class );

    public static final String SEARCH_PAGE_URL = "/search.htm";
    public static final String SEARCH_UGC_PAGE_URL = "/searchugc.htm";
    public static final String RESET_FILE_TYPE = "resetft";
    public static final String DROPDOWN_FILTER = "globaldd";
    public static final String SOURCE_DEFAULT_VALUE = "SearchBox";

    private static final String MANUFACTURER_FILTER = "manufacturer";
    private static final String CATEGORY_SERP_PREFIX = "/category";
    private static final String PROVIDED_BY_FILTER ="providedby";
    private static final String CATALOG_FILTER = "catalog";

    public static final String QUERY_SEARCH_PATH = "/search/";
    public static final String MANUF_SEARCH_PATH = "/manufacturer/";
    public static final String CATEGORY_SEARCH_PATH = "/category/";

    /**
     * Resolved once when the class loads, so later template changes are not seen; getQueryParser
     * uses it as the field for terms that name no field.
     */
    public static final String DEFAULT_QUERY_FIELD = TemplateUtils.getDefaultIndexFieldName();

    static {
        // An empty default field only logs a warning, and the class still loads.
        if ( StringUtil.isEmpty( DEFAULT_QUERY_FIELD ) ) {
            LOGGER.warn( "Default field is not defined in template" );
        }
    }

    // gets the indexing tokenizer for the given field. If the field name is empty, STANDARD is returned.
    private static TokenizerEnum getTokenizer(final String fieldName) {
        if ( StringUtil.isEmpty( fieldName ) ) {
            return TokenizerEnum.STANDARD; // unspecified fields use the default analyzer, hence are STANDARD
        } else {
            // Tokenizer values other than NOSPACE and NO are treated as standard by
            // getQueryParser.
            return Histogram.getInstance().getTokenizerForAttribute( fieldName );
        }
    }

    //returns a analyzer-aware query parser based on the tokenization used for each field
    public static QueryParser getQueryParser(final String queryStr) {

        // Keyed by field name, so a field that appears several times in the query gets one
        // analyzer, and the containsKey checks keep the first one.
        HashMap<String, Analyzer> fieldAnalyzers = new HashMap<String, Analyzer>();

        try {
            // If this throws, the error is logged and a parser is still returned with the
            // analyzers collected so far; fields without one fall back to StandardAnalyzer.
            ArrayList<String> fieldNames = Query.getFieldNames( queryStr );

            //check the fields and their types
            for (String fieldName : fieldNames) {
                TokenizerEnum tokenizer = getTokenizer( fieldName );

                //create a field-specific analyzer wrapper.
                if (tokenizer == TokenizerEnum.NOSPACE) {
                    if (!fieldAnalyzers.containsKey( fieldName )) {
                        fieldAnalyzers.put( fieldName, new PipeAnalyzer() );
                    }
                } else if (tokenizer == TokenizerEnum.NO) {
                    if (!fieldAnalyzers.containsKey( fieldName )) {
                        fieldAnalyzers.put( fieldName, new KeywordAnalyzer() ); //aka no analysis indexer
                    }
                }
                //other cases: field does not exist; or is other than one of the above, so use standard analyzer
            }
        } catch (InvalidQueryException e) {
            LOGGER.error( "SearchUtil invalid query string passed to getQueryParser: " + queryStr );
        }

        //use PFAW to parse the query, using the default analyzer as well as the field-specific ones specified above
        PerFieldAnalyzerWrapper analyzerWrapper = new PerFieldAnalyzerWrapper( new StandardAnalyzer() );

        // The raw Map.Entry type is why the key and value need casts.
        for (Map.Entry e : fieldAnalyzers.entrySet()) {
            analyzerWrapper.addAnalyzer( (String) e.getKey(), (Analyzer) e.getValue() );
        }

        QueryParser parser = new QueryParser( DEFAULT_QUERY_FIELD, analyzerWrapper ); //all fields by default
        // With AND as the default, an input such as "pump valve" must match both terms.
        parser.setDefaultOperator( QueryParser.AND_OPERATOR ); //use AND operator by default, instead of Lucene's OR
        return parser;

    }//getQueryParser()

    /**
     * Example: "q=exp&globaldd=cad&lang=en", with property cad set to "Label;( F:X* )", yields
     * q=exp plus the encoded " AND ( F:X* )", followed by "&lang=en". Other parameters come out in
     * HashMap order, not input order.
     */
    public static String getSearchQuery(final String queryString) {
        StringBuilder sb = new StringBuilder();
        if ( !StringUtil.isEmpty( queryString ) ) {

            HashMap queryParameterMap = new HashMap();
            //  sample query string:  q=exp&globaldd=cad&lang=en
            String[] queryStringParams = queryString.split( "&" );

            for ( String param : queryStringParams ) {
                // A pair with no "=", with an empty value ("a=" splits to one part) or with
                // several "=" signs is dropped. For a repeated key the last value wins.
                String[] keyValue = param.split( "=" );

                //  keyValue[0] = param name
                //  keyValue[1] = param value
                if ( keyValue != null && keyValue.length == 2 ) {
                    queryParameterMap.put( keyValue[0], keyValue[1] );
                }
            }

            String searchQuery = (String) queryParameterMap.get( "q" );
            String globalDropDownFilter = (String) queryParameterMap.get( DROPDOWN_FILTER );

            if ( !StringUtil.isEmpty( searchQuery ) ) {
                if ( !StringUtil.isEmpty( globalDropDownFilter ) ) {
                    //  Get dropdown value from properties
                    String propValue = PropertiesManager.getProperties().getProperty( globalDropDownFilter );

                    if ( !StringUtil.isEmpty( propValue ) ) {
                        //  sample propValue: Autodesk;( MFG_ENGINE_CATALOG:Autodesk* OR MFG_COMP_CATALOG:Autodesk* )
                        String[] valueOption = propValue.split( ";" );

                        // The property must split into exactly two parts on ";". Only the part
                        // after the semicolon is appended, so a value without a semicolon adds
                        // nothing.
                        if ( valueOption != null && valueOption.length == 2 ) {
                            String add = " AND " + valueOption[1];
                            try {
                                // Only the appended clause is encoded. searchQuery is kept as it
                                // arrived in the query string.
                                add = URLEncoder.encode( add, "UTF-8" );
                            } catch ( UnsupportedEncodingException ignore ) {
                                // Falls back to the deprecated encoder, which uses the platform's
                                // default charset.
                                add = URLEncoder.encode( add );
                            }
                            searchQuery += add;
                        }

                    }
                }

                // When q is missing or empty, no q is written and globaldd is ignored, though the
                // other parameters are still copied.
                sb.append( "q=" + searchQuery );
            }

            Iterator iter = queryParameterMap.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry me = (Map.Entry) iter.next();
                // The keys q and globaldd are skipped here, without regard to case, because they
                // were handled above.
                if ( me != null &&
                        (me.getKey().toString().equalsIgnoreCase("q") || me.getKey().toString().equalsIgnoreCase(DROPDOWN_FILTER)) ) {
                    //  exclude q and globaldd
                    continue;
                } else {
                    // The separator goes in only after the first item, so when q is absent the
                    // output starts with the first other parameter.
                    if ( sb.length() > 0 ) {
                        sb.append( "&" );
                    }
                    sb.append( me.getKey().toString() + "=" + me.getValue().toString() );
                }
            }
        }

        return sb.toString();
    }

    /**
     * Example: "Acme (US)" loses its brackets to become "Acme US", encodes to "Acme+US", and gives
     * "/manufacturer/Acme+US?resetft=true&source=mfrbrws".
     */
    public static String getSearchUrlForManufacturer(final String manufacturer) {
        return new StringBuilder().append( MANUF_SEARCH_PATH )
                .append( SearchUtil.urlEncodeSafely( SearchUtil.removeBrackets( manufacturer ) ) )
                .append( "?" )
                .append( SearchUtil.RESET_FILE_TYPE ).append( "=true" )
                .append( "&" )
                .append( "source" ).append( "=mfrbrws" )
                .toString();
    }

    /**
     * Any existing manufacturer clause in qStr is replaced. q, groupBy and startIndex are removed
     * from queryString so that grouping and paging start over. The new q is then joined with "?"
     * or "&", depending on whether a "?" remains. Encoding errors are thrown, not handled by a
     * fallback.
     */
    public static String getSearchUrlForManufacturerInQueryStr(final String queryString, String qStr, final String manufName) throws InvalidQueryException,
            UnsupportedEncodingException {
        qStr = Query.removeQueryParameter( qStr, MANUFACTURER_FILTER );
        qStr = Query.addQueryParameter( qStr, MANUFACTURER_FILTER, manufName, " AND " );

        String url = SearchResults.removeParameterInQueryString( "q", queryString );
        url = SearchResults.removeParameterInQueryString( "groupBy", url );
        url = SearchResults.removeParameterInQueryString( "startIndex", url );

        if ( url.contains( "?" ) ) {
            url += "&" + "q" + "=" + URLEncoder.encode( qStr, Constants.DEFAULT_ENCODING );
        } else {
            url += "?" + "q" + "=" + URLEncoder.encode( qStr, Constants.DEFAULT_ENCODING );
        }

        return url;
    }

    /**
     * The query is optional; when it is empty no q parameter is written, and the URL goes straight
     * to resetft=true.
     */
    public static String getSearchUrlForManufacturer(final String query, final String manufacturer) {
        return new StringBuilder().append( SearchUtil.MANUF_SEARCH_PATH )
                .append( SearchUtil.urlEncodeSafely( SearchUtil.removeBrackets( manufacturer ) ) )
                .append( "?" )
                .append( StringUtil.isEmpty( query ) ? "" : "q=" + SearchUtil.urlEncodeSafely( query ) + "&" )
                .append( SearchUtil.RESET_FILE_TYPE ).append( "=true" ).toString();
    }

    /**
     * Example: "Foo" gives "/search/?q=providedby%3AFoo&resetft=true", because the colon is
     * encoded together with the value.
     */
    public static String getSearchUrlForProvidedBy( final String providedBy ) {
        return new StringBuilder().append( QUERY_SEARCH_PATH ).append( "?q=" )
                .append( SearchUtil.urlEncodeSafely( PROVIDED_BY_FILTER + ":" + SearchUtil.removeBrackets( providedBy ) ) ).append( "&" )
                .append( RESET_FILE_TYPE ).append( "=true" )
                .toString();
    }

    public static String getSearchUrlForInternalCatalog( final String catalogName ) {
        // The brackets are stripped from the whole combined value EntryHeaders.Catalogs.INTERNAL +
        // "~" + catalogName, then the filter and value are encoded as one string.
        return new StringBuilder().append( QUERY_SEARCH_PATH ).append( "?q=" )
                .append( SearchUtil.urlEncodeSafely( CATALOG_FILTER + ":" + SearchUtil.removeBrackets( EntryHeaders.Catalogs.INTERNAL + "~" + catalogName ) ) ).append( "&" )
                .append( RESET_FILE_TYPE ).append( "=true" )
                .toString();
    }

    public static String getSearchUrlForProductCategory( final String catId ) {
        // Uses SEARCH_PAGE_URL, not QUERY_SEARCH_PATH as the provided-by and catalog builders do,
        // and adds the catBrowse prefix.
        return new StringBuilder().append( SearchUtil.SEARCH_PAGE_URL ).append( "?" )
                .append( "q" ).append( "=" ).append( SearchUtil.urlEncodeSafely( "catBrowse:" + SearchUtil.removeBrackets( catId ) ) ).append( "&" )
                .append( RESET_FILE_TYPE ).append( "=true" )
                .toString();
    }

    /**
     * Converts a category scheme to its display name.
     * @param scheme category scheme to be converted.
     * @return The display name for the given {@code scheme}, or itself.
     */
    public static String getCategoryType( final String scheme ) {
        // Looks up the display name twice and returns the scheme unchanged when no display name is
        // found.
        return StringUtil.isEmpty( CategorySearchResults.getCatDisplayName( scheme ) ) ? scheme : CategorySearchResults.getCatDisplayName( scheme );
    }

    /**
     * Generates search url for the given category and boolean {@code isLocalePage}. If the <b>isLocalePage</b> is
     * set to true, then the locale page prefix is used and the given locale is appended to the url.
     *
     * @param category  Category
     * @param isLocalePage indicates whether the url is for locale page.
     * @param locale       Locale
     * @return search url for the given category.
     */
    public static String getSearchUrlByCategory( final Category category, final boolean isLocalePage, final String locale ) {
        String searchPrefix = isLocalePage ? LocalePageUtil.LOCALE_SEARCH_URL : CATEGORY_SERP_PREFIX;
        try {
            // For the scheme "std:oc1" the scheme segment is left out. A category with that scheme
            // and label "Pumps", off a locale page, gives "/category/Pumps?resetft=true". The
            // locale is appended without encoding.
            return new StringBuilder().append( searchPrefix ).append( "/" )
                    .append( category.getScheme().equals( "std:oc1" ) ? "" : URLEncoder.encode( getCategoryType( category.getScheme() ), Constants.DEFAULT_ENCODING ) + "/" )
                    .append( URLEncoder.encode( category.getLabel(), Constants.DEFAULT_ENCODING ) ).append( "?" )
                    .append( RESET_FILE_TYPE ).append( "=true" )
                    .append( isLocalePage ? "&locale=" + locale : "" ).toString();
        } catch ( UnsupportedEncodingException ignore ) {
            // Builds the same URL with the deprecated, platform-charset encoder.
            return new StringBuilder().append( searchPrefix ).append( "/" )
                    .append( category.getScheme().equals( "std:oc1" ) ? "" : URLEncoder.encode( getCategoryType( category.getScheme() ) ) + "/" )
                    .append( URLEncoder.encode( category.getLabel() ) ).append( "?" )
                    .append( RESET_FILE_TYPE ).append( "=true" )
                    .append( isLocalePage ? "&locale=" + locale : "" ).toString();
        }
    }

    public static String removeBrackets(final String input) {
        // Null or empty input is returned as it is.
        if ( StringUtil.isEmpty( input ) ) {
            return input;
        }

        // Each of the six bracket characters is removed wherever it appears, whether or not it has
        // a matching partner.
        return input.replace( "(", "" ).replace( ")", "" ).replace( "{", "" ).replace( "}", "" ).replace( "[", "" ).replace( "]", "" );
    }

    public static String urlEncodeSafely( final String inputStr ) {
        try {
            // The same UTF-8 encoding with a deprecated fallback that the callers above depend on;
            // note that a null inputStr makes URLEncoder throw.
            return URLEncoder.encode( inputStr, "UTF-8" );
        } catch ( UnsupportedEncodingException e ) {
            return URLEncoder.encode( inputStr );
        }
    }

    public static String getSERPUrl(final boolean isUgc) {
        // Selects the result page for user-generated content or the standard search page.
        return isUgc ? SearchUtil.SEARCH_UGC_PAGE_URL : SearchUtil.SEARCH_PAGE_URL;
    }

}
