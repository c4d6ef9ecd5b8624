/*
 * Fetches proof-view data in the background and hands the parsed JSON response to a
 * caller-supplied Proof listener.
 */
package com.pelteno.insider.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelteno.insider.Insider;
import com.pelteno.insider.StaticUtils;
import com.pelteno.insider.config.RequestType;

import org.json.JSONObject;

public class ProofUtils {

    /**
     * Requests the proof view in the background and passes the JSON response to the listener.
     */
    public static void fetchProof(final Activity activity, final JSONObject inappJson, final Proof proofListener) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                String response = null;
                final String insiderCustomUrl = StaticUtils.getSessionUrl(activity, "insider_custom_endpoint", "insider_custom_proof_view", "insider_proof_view");
                try {
                    // The body is the standard in-app request payload with the caller's inappJson
                    // merged into it. Any exception here or in the request leaves response null.
                    JSONObject proofJson = StaticUtils.setPayloadForGetInApp(activity, false);
                    StaticUtils.mergeJson(proofJson, inappJson);

                    response = StaticUtils.startRequest(insiderCustomUrl,
                            proofJson,
                            activity,
                            false,
                            RequestType.PROOF);
                } catch (Exception ex) {
                    Insider.Instance.putErrorLog(ex);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                // A null result means the listener is never called. A response that is not valid
                // JSON is logged and also skips the listener.
                if (result != null) {
                    try {
                        JSONObject responseJson = new JSONObject(result);
                        proofListener.loadJsonProof(responseJson);
                    } catch (Exception e) {
                        Insider.Instance.putErrorLog(e);
                    }

                }
            }
        }.execute();
    }

    /**
     * Receives the parsed response; onPostExecute invokes it on the main thread.
     */
    public interface Proof {
        void loadJsonProof(JSONObject responseJson);
    }
}
