/*
 * Drives the app's singleton REST client through real calls to a test server and checks the Bundle
 * every call returns: resCode and resMessage from the transport, resBody as the JSON answer turned
 * into nested Bundles and lists, and resStr holding the raw text when the last argument is true
 * and null when it is false. isAvailable is checked as a two-part test, the transport status plus
 * the header code asked for, which is how the sign-in flow tells 200 from 1010. The sign-in test
 * depends on its call order: Firebase user and ID token, auth check, sign-up, a second auth check
 * whose access token then authorizes GET, POST and DELETE.
 */
package co.pelvibex.PelviBex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import co.pelvibex.PelviBex.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInAccountStore;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's REST client against the backend stand-in (stubs/server, started for the run by the
 * surefire listener, reached through the build's hosts file and trust store): the answer envelope,
 * isAvailable with the header codes the callers ask for, answers other than 200, and no network.
 */
@RunWith(RobolectricTestRunner.class)
public class PelviBexRestRequestorTest {
    /**
     * All tests call the same INSTANCE object rather than building a client of their own.
     */
    private static final PelviBexRestRequestor REST = PelviBexRestRequestor.INSTANCE;

    @After
    public void signOut() {
        // Signing out and clearing the account store after each test keeps the account made in the
        // sign-in test from reaching the next test.
        FirebaseAuth.getInstance().signOut();
        StandInAccountStore.clear();
    }

    @Test
    public void getAnswersTheEnvelope() throws Exception {
        // Headers are null here; the last argument true asks for the raw answer text, which is
        // checked as resStr further down.
        Bundle res = REST.get("https://api.videoapp.example/v2/brightcove/noauthconfig", null, REST.buildPayload(), false, true);
        assertEquals(200, res.getInt("resCode"));
        assertEquals("OK", res.getString("resMessage"));
        Bundle header = res.getBundle("resBody").getBundle("header");
        assertEquals(200, header.getInt("code"));
        assertNotNull(header.getString("version"));
        // The same call twice gives the same answer, so isAvailable leaves res unchanged; 1010
        // fails because this header carries 200.
        assertTrue(REST.isAvailable(res, 200));
        assertTrue(REST.isAvailable(res, 200));
        assertFalse(REST.isAvailable(res, 1010));
        // The JSON array arrives as a list of Bundles, one per element.
        ArrayList<Bundle> config = res.getBundle("resBody").getParcelableArrayList("config");
        assertEquals("PUBLIC", config.get(0).getString("mode"));
        assertNotNull(config.get(0).getBundle("userData").getString("accountId"));
        assertTrue(res.getString("resStr").startsWith("{\"header\""));
    }

    @Test
    public void getSendsThePayloadAsQueryFields() throws Exception {
        JSONObject payload = REST.buildPayload();
        // buildPayload returns a JSONObject that takes the query fields; the next lines show each
        // field reached the server.
        payload.put("types", "LESSON").put("parentIds", "SVCDoc_CLASS_1")
                .put("orderBy", "userData.`index`").put("orderDirection", "DESC").put("page", 0).put("pageSize", 2);
        Bundle res = REST.get("https://api.lesson-service.example/v2/buckets/SVCBucket_676229477912576/docs", null, payload, false, false);
        assertTrue(REST.isAvailable(res, 200));
        // The last argument was false, so no raw text is kept, while resBody is still parsed.
        assertNull(res.getString("resStr"));
        ArrayList<Bundle> docs = res.getBundle("resBody").getParcelableArrayList("docs");
        assertEquals(2, docs.size());
        // orderDirection DESC with pageSize 2 on page 0 returns the two highest index values, 3
        // before 2.
        assertEquals(3, docs.get(0).getBundle("userData").getInt("index"));
        assertEquals(2, docs.get(1).getBundle("userData").getInt("index"));
        for (Bundle d : docs) assertEquals("LESSON", d.getString("type"));
    }

    @Test
    public void postAnswersTheCodesTheSignInReads() throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword("rest@pelvibex.example", "secret-123").getResult();
        String idToken = auth.getCurrentUser().getIdToken(false).getResult().getToken();
        // The Firebase ID token goes in the payload as idToken, which the server uses to find the
        // user.
        JSONObject payload = REST.buildPayload().put("platform", "android").put("idToken", idToken).put("fcmToken", "fcm-1");

        // not registered: 200, and no session
        Bundle res = REST.post("https://apiv2.backend.example/v2/firebase/auth", null, payload, null, false, true);
        // Before sign-up the header code is 200, not 1010, and no accessToken is given.
        assertTrue(REST.isAvailable(res, 200));
        assertFalse(REST.isAvailable(res, 1010));
        assertNull(res.getBundle("resBody").getString("accessToken"));

