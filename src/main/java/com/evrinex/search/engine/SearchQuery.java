/*
 * SearchQuery holds one search request (keywords, a taxonomy category, explicit filter terms,
 * drill-down fields, paging, sort and exclusion settings) and turns it into a URL-safe string and
 * back. toURL joins the keyword, category, terms and fields with '^', appends "&name=value"
 * settings, and URL-encodes the whole result. fromURL decodes that string, reads the settings
 * first (the "enc" flag chooses Base64 or URL decoding for the body tokens), then walks the caret
 * tokens by position. A bracketed tail on the keywords is parsed by KeywordSearchParser into
 * numeric bounds kept in _parametricTerms. The drill-down lists are loaded once, when the class
 * loads, into static arrays that every instance shares.
 */
package com.evrinex.search.engine;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.util.Base64;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.taxonomy.MappedCategory;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.taxonomy.owl.exporter.MappedTaxName2KeyMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.apache.log4j.Logger;

/**
 * Encapsulates search queries for the search engine
 * 
 */
public class SearchQuery {

    private static final Logger logger = Logger.getLogger(SearchQuery.class);

    /**
     * Semicolon-separated lists from configuration; the constructor gives every new query this
     * same array object as its drill-down fields.
     */
    static String[] _drillDownDefaults = null;
    static String[] _initialDrillDowns = null;
    static String[] _drillDownDisplayOrder = null;
    static String[] _drillDownDisplayNames = null;

    /**
     * Chooses how getCanonicalTaxonomyCategory pulls the taxonomy name out of a category id:
     * underscore-separated key when true, text before the first '.' when false.
     */
    static boolean useOwl = false;

