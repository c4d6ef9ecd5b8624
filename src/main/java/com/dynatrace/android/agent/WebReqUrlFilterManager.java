package com.dynatrace.android.agent;

import com.dynatrace.android.agent.util.Utility;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for managing the set of currently applicable custom URL
 * filters. Instances of this class do not write access any members
 * so only one instance needs to be created.
 */
public class WebReqUrlFilterManager {

    private static final String LOGTAG = Global.LOG_PREFIX + WebReqUrlFilterManager.class.getSimpleName();

    /* Property key names for building URL filter key strings */
    private static final String PROP_URL_FILTER_PREFIX = "DTXUrlFilter.";        // + number + "." + suffix
    private static final String PROP_URL_FILTER_URL_NAME_SUFFIX = "UrlName";
    private static final String PROP_URL_FILTER_TYPE_SUFFIX = "Filter";

    /* The list of URL filters */
    private List<WebReqUrlFilter> filterList;

    /*
     * Constructor
     */
    public WebReqUrlFilterManager(Map<String, String> prop) {

        this.filterList = new ArrayList<WebReqUrlFilter>();

        int count = 0;
        boolean done = false;

        // Reads DTXUrlFilter.0.*, DTXUrlFilter.1.*, and so on, and stops at the first index where
        // either key is missing or empty. Later indices are never read, even if they are present.
        do {
            // Create string key names
            String expressionKey = PROP_URL_FILTER_PREFIX + count + "." + PROP_URL_FILTER_URL_NAME_SUFFIX;
            String filterTypeKey = PROP_URL_FILTER_PREFIX + count + "." + PROP_URL_FILTER_TYPE_SUFFIX;

            count++;

            // Look for property values
            String expression = prop.get(expressionKey);
            String filterTypeStr = prop.get(filterTypeKey);

            // Check for end of filter list
            if (expression == null
                    || expression.length() == 0
                    || filterTypeStr == null
                    || filterTypeStr.length() == 0) {
                done = true;
                continue;
            }

            // An unknown type skips this filter but does not end the scan.
            WebReqUrlFilter.FilterType filterType = WebReqUrlFilter.FilterType.parseFilterType(filterTypeStr);

            if (Global.DEBUG) {
                // count has already been incremented here, so the number logged is one more than
                // the key index.
                Utility.zlogD(LOGTAG, String.format("Filter expression %d is '%s'", count, expression));
                Utility.zlogD(LOGTAG, "Filter type is " + filterType);
            }

            if (filterType != null) {
                //
                // Compile regex and add to list
                //
                Pattern pattern;
                try {
                    pattern = Pattern.compile(expression);
                    this.filterList.add(new WebReqUrlFilter(filterType, pattern));
                } catch (RuntimeException ex) {
                    if (Global.DEBUG) {
                        Utility.zlogE(LOGTAG, String.format("Can't compile regex pattern from '%s'", expression));
                    }
                    continue;
                }

            }
        } while (!done);

        if (Global.DEBUG) Utility.zlogD(LOGTAG, "filter count = " + filterList.size());
    }

    /**
     * Returns true if url filters are currently defined.
     */
    public boolean isFilteringUrls() {
        return this.filterList.size() > 0;
    }

    /*
     * Returns the file part of the URL. Trims the file part
     * before processing.
     */
    protected String getFilePart(URL url) {
        String filePart = Utility.trimWebRequest(url.getFile());

        if (filePart == null) {
            filePart = "";
        } else {
            // Keeps only the text after the last slash. For example, "/a/b.html" gives "b.html".
            if (filePart.contains("/")) {
                filePart = filePart.substring(filePart.lastIndexOf("/") + 1);
            }
        }

        return filePart;
    }

    /*
     * Returns a filtered reqDesc string for a given url. If the url
     * matches one of the filtered expressions then the returned
     * reqDesc value will be auto instrumented or not auto
     * instrumented depending on the filter. If the reqDesc is not
     * auto instrumented null will be returned which means don't
     * produce a web request action.
     *
     * If filter expressions are not defined or the url doesn't
     * contain a value for the host and file parts, the default reqDesc
     * is returned.
     *
     * Will return null if the URL is filtered out.
     */
    public String getFilteredReqDesc(String reqDesc, URL url) {

        // If no filters to process return default value.
        if (this.filterList.size() <= 0) return reqDesc;

        if (Global.DEBUG) Utility.zlogD(LOGTAG, String.format("Looking for matching filter using '%s'", reqDesc));

        /*
         * This code takes the reqDesc and compares it against the filter
         * expressions in order. When the first matches, the reqDesc is set to
         * 'null' or one of the url pieces depending on the filter type. If a
         * match is found the for-loop is terminated and further processing is
         * skipped.
         */
        for (int i = 0; i < this.filterList.size(); i++) {
            WebReqUrlFilter webReqUrlFilter = this.filterList.get(i);

            Pattern pattern = webReqUrlFilter.getPattern();
            // reqDesc must be non-null once filters exist, otherwise matcher throws.
            Matcher matcher = pattern.matcher(reqDesc);

            //
            // If the default reqDesc doesn't match this filter, skip it.
            //
            if (!matcher.find()) continue;

            if (Global.DEBUG) Utility.zlogD(LOGTAG, String.format("Matched reqDesc '%s' against filter expression '%s'", reqDesc, pattern.pattern()));

            //
            // One of the conditions above are true so update the reqDesc and
            // exit the loop since we're done.
            switch (webReqUrlFilter.getFilterType()) {
                case SERVER:
                    // With a null url, SERVER, FILE and SERVER_PLUS_FILE leave reqDesc unchanged
                    // but still end the search.
                    if (url != null) {
                        reqDesc = Utility.trimWebRequest(url.getHost());
                    }
                    break;

                case FILE:
                    if (url != null) reqDesc = Utility.trimWebRequest(getFilePart(url));
                    break;

                case SERVER_PLUS_FILE:
                    if (url != null) {
                        reqDesc = Utility.trimWebRequest(url.getHost() + "/" + getFilePart(url));
                    }
                    break;

                //
                // A matching filter type of 'none' means the URL is not tagged and no action should be taken.
                //
                case NONE:
                    // Null tells the caller not to create a web request action for this URL.
                    reqDesc = null;
                    break;

                case ALL:
                default:
                    // The default req desc value for this filter type is
                    // the entire URL (as passed in) so leave it alone.
                    break;
            }

            if (Global.DEBUG) {
                Utility.zlogD(LOGTAG, String.format("Returning '%s' based on filter type %s", reqDesc, webReqUrlFilter.getFilterType()));
            }
            // Return the filtered or non-filtered reqDesc string.
            return reqDesc;
        }

        if (Global.DEBUG) {
            Utility.zlogD(LOGTAG, "No matching filter found. Filter count is " + this.filterList.size());
        }

        return reqDesc;
    }
}
