/*
 * Checks ProofUtils.fetchProof against a local server. A proof is a POST to "/proof/view" whose
 * body is the caller's JSON merged with SDK fields, and only a successful answer reaches the Proof
 * listener. The dispatcher records every proof body and answers the one with inapp_id 4 with a
 * 500. Config.customEndpoint is cleared after each test so later tests do not call the stopped
 * server.
 */
package com.pelteno.insider.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pelteno.insider.Config;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ProofUtilsTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void reset() throws Exception {
        Config.customEndpoint = "";
        server.shutdown();
    }

    @Test
    public void proofPostsMergedPayloadAndOnlyAnAnswerReachesTheListener() throws Exception {
        // The SDK's own requests (a GDPR consent resent at session start, say) get a plain answer.
        final List<JSONObject> proofs = new CopyOnWriteArrayList<>();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Requests other than proofs get an empty 200, so they never reach the proof list.
                if (!request.getMethod().equals("POST") || !request.getPath().equals("/proof/view")) {
                    return new MockResponse();
                }
                try {
                    JSONObject body = new JSONObject(request.getBody().readUtf8());
                    proofs.add(body);
                    // inapp_id picks the outcome: 4 gets status 500, and any other id gets a body
                    // with proof_count 12.
                    return body.getInt("inapp_id") == 4 ? new MockResponse().setResponseCode(500)
                            : new MockResponse().setBody("{\"proof_count\":12}");
                } catch (JSONException e) {
                    // dispatch cannot throw JSONException, so an unparsable body is rethrown as an
                    // AssertionError.
                    throw new AssertionError(e);
                }
            }
        });
        // Built without a trailing slash, so the "/proof/view" path is appended directly after the
        // port.
        Config.customEndpoint = "http://" + server.getHostName() + ":" + server.getPort();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<JSONObject> answers = new ArrayList<>();
        ProofUtils.Proof listener = new ProofUtils.Proof() {
            @Override
            public void loadJsonProof(JSONObject responseJson) {
                answers.add(responseJson);
            }
        };

        // The failed request runs first; its result is handled before the second one's.
        ProofUtils.fetchProof(activity, new JSONObject().put("inapp_id", 4), listener);
        ProofUtils.fetchProof(activity, new JSONObject().put("inapp_id", 5), listener);
        // Waits at most 250 rounds of 20 ms, about 5 s, and stops once an answer has arrived and
        // both proofs were recorded. Idling delivers results that are posted to the main thread.
        for (int i = 0; i < 250 && (answers.isEmpty() || proofs.size() < 2); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, proofs.size());
        // Index 1 holds the second request received, inapp_id 5, which shows that the caller's key
        // is kept next to the added partner_name and udid.
        JSONObject body = proofs.get(1);
        assertEquals(5, body.getInt("inapp_id"));
        assertEquals(Config.partnerName, body.getString("partner_name"));
        assertTrue(body.has("udid"));
        // A single answer means the 500 reply never called loadJsonProof; its value is the 12 from
        // the successful reply.
        assertEquals(1, answers.size());
        assertEquals(12, answers.get(0).getInt("proof_count"));
    }
}