    static {
        // Any failure is logged and swallowed, so arrays assigned before the failing step keep
        // their values and later ones stay null.
        try {
            Initializer.init();
        	useOwl = PropertiesManager.getProperties().getBooleanProperty("taxonomy.load.owl", false);
            _drillDownDefaults = PropertiesManager.getProperties()
                    .getProperty("com.evrinex.search.drilldowns.default").split(";");
            _initialDrillDowns = PropertiesManager.getProperties()
                    .getProperty("com.evrinex.search.drilldowns.initial.no.query").split(";");
            _drillDownDisplayOrder = PropertiesManager.getProperties().getProperty(
                    "com.evrinex.search.drilldowns.display.order").split(";");
            _drillDownDisplayNames = PropertiesManager.getProperties().getProperty(
                    "com.evrinex.search.drilldowns.display.names").split(";");
            if (_drillDownDisplayOrder.length != _drillDownDisplayNames.length) {
                // Thrown only after all four arrays are assigned, so it is caught below and the
                // mismatched arrays remain in place.
                throw new Exception("Drilldown display order list does not match display name list");
            }
        } catch (Exception e) {
            logger.error("Exception thrown in static initializer: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Sort order for query results. Sort by Relevance or Popularity.
     * 
     */
    public enum SORT_ORDER {
        /**
         * toURL writes the constant name and fromURL reads it back with valueOf, so a renamed
         * constant makes older query strings fail to parse.
         */
        SORT_NONE, SORT_POPULAR, SORT_RELEVANCE, SORT_ASCENDING, SORT_DESCENDING
    };

    /**
     * Matching modes for query keywords.
     * 
     */
    public enum SEMANTIC_MODE {
        ENGINE, EXACT_MATCH, BASEFORM_MATCH
    }

    /**
     * Matching modes for synonyms of query keywords.
     * 
     */
    public enum SYNONYM_MATCHING_MODE {
        OFF, EXPLICIT, AUTO
    }

    // search fields

    private int _startAt = 0;
    /**
     * The default of 20 is set directly; values passed through setMaxResults are capped at 100.
     */
    private int _maxResults = 20;
    private String _queryLanguage = "en-US";
    private boolean _bEnableSpellCheck = true;
    /**
     * Set only by fromURL from the "enc" setting; selects Base64 or URL encoding of the
     * caret-separated body tokens.
     */
    private boolean _bUseBase64 = false;
    private SEMANTIC_MODE _lmode = SEMANTIC_MODE.ENGINE;

    /**
     * Selects how to sort the results. Default is on relevance.
     */
    private SORT_ORDER _sorder = SORT_ORDER.SORT_RELEVANCE;

    private int _sort_pool_size = 1000;

    /**
     * Determines which fields will be binned in the result sets. Default is the configured list of default drill-downs.
     */

    private String[] _fieldsToBinOnStrArray = null;

    /**
     * Query string built by toURL or read by fromURL.
     */
    private String _queryStr;

    /**
     * Taxonomy category
     */
    private String _taxonomyCategory = "_";
    /**
     * "_" is the "none" placeholder for keyword and category, and toURL writes it literally so
     * both slots are never empty on the wire.
     */
    private String _keywordQuery = "_";

    /**
     * Key to sort on.
     */
    private String _sortKey = "_";
    /**
     * Query parameters
     */
    ArrayList<String> _explicitTerms = new ArrayList<String>();
    /**
     * Lowercased keyword tokens, split on spaces, with any "_" token left out.
     */
    ArrayList<String> _disjunctionTerms = new ArrayList<String>();
    /**
     * Maps a parameter name to {"float", lower bound, upper bound} as strings, filled by
     * normalizeParameters.
     */
    HashMap<String, String[]> _parametricTerms = new HashMap<String, String[]>();

    /**
     * specified the items which need to be excluded from the result set
     */
    public static String EXCLUDE_NONE = "_";
    /**
     * EXCLUDE_NONE is the entry the constructor seeds the exclusion list with.
     */
    public static String EXCLUDE_FILTERS = "filters";
    public static final String NON_UGC = "nonugc";
    /**
     * Holds at least one entry after construction or setExclusionList; toURL relies on that to
     * strip its trailing comma.
     */
    private ArrayList<String> _exclusionList = new ArrayList<String>();

    /**
     * Parameters
     */
    private static String START_AT            = "startAt";
    /**
     * getQueryParamItems compares incoming names against these without regard to case.
     */
    private static String MAX_RESULTS         = "maxResults";
    private static String B64_ENC             = "enc";
    private static String EXCLUDE             = "exclude";
    private static String SORT                = "sort";
    private static String SORT_KEY            = "sortkey";

    /**
     * Drill-down fields start as a reference to the shared static defaults array, not a copy.
     */
    public SearchQuery() {
        _fieldsToBinOnStrArray = _drillDownDefaults;
        this._exclusionList.add(EXCLUDE_NONE);
    }

    /**
     * Replaces the whole list; split drops trailing empty pieces but keeps inner ones, so "a,,b"
     * gives "a", "", "b", and "" gives a single empty entry.
     */
    public void setExclusionList(String exclusionList) {
        this._exclusionList.clear();
        String[] excludes = exclusionList.split(",");
        for (String s : excludes) {
            this._exclusionList.add(s);
        }
    }

    public ArrayList<String> getExclusionList() {
        return _exclusionList;
    }

    public static String[] getInitialDrillDowns() {
        return _initialDrillDowns;
    }

    public static String[] getDrillDownDisplayOrder() {
        return _drillDownDisplayOrder;
    }

    public static String[] getDrillDownDisplayNames() {
        return _drillDownDisplayNames;
    }

    public String getQueryString() {
        return _queryStr;
    }

    public void setQueryString(String queryStr) {
        _queryStr = queryStr;
    }

    public String getKeywordQuery() {
        return _keywordQuery;
    }

    public HashMap<String, String[]> getParametricQueries() {
        return _parametricTerms;
    }

    /**
     * Null or blank input leaves the previous keywords and terms untouched. Otherwise the
     * lowercased text is stored untrimmed and the terms are rebuilt; "Red  Chair" gives "red
     * chair" with terms red and chair, since StringTokenizer skips repeated spaces.
     */
    public void setKeywordQuery(String keywordQuery) {
        if (keywordQuery != null && keywordQuery.trim().length() > 0) {
            _disjunctionTerms.clear();
            _keywordQuery = keywordQuery.toLowerCase();
            StringTokenizer qFreeForm = new StringTokenizer(_keywordQuery, " ");
            while (qFreeForm.hasMoreTokens()) {
                String qTerm = qFreeForm.nextToken();
                if (!qTerm.equalsIgnoreCase("_"))
                    _disjunctionTerms.add(qTerm);
            }
        }
    }

    public ArrayList<String> getFilters() {
        return _explicitTerms;
    }

    public ArrayList<String> getDisjunctionTerms() {
        return _disjunctionTerms;
    }

    public String getTaxnonomyCategory() {
        return _taxonomyCategory;
    }

    /**
     * With useOwl, the taxonomy key is the second underscore-separated segment: "x_k_y" yields
     * "k", which Key2Name maps to a taxonomy name. Otherwise the name is the text before the first
     * '.'. A missing separator makes substring throw; that and any other exception are logged as a
     * warning and give "".
     */
    public String getCanonicalTaxonomyCategory() {
        if (!_taxonomyCategory.equalsIgnoreCase("_")) {
            try {
                MappedTaxonomy taxonomy = null;
                String scheme;
                if (SearchQuery.useOwl)
                {
                    int schemePos = _taxonomyCategory.indexOf('_'); // Extract the embedded taxonomy name of the mapped id -- mapped ids are of the 
                    // hierachical form "TaxonomyId_FacetId_CategoryId".
                    scheme = _taxonomyCategory.substring(schemePos+1, _taxonomyCategory.length());
                    schemePos = scheme.indexOf('_');
                    scheme = scheme.substring(0, schemePos); // get the taxonomy key
                    scheme = MappedTaxName2KeyMapper.Key2Name.get(scheme); // map the taxonomy key to its name
                }
                else
                {
                    int schemePos = _taxonomyCategory.indexOf('.');
                    scheme = _taxonomyCategory.substring(0, schemePos);
                }
                taxonomy = TaxonomyCache.getInstance().getTaxonomy(scheme);
                return taxonomy != null ? taxonomy.getCanonicalCategoryById(_taxonomyCategory).getId() : "";
            } catch (Exception e) {
                logger.warn(e.toString());
                return "";
            }
        }
        return "";
    }

    /**
     * Null or empty input is ignored; unlike fromURL, the value is not lowercased.
     */
    public void setMappedTaxonomyCategory(String category) {
        if (category != null && !"".equals(category))
            _taxonomyCategory = category;
    }

    public int getMaxResults() {
        return _maxResults;
    }

    public void setMaxResults(int maxResults) {
        // Values above 100 become 100; anything else, including zero or negatives, is kept as
        // given.
        _maxResults = (maxResults > 100) ? 100 : maxResults;
    }

    public int getStartAtResult() {
        return _startAt;
    }

    public void setStartAtResult(int startAt) {
        // Negative offsets become 0.
        _startAt = (startAt < 0) ? 0 : startAt;
    }

    public String[] getDrillDownCategories() {
        return _fieldsToBinOnStrArray;
    }

    public void setDrillDownCategories(String fieldsToBinOnStrArray[]) {
        _fieldsToBinOnStrArray = fieldsToBinOnStrArray;
    }

    /**
     * True if any explicit term or drill-down field starts with filter + ":". Fields read by
     * fromURL never contain ':', so the second loop can only match fields from configuration or
     * setDrillDownCategories.
     */
    public boolean containsFilter(String filter) {
        boolean contains = false;

        for (String f : _explicitTerms) {
            if (f.startsWith(filter + ":")) {
                contains = true;
                break;
            }
        }

        for (String f : _fieldsToBinOnStrArray) {
            if (f.startsWith(filter + ":")) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    public void setSortOrder(SORT_ORDER sorder) {
        _sorder = sorder;
    }

    public SORT_ORDER getSortOrder() {
        return _sorder;
    }

    /**
     * Blank or null becomes the "_" placeholder, which getSortKey reports as "" and toURL writes
     * as "_", so the empty key survives a round trip.
     */
    public void setSortKey(String sortKey) {
        if (sortKey != null && sortKey.trim().length() != 0)
            _sortKey = sortKey;
        else
            _sortKey = "_";
    }

    public String getSortKey() {
        if (_sortKey.equalsIgnoreCase("_"))
            return "";
        else
            return _sortKey;
    }

    /**
     * Sets the sort pool size; default is 1000.
     * 
     * @param size
     */
    public void setSortPoolSize(int size) {
        _sort_pool_size = size;
    }

    public void setSemanticMode(SEMANTIC_MODE mode) {
        _lmode = mode;
    }

    /**
     * Returns true if we should search in a drilldown category as well as strict subject match
     */
    public boolean IsSpecializedQuery() {
        // Because the constructor installs the defaults, this is false only when those defaults
        // are null or the fields were set to null, and no explicit terms exist.
        if (_fieldsToBinOnStrArray == null && _explicitTerms.size() == 0)
            return false;

        return true;
    }

    public boolean getEnableSpellCheck() {
        return _bEnableSpellCheck;
    }

    public String getQueryLanguage() {
        return _queryLanguage;
    }

    private String base64Encode(String input) {
        // getBytes and new String use the platform default charset, so both ends must share it for
        // non-ASCII text to survive.
        return Base64.encodeBytes(input.getBytes());
    }

    private String base64Decode(String input) {
        return new String(Base64.decode(input));
    }

    private String innerEncode(String input) throws UnsupportedEncodingException {
        // URL encoding turns '^' and '&' inside a token into escapes, so the body separators and
        // the '&' split in fromURL stay unambiguous.
        return (_bUseBase64 ? base64Encode(input) : URLEncoder.encode(input, "UTF-8"));
    }

    private String innerDecode(String input) throws UnsupportedEncodingException {
        return (_bUseBase64 ? base64Decode(input) : URLDecoder.decode(input, "UTF-8"));
    }

    public boolean isUseBase64() {
        return _bUseBase64;
    }
    
    /**
     * The value is appended without encoding; the whole query string is encoded once at the end of
     * toURL.
     */
    private String Property(String parameter, String value) {
    	StringBuilder builder = new StringBuilder();
    	builder.append("&");
    	builder.append(parameter);
    	builder.append("=");
    	builder.append(value);
    	return builder.toString();
    }

    /**
     * Example in URL mode with keywords "red chair", no category, no terms and fields brand and
     * color:
     * "red+chair^_^brand^color&startAt=0&maxResults=20&enc=false&exclude=_&sort=SORT_RELEVANCE&sortkey=_",
     * which is then URL-encoded again as a whole.
     */
    public String toURL() throws UnsupportedEncodingException {
        this._queryStr = innerEncode(this._keywordQuery);
        this._queryStr += '^' + this._taxonomyCategory;

        // The length test always passes because "^" plus the category was just appended; the caret
        // is added only when a term or field follows, so no trailing caret appears.
        if (this._queryStr.length() > 0 && (_explicitTerms.size() > 0 || this._fieldsToBinOnStrArray.length > 0))
            this._queryStr += '^';

        for (int i = 0; i < _explicitTerms.size(); i++) {
            this._queryStr += innerEncode(_explicitTerms.get(i));

            // A caret follows each term except the last one when no drill-down fields come after
            // it.
            if (i < _explicitTerms.size() - 1 || _fieldsToBinOnStrArray.length > 0)
                this._queryStr += '^';
        }

        for (int i = 0; i < _fieldsToBinOnStrArray.length; i++) {
            this._queryStr += innerEncode(_fieldsToBinOnStrArray[i]);
            if (i < _fieldsToBinOnStrArray.length - 1)
                this._queryStr += '^';
        }
        
        this._queryStr += Property(START_AT, Integer.toString(this._startAt));
        this._queryStr += Property(MAX_RESULTS, Integer.toString(this._maxResults));
        this._queryStr += Property(B64_ENC, Boolean.toString(this._bUseBase64));
        StringBuilder builder = new StringBuilder();
        for (String s : this._exclusionList) {
            builder.append(s).append(",");
        }
        // Removes the trailing comma; an empty list would give lastIndexOf -1 and make
        // deleteCharAt throw.
        builder.deleteCharAt(builder.lastIndexOf(","));
        this._queryStr += Property(EXCLUDE, builder.toString());
      	this._queryStr += Property(SORT, this._sorder.toString());
      	this._queryStr += Property(SORT_KEY, this._sortKey);
 
        // Body tokens were already encoded by innerEncode, so they are encoded twice overall;
        // fromURL undoes the outer layer first, then each token.
        return URLEncoder.encode(_queryStr, "UTF-8");
    }

    @Override
    public String toString() {
        StringBuilder queryRep = new StringBuilder();
        // Builds a readable debug form; it calls getCanonicalTaxonomyCategory, so it may consult
        // the taxonomy cache.
        try {
            queryRep.append("keywords:{");
            for (String k : _disjunctionTerms) {
                queryRep.append(k).append(" ");
            }

            queryRep.append("} taxonomy:{");

            if (!_taxonomyCategory.equalsIgnoreCase("_")) {
                queryRep.append(_taxonomyCategory).append(" = ").append(getCanonicalTaxonomyCategory());
            }
            queryRep.append("} filters:{");
            int len = ("ID:").length();
            for (String k : _explicitTerms) {
                int idIndex = k.indexOf("ID:");
                String filter = k;
                // The text after the first "ID:" marker is Base64-decoded and shown after
                // "ID:".
                if (idIndex > -1) {
                    filter = k.substring(idIndex + len, k.length());
                    filter = "ID:" + new String(Base64.decode(filter, 26));
                }

                queryRep.append(filter).append(" ");
            }
            for (String k : _fieldsToBinOnStrArray) {
                int idIndex = k.indexOf("ID:");
                String filter = k;
                if (idIndex > -1) {
                    filter = k.substring(idIndex + len, k.length());
                    filter = "ID:" + new String(Base64.decode(filter, 26));
                }
                queryRep.append(filter).append(" ");
            }
            queryRep.append("}");

        } catch (Exception e) {
            // Text already built is kept and the message is appended after it.
            queryRep.append("Incorrect query format");
        }
        return queryRep.toString();
    }

    private float normalizeLength(float val, String unit) {
        // Feet, "feet" or "'" are multiplied by 12; any other unit, unknown ones included, passes
        // through unchanged.
        if (unit.equals("ft") || unit.equals("feet") || unit.equals("'")) {
            val *= 12;
        }
        return val;
    }

    @SuppressWarnings("unchecked")
    private float normalizeValue(HashMap<String, Object> parametricValue) {
        String valueType = (String) parametricValue.get("type");
        float result = 0;
        if (valueType.equals("single")) {
            String value = (String) parametricValue.get("value");
            String unit = (String) parametricValue.get("unit");
            result = normalizeLength(Float.parseFloat(value), unit);
        } else if (valueType.equals("single_archaic")) {
            String value1 = (String) parametricValue.get("value1");
            String unit1 = (String) parametricValue.get("unit1");
            String value2 = (String) parametricValue.get("value2");
            String unit2 = (String) parametricValue.get("unit2");
            result = normalizeLength(Float.parseFloat(value1), unit1) + normalizeLength(Float.parseFloat(value2), unit2);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private void normalizeParameters(ArrayList<HashMap<String, Object>> parametricTerms) {
        if (parametricTerms == null)
            return;
        for (int i = 0; i < parametricTerms.size(); i++) {
            try {
                HashMap<String, Object> parameter = parametricTerms.get(i);
                String name = (String) parameter.get("name");
                String[] comparisonVec = new String[3];
                comparisonVec[0] = "float";
                String operator = (String) parameter.get("operator");
                HashMap<String, Object> parametricValue = (HashMap<String, Object>) parameter.get("value");
                String valueType = (String) parametricValue.get("type");
                // Both "single" and "single_archaic" start with "single", so both take this
                // branch.
                if (valueType.startsWith("single")) {
                    float floatVal = normalizeValue(parametricValue);
                    if (operator.equals(">")) {
                        // Strict greater-than is shifted up by 0.001: "height > 3 ft" gives 36
                        // inches and the bounds 36.001 and Float.MAX_VALUE.
                        String val = Float.toString(floatVal + 0.001f);
                        comparisonVec[1] = val;
                        comparisonVec[2] = Float.toString(Float.MAX_VALUE);
                    } else if (operator.equals("<")) {
                        // The upper bound is clamped at 0, so a value below 0.001 gives an upper
                        // bound of 0.
                        String val = Float.toString(Math.max(0, floatVal - 0.001f));
                        comparisonVec[1] = "0.0f";
                        comparisonVec[2] = val;
                    } else if (operator.equals("=")) {
                        // Equality becomes a band of plus or minus 0.001 around the value, with
                        // the lower end clamped at 0.
                        comparisonVec[1] = Float.toString(Math.max(0, floatVal - 0.001f));
                        comparisonVec[2] = Float.toString(floatVal + 0.001f);
                    } else if (operator.equals(">=")) {
                        comparisonVec[1] = Float.toString(floatVal);
                        comparisonVec[2] = Float.toString(Float.MAX_VALUE);
                    } else if (operator.equals("<=")) {
                        comparisonVec[1] = "0.0f";
                        comparisonVec[2] = Float.toString(floatVal);
                    }
                } else if (valueType.equals("range")) {
                    // A range is only used with "="; for other operators, and for operators not
                    // matched above, the bound slots stay null but the entry is still stored.
                    if (operator.equals("=")) {
                        comparisonVec[1] = Float.toString(normalizeValue((HashMap<String, Object>) parametricValue.get("lb")));
                        comparisonVec[2] = Float.toString(normalizeValue((HashMap<String, Object>) parametricValue.get("ub")));
                    }
                }
                _parametricTerms.put(name, comparisonVec);
            } catch (Exception e) {
            }
        }
    }

    private HashMap<String, String> getQueryParamItems (String [] params) {
        // params[0] is the caret-separated body, so only the "&" pieces after it are settings.
        int i = 1; // skip checking the query string
        HashMap<String, String> queryParams = new HashMap<String, String>();
        
        for (i = 1; i < params.length; i++) {
        	/*
        	 *    <parameter>=<value>&...
        	 */

        	String paramNameStr = params[i].split("=")[0];
        	// Only the text between the first and second '=' is kept; a piece with no value, such
        	// as "sortkey=", makes index 1 fail and the exception leaves fromURL. Unknown names
        	// are ignored and a repeated name keeps its last value.
        	String paramValueStr = params[i].split("=")[1];

            if (paramNameStr.equalsIgnoreCase(START_AT)) {
            	queryParams.put(START_AT, paramValueStr);
            } else if (paramNameStr.equalsIgnoreCase(MAX_RESULTS)) {
            	queryParams.put(MAX_RESULTS, paramValueStr);
            } else if (paramNameStr.equalsIgnoreCase(B64_ENC)) {
            	queryParams.put(B64_ENC, paramValueStr);
            } else if (paramNameStr.equalsIgnoreCase(EXCLUDE)) {
            	queryParams.put(EXCLUDE, paramValueStr );
            } else if (paramNameStr.equalsIgnoreCase(SORT)) {
            	queryParams.put(SORT, paramValueStr);
            } else if (paramNameStr.equalsIgnoreCase(SORT_KEY)) {
            	queryParams.put(SORT_KEY, paramValueStr);
            }
        }
        return queryParams;
    }

    @SuppressWarnings("unchecked")
    public void fromURL(String url) throws UnsupportedEncodingException {
        // Undoes only the outer encoding added by toURL; body tokens stay inner-encoded until
        // innerDecode.
        this._queryStr = URLDecoder.decode(url, "UTF-8");

        String[] params = this._queryStr.split("&");
        HashMap<String, String> queryParams = getQueryParamItems(params);
        
        String paramValue = null;

        paramValue = queryParams.get(START_AT);
        if (paramValue != null && paramValue.length() > 0) {
            // A non-numeric value throws NumberFormatException out of fromURL.
            setStartAtResult(Integer.parseInt(paramValue));
        }

        paramValue = queryParams.get(MAX_RESULTS);
        if (paramValue != null && paramValue.length() > 0) {
            setMaxResults(Integer.parseInt(paramValue));
        }

        paramValue = queryParams.get(B64_ENC);
        if (paramValue != null && paramValue.length() > 0) {
            // Read before the body is tokenized because innerDecode depends on this flag.
            this._bUseBase64 = Boolean.parseBoolean(paramValue);
        }

        paramValue = queryParams.get(EXCLUDE);
        if (paramValue != null && paramValue.length() > 0) {
            this.setExclusionList(paramValue);
        }
        
        paramValue = queryParams.get(SORT);
        if (paramValue != null && paramValue.length() > 0) {
            // An unknown name makes valueOf throw IllegalArgumentException out of fromURL.
            this.setSortOrder(SearchQuery.SORT_ORDER.valueOf(paramValue));
        }
        
        paramValue = queryParams.get(SORT_KEY);
        if (paramValue != null && paramValue.length() > 0) {
            this.setSortKey(paramValue);
        }

        // The text before the first '&' is the caret-joined body: keywords, then category, then
        // explicit terms (name:value) and drill-down fields (bare names), each still encoded once by
        // innerEncode.
        StringTokenizer qt = new StringTokenizer(params[0], "^");

        String q;
        // Token position decides meaning; StringTokenizer skips empty tokens, so positions hold
        // only because toURL always writes a keyword and a category slot. Terms are appended to
        // the existing lists, so calling fromURL twice on one object keeps the earlier terms.
        int index = 0;
        ArrayList<String> drillDowns = new ArrayList<String>();
        while (qt.hasMoreTokens()) {
            q = qt.nextToken();
            if (index == 0) {
                this._keywordQuery = innerDecode(q);

                // NOTE: Must toLowerCase first to have this._keywordQuery accurately
                // compare against what users are typing in

                _keywordQuery = _keywordQuery.toLowerCase();
                // Trimmed so that a trailing space does not stop the endsWith("]") test below.
                _keywordQuery = _keywordQuery.trim();

                String justKeywords = _keywordQuery;

                // The cut keeps the text before the first '[';
                // e.g. "chair [height > 3 ft]" leaves "chair ".
                if (_keywordQuery.indexOf("[") > 0 && !_keywordQuery.startsWith("[")) {
                    justKeywords = _keywordQuery.substring(0, _keywordQuery.indexOf("["));
                } else if (_keywordQuery.startsWith("[")) {
                    justKeywords = "";
                }

                StringTokenizer qFreeForm = new StringTokenizer(justKeywords, " ");
                while (qFreeForm.hasMoreTokens()) {
                    String qTerm = qFreeForm.nextToken();

                    if (!qTerm.equalsIgnoreCase("_"))
                        _disjunctionTerms.add(qTerm);
                }

                // If the user ended their query with a bracket, its likely they were createing a parametric search,
                // check to see if it parses using our parser.

                if (_keywordQuery.endsWith("]") && _keywordQuery.indexOf("[") >= 0) {
                    // Everything from the first '[' to the end is handed to the parser.
                    String parametricQuery = _keywordQuery.substring(_keywordQuery.indexOf("["));
                    KeywordSearchLexer lex = new KeywordSearchLexer(new ANTLRStringStream(parametricQuery));
                    CommonTokenStream tokens = new CommonTokenStream(lex);
                    KeywordSearchParser parser = new KeywordSearchParser(tokens);

                    try {
                        parser.query();
                    } catch (Exception e) {
                        String parserError = e.toString();
                        logger.error(parserError);
                        // Rethrown as UnsupportedEncodingException, the only checked exception
                        // fromURL declares.
                        throw new UnsupportedEncodingException(parserError);
                    }
                    normalizeParameters(parser.parametricTerms);
                }
            } else if (index == 1) {
            	// get the category if specified.
            	//
                this._taxonomyCategory = q.toLowerCase();
                if (this._taxonomyCategory != null && !this._taxonomyCategory.equals("_")) {
                    // Output each defined attribute of the mapped category as <attribute>_attrib_val:<value>

                    // TODO: Is there any risk in using the cache when we are *NOT* running in production?

                    TaxonomyCategory category = TaxonomyCache.getCategoryById(this._taxonomyCategory);
                    if (category != null && category instanceof MappedCategory) {
                        MappedCategory mapped = (MappedCategory) category;
                        String formattedTerm;
                        for (NormalizedAttribute attribute : mapped.getDefinedAttributes().values()) {
                            // Numeric attribute "Seat Height" of 18 gives
                            // "seat_height_attrib_val:18.0"; string values keep their case, so
                            // "Color" of "Dark Blue" gives "color_attrib_val:Dark_Blue". These
                            // terms skip the duplicate check used below.
                            formattedTerm = String.format("%1$s_attrib_val:%2$s", attribute.getName().replace(' ', '_').toLowerCase(),
                                    attribute.isNumeric() ? Double.toString(attribute.getNumericValue()) : attribute.getStringValue().replace(' ', '_'));
                            _explicitTerms.add(formattedTerm);
                        }
                    }
                }
            } else if (index > 1) {
                // Tokens after the category get their inner decoding here; those without ':'
                // become drill-down field names, and the rest become explicit terms.
                String formattedTerm = innerDecode(q);
                // The duplicate check runs on the term after the period rewrite below, so
                // "a.b:x" and "a:x" are added once as "a:x".
                if (formattedTerm.indexOf(':') < 0) {
                    drillDowns.add(formattedTerm);
                } else {
                	// turn "term.sub:value" into "term:value" by dropping everything between the first period and the colon
                	int iTerm = formattedTerm.indexOf('.');
                	int iValue = formattedTerm.indexOf(':');
                	// The period must come after the first character and before the colon:
                	// "size.us:10" becomes "size:10", while ".x:1" is left as it is.
                	if (iTerm > 0 && iValue > 0 && iValue > iTerm) {
                		formattedTerm = String.format("%1$s:%2$s", formattedTerm.substring(0, iTerm), formattedTerm.substring(iValue + 1));
                	}
                    if (!_explicitTerms.contains(formattedTerm))
                        _explicitTerms.add(formattedTerm);
                }
            }
            index++;
        }
        // Without asked fields the configured defaults stay.
        if (!drillDowns.isEmpty())
            _fieldsToBinOnStrArray = drillDowns.toArray(new String[drillDowns.size()]);
    }
}
