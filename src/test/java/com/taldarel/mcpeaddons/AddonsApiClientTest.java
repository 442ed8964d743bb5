/*
 * Calls AddonsApiClient directly against the test server the way the screens do, collecting each
 * reply in a Reply. The listing tests page, filter, sort and search through getAddons, using a
 * query map built from key-value pairs. The user tests first register a user and hand the returned
 * userid to setUserId before bookmarking or reviewing. Login is asynchronous and is awaited. The
 * last test asks for bookmarks without setting a user in it and expects the failure, with its 401
 * code, to reach the callback.
 */
package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The client's calls against the stand-in server, as the screens make them. */
public class AddonsApiClientTest extends AppTestCase {

    /** The client's calls are blocking (login aside), so their callback has run when they return. */
    private static class Reply implements AddonsApiClient.ResponseCallback {
        /**
         * These fields hold the latest callback's values. The cursor argument is ignored.
         */
        boolean success;
        Object data;

        @Override
        public void onResult(boolean success, String cursor, Object responseObject) {
            this.success = success;
            this.data = responseObject;
        }
    }

    /**
     * Pairs alternate key then value, and keys must be Strings. An odd count throws when pairs[i +
     * 1] runs past the end.
     */
    private static HashMap<String, Object> query(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static JSONArray addons(Object... pairs) {
        Reply reply = new Reply();
        AddonsApiClient.getInstance().getAddons(query(pairs), reply);
        // Every listing call must succeed before its data is cast to JSONArray.
        assertTrue(reply.success);
        return (JSONArray) reply.data;
    }

    @Test
    public void listsSortFilterSearchAndPage() throws Exception {
        JSONArray first = addons("sort", "latest", "cat", "all", "start", 0);
        // The second page starts where the first ended, at offset 10.
        JSONArray second = addons("sort", "latest", "cat", "all", "start", first.length());
        assertEquals(10, first.length());
        assertTrue(second.length() > 0);
        assertFalse(first.getJSONObject(0).getString("id").equals(second.getJSONObject(0).getString("id")));
        // An offset equal to both page lengths added together returns nothing, so the whole list
        // fits in two pages.
        assertEquals(0, addons("sort", "latest", "cat", "all", "start", first.length() + second.length()).length());

        JSONArray worlds = addons("sort", "latest", "cat", "mcworld", "start", 0);
        for (int i = 0; i < worlds.length(); i++) {
            assertEquals("mcworld", worlds.getJSONObject(i).getString("type"));
        }
        JSONArray popular = addons("sort", "download", "cat", "all", "start", 0);
        for (int i = 1; i < popular.length(); i++) {
            // Sorting by download keeps counts non-increasing from each item to the next.
            assertTrue(downloads(popular.getJSONObject(i - 1)) >= downloads(popular.getJSONObject(i)));
        }
        JSONArray found = addons("q", "furniture", "start", 0);
        assertEquals(2, found.length());
        assertTrue(found.getJSONObject(0).getString("title").toLowerCase().contains("furniture"));
    }

    private static int downloads(JSONObject addon) throws Exception {
        return addon.getJSONObject("stat").getJSONObject("download").getInt("count");
    }

    @Test
    public void loggedInUserBookmarksAndListsThem() throws Exception {
        Reply login = new Reply();
        AddonsApiClient.getInstance().registerUser(query("provider", "google", "userid", "g-77",
                "username", "Tester", "android_id", AddonsApiClient.getAndroidId()), login);
        assertTrue(login.success);
        // setUserId takes the userid from the server's reply.
        AddonsApiClient.getInstance().setUserId(((JSONObject) login.data).getString("userid"));

        Reply bookmark = new Reply();
        AddonsApiClient.getInstance().setBookmark("a102", true, bookmark);
        assertTrue(bookmark.success);
        Reply list = new Reply();
        AddonsApiClient.getInstance().getBookmarks(query("start", 0), list);
        assertTrue(list.success);
        JSONArray bookmarks = (JSONArray) list.data;
        assertEquals(1, bookmarks.length());
        assertEquals("a102", bookmarks.getJSONObject(0).getString("id"));
    }

    @Test
    public void loginKeepsTheSessionUntilLogout() {
        Reply login = new Reply();
        AddonsApiClient.getInstance().login(new GoogleSignInAccount("g-9", "Tester", "t@example.com", null, "t"), login);
        // login is the one call whose callback may run after it returns, so the test waits for
        // success.
        waitFor("the login", () -> login.success);
        assertTrue(AddonsApiClient.getInstance().hasValidSession());
        AddonsApiClient.getInstance().logout();
        assertFalse(AddonsApiClient.getInstance().hasValidSession());
    }

    @Test
    public void reviewChangesTheRate() throws Exception {
        Reply login = new Reply();
        AddonsApiClient.getInstance().registerUser(query("provider", "facebook", "userid", "f-5",
                "username", "Rater", "android_id", AddonsApiClient.getAndroidId()), login);
        AddonsApiClient.getInstance().setUserId(((JSONObject) login.data).getString("userid"));
        // The add-on's rate stats are read before reviewing, so they can be compared against the
        // reply.
        JSONObject before = addons("addonid", "a110").getJSONObject(0).getJSONObject("stat").getJSONObject("rate");

        Reply review = new Reply();
        AddonsApiClient.getInstance().addReview("a110", query("rate", 1, "text", "Too dark"), review);
        assertTrue(review.success);
        JSONObject rate = ((JSONObject) review.data).getJSONObject("stat").getJSONObject("rate");
        assertEquals(before.getInt("count") + 1, rate.getInt("count"));
        assertEquals(before.getDouble("sum") + 1, rate.getDouble("sum"), 0.001);
        // The reply's avg equals sum / count. For example, a sum of 12 over 3 reviews becomes 13
        // over 4 after a 1-star review, an average of 3.25.
        assertEquals(rate.getDouble("sum") / rate.getInt("count"), rate.getDouble("avg"), 0.01);
    }

    @Test
    public void serverErrorReachesTheCallbackAsFailure() throws Exception {
        Reply reply = new Reply();
        AddonsApiClient.getInstance().getBookmarks(query("start", 0), reply);
        assertFalse(reply.success);
        // The failure carries the server's error body, with code 401.
        assertEquals(401, ((JSONObject) reply.data).getInt("code"));
    }
}
