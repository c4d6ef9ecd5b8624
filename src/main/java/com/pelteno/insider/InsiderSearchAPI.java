/*
 * Runs a search request off the calling thread and hands the result to a caller-supplied callback
 * as a JSONObject. fetchSearchResult builds the URL with buildSearchUrl, sends it through
 * RequestUtils on a background executor, logs both the request and the response, then calls
 * SearchResult.loadSearchResult. Exceptions are passed to Insider.Instance.putException instead of
 * being thrown, so callers see a failure only as an empty object or as no callback at all.
 */
package com.pelteno.insider;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class InsiderSearchAPI {

    static void fetchSearchResult(final Context context, final String searchQuery, final String locale, final String currency, final SearchResult callback) {
        // A new pool is created on every call and shut down once its one task has run.
        final ExecutorService executorService = Executors.newFixedThreadPool(5);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject("{}");
                    String stringURL = buildSearchUrl(context, searchQuery, locale, currency);
                    InsiderLogger.log(LogTag.searchAPIRequestURL, Log.INFO, stringURL);
                    // An empty URL, as when the template lookup throws before str is reassigned,
                    // skips the request and returns the empty object at once.
                    if (stringURL.length() == 0) {
                        callback.loadSearchResult(jsonObject);
                        return;
                    }
                    String response = RequestUtils.sendRequest(stringURL, null, context, false, RequestType.SEARCH_API);
                    // A null or empty response leaves the empty object in place, so the callback
                    // always gets a non-null JSONObject; so does a response that is not valid JSON.
                    if (response != null && response.length() > 0) {
                        try {
                            jsonObject = new JSONObject(response);
                        } catch (JSONException exception) {
                            Insider.Instance.putException(exception);
                        }
                    }
                    InsiderLogger.log(LogTag.searchAPIResponse, Log.INFO, jsonObject);
                    // The callback runs on the executor's worker thread, not on the thread that
                    // called fetchSearchResult.
                    callback.loadSearchResult(jsonObject);

                } catch (Exception exception) {
                    Insider.Instance.putException(exception);
                }
            }
        };
        executorService.execute(runnable);
        executorService.shutdown();
    }

    /**
     * On an exception this returns whatever str held at that point, which may be "" or a partly
     * filled template.
     */
    private static String buildSearchUrl(Context context, String query, String locale, String currency) {
        String str = "";
        try {
            str = RequestUtils.getStringResource(context, "insider_search_api");
            str = str.replace("{partner_name}", URLEncoder.encode(InsiderConfig.partnerName, "utf-8"));
            str = str.replace("{locale}", URLEncoder.encode(locale, "utf-8"));
            str = str.replace("{search_query}", URLEncoder.encode(query, "utf-8"));
            // A null or empty currency adds nothing; for example, "EUR" appends "&currency=EUR".
            if (currency != null && currency.length() != 0) {
                str += String.format("&currency=%s", URLEncoder.encode(currency, "utf-8"));
            }
        } catch (Exception exception) {
            Insider.Instance.putException(exception);
        }
        return str;
    }

    /**
     * In the calls made here the argument is never null.
     */
    public interface SearchResult {
        void loadSearchResult(JSONObject searchResult);
    }
}