        JSONObject signUp = REST.buildPayload().put("platform", "android").put("idToken", idToken)
                .put("names", new JSONObject().put("fullname", "Rest Tester")).put("acceptMarketing", false);
        // post takes the URL, headers, a JSONObject payload and a JSONArray body; the array is
        // null here.
        res = REST.post("https://api.signup-service.example/v2/firebase/signup", null, signUp, null, false, true);
        assertTrue(REST.isAvailable(res, 200));
        assertEquals("Rest Tester", new JSONObject(res.getString("resStr")).getJSONObject("user").getString("fullname"));

        // registered: 1010 with an access token that the Bearer calls take
        res = REST.post("https://apiv2.backend.example/v2/firebase/auth", null, payload, null, false, true);
        // The same payload posted after sign-up now answers 1010 in the header.
        assertTrue(REST.isAvailable(res, 1010));
        String accessToken = res.getBundle("resBody").getString("accessToken");
        // The expiry is in epoch milliseconds, so it is compared against currentTimeMillis.
        assertTrue(res.getBundle("resBody").getLong("accessTokenExpiredAt") > System.currentTimeMillis());
        // Headers are passed as a JSONObject mapping header name to value.
        JSONObject bearer = new JSONObject().put("Authorization", "Bearer " + accessToken);
        res = REST.get("https://api.example/v2/my", bearer, null, false, false);
        assertTrue(REST.isAvailable(res, 200));
        assertEquals("rest@pelvibex.example", res.getBundle("resBody").getBundle("my").getString("email"));

        // a POST body array, read back by a later GET
        JSONArray prefs = new JSONArray().put(new JSONObject().put("type", "SEELATER").put("userData", new JSONObject().put("checked", true)));
        // The payload is null and the preference array goes as the body, the other form post
        // accepts.
        res = REST.post("https://api.example/v2/docs/SVCDoc_LESSON_1_2/preferences", bearer, null, prefs, false, false);
        assertTrue(REST.isAvailable(res, 200));
        res = REST.get("https://api.service.example/v2/buckets/BUCKET_ID_PLACEHOLDER/preferences", bearer,
                REST.buildPayload().put("types", "SEELATER,PAUSED").put("fetchParents", true), false, false);
        assertEquals("SVCDoc_LESSON_1_2", ((Bundle) res.getBundle("resBody").getParcelableArrayList("parents").get(0)).getString("id"));
        // The query string is written into the URL itself, with no payload.
        res = REST.delete("https://apiv2.example/v2/docs/SVCDoc_LESSON_1_2/preferences?types=SEELATER", bearer, null, null, false, false);
        assertTrue(REST.isAvailable(res, 200));
    }

    @Test
    public void errorStatusesKeepTheirStatusAndBody() throws Exception {
        // no session: 401 with the envelope in the error stream
        Bundle res = REST.get("https://api.example/v2/my", new JSONObject().put("Authorization", "Bearer null"), null, false, true);
        // A 401 answer still has its body parsed, so the header code matches the transport status.
        assertEquals(401, res.getInt("resCode"));
        assertEquals(401, res.getBundle("resBody").getBundle("header").getInt("code"));
        assertFalse(REST.isAvailable(res, 200));
        res = REST.get("https://api.example/v2/docs/no-such-doc", null, null, false, false);
        assertEquals(404, res.getInt("resCode"));
        assertFalse(REST.isAvailable(res, 404)); // the transport status must be 200 too
        // nothing listens there: no status was read
        res = REST.get("https://api.example:1/v2/my", null, null, false, false);
        // -1 stands for no status read, and resMessage still holds a message.
        assertEquals(-1, res.getInt("resCode"));
        assertNotNull(res.getString("resMessage"));
        // A null URL gives a null Bundle rather than an error answer.
        assertNull(REST.get(null, null, null, false, false));
        // A null response counts as not available instead of throwing.
        assertFalse(REST.isAvailable(null, 200));
    }

    @Test
    public void offlineAnswersMinusOneWithTheNetworkMessage() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the client see no connection before any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        Bundle res = REST.get("https://api.videoapp.example/v2/brightcove/noauthconfig", null, null, false, true);
        assertEquals(-1, res.getInt("resCode"));
        assertEquals(app.getString(R.string.error_network), res.getString("resMessage"));
        // No request was made, so there is no body to parse.
        assertNull(res.getBundle("resBody"));
        assertFalse(REST.isAvailable(res, 200));
    }
}
