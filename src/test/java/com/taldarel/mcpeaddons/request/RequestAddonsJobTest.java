/*
 * Exercises the add-on request list, detail and form screens, and uses the API client directly to
 * check what the server holds. The helpers sign in by registering through the client and writing
 * the login provider preference, post requests, and look requests up by id or title. This lets
 * likes, edits and removals be checked apart from the UI. The list helpers read the shared list
 * field, which openList sets, and build fresh rows from its adapter. Tests follow the screens'
 * path: list, then detail opened for a result, then the options dialog, then the form; the
 * signed-out test expects LoginActivity in place of each action.
 */
package com.taldarel.mcpeaddons.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldarel.mcpeaddons.AddonDetailActivity;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.AppTestCase;
import com.taldarel.mcpeaddons.LoginActivity;
import com.taldarel.mcpeaddons.ReportActivity;
import com.taldarel.mcpeaddons.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Add-on requests — the list, the detail and the form. */
public class RequestAddonsJobTest extends AppTestCase {

    /**
     * Assigned by openList; every row and title helper reads it.
     */
    private ListView list;

    /**
     * The property is set before each test and cleared after it, so the real spinner selection
     * path applies only to this class's tests.
     */
    @Before
    public void signedOut() {
        // A spinner tells its listener once, as on a device (Robolectric's own shortcut tells it twice).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void spinnerAsBefore() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * The callback writes ok and data into reply. Both are read right after accept returns, so the
     * request must call back before that. A failed request fails the test, and the message shows
     * the server's data.
     */
    private static Object call(java.util.function.Consumer<AddonsApiClient.ResponseCallback> request) {
        Object[] reply = new Object[2];
        request.accept((ok, cursor, data) -> {
            reply[0] = ok;
            reply[1] = data;
        });
        assertEquals(String.valueOf(reply[1]), true, reply[0]);
        return reply[1];
    }

    /** What a sign-in leaves behind (LoginActivity): the server's user id and the provider. */
    private void signIn(String googleId) throws Exception {
        // The user id passed to setUserId is the one the server returns, not the Google id. The
        // preference is committed synchronously, so screens opened next already see the provider.
        HashMap<String, Object> user = new HashMap<>();
        user.put("provider", "google");
        user.put("userid", googleId);
        user.put("username", "Tester");
        user.put("android_id", AddonsApiClient.getAndroidId());
        JSONObject data = (JSONObject) call(cb -> AddonsApiClient.getInstance().registerUser(user, cb));
        AddonsApiClient.getInstance().setUserId(data.getString("userid"));
        app.getSharedPreferences("PREF_MCPE_ADDONS", 0).edit().putString("LOGIN_PROVIDER", "google").commit();
    }

    /** The signed-in user posts requests "Idea 1" to "Idea count"; their titles. */
    private static List<String> postIdeas(int count) {
        // postIdeas(3) posts "Idea 1", "Idea 2" and "Idea 3". Each post goes through call, so any
        // rejected post fails the test at once.
        List<String> titles = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            HashMap<String, Object> form = new HashMap<>();
            form.put("title", "Idea " + i);
            form.put("description", "Something new");
            call(cb -> AddonsApiClient.getInstance().createAddonRequest(form, cb));
            titles.add("Idea " + i);
        }
        return titles;
    }

    /** The request with this id or title, as the server now holds it (null when gone). */
    private static JSONObject request(String key) throws Exception {
        // Matches either the id or the title and returns the first match. A null result is how the
        // tests confirm that a request was removed or never posted.
        HashMap<String, Object> query = new HashMap<>();
        query.put("sort", "latest");
        JSONArray all = (JSONArray) call(cb -> AddonsApiClient.getInstance().getAddonRequests(query, cb));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(key) || all.getJSONObject(i).getString("title").equals(key)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private RequestAddonsActivity openList() {
        // setup takes the screen through its lifecycle, so the list exists and starts loading
        // before it is returned.
        RequestAddonsActivity screen = Robolectric.buildActivity(RequestAddonsActivity.class).setup().get();
        list = screen.findViewById(R.id.list_addons);
        return screen;
    }

    /**
     * Like the other row helpers, this builds a fresh view from the adapter, so it shows the data
     * as it is now.
     */
    private String rowText(int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(rowText(i, R.id.txt_title));
        }
        return titles;
    }

    private void waitForTitles(String... expected) {
        // Passes only when the titles match exactly and in order, so extra or repeated rows keep
        // it waiting.
        waitFor(Arrays.toString(expected), () -> titles().equals(Arrays.asList(expected)));
    }

    private void tapVote(int position) {
        list.getAdapter().getView(position, null, list).findViewById(R.id.btn_vote).performClick();
    }

    @Test
    public void listFiltersSearchesPagesLikesAndUnlikes() throws Exception {
        // The eight ideas belong to another user, so g-1001 later finds none of its own under the
        // third filter entry.
        signIn("g-2002");
        postIdeas(8);
        signIn("g-1001");
        RequestAddonsActivity screen = openList();
        // There are 11 requests in all: the 8 new ones plus 3 already present (the paging test
        // gets 15 from 12 + 3). The first page holds 10, and selecting the last row fetches the
        // 11th.
        waitFor("the first page", () -> list.getAdapter().getCount() == 10);
        list.setSelection(9);
        waitFor("the next page", () -> {
            // Each poll runs 20 ms of main-looper time, so the load posted by the scroll can
            // deliver its page.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return list.getAdapter().getCount() == 11;
        });
        assertEquals("Pet dragons", rowText(10, R.id.txt_title));

        Spinner filter = screen.findViewById(R.id.dd_filter);
        // Four filter entries appear when signed in; the signed-out test sees two.
        assertEquals(4, filter.getCount());
        filter.setSelection(1);
        waitFor("most liked first", () -> list.getAdapter().getCount() >= 10
                && rowText(0, R.id.txt_title).equals("Pirate ship map"));
        filter.setSelection(3);
        waitForTitles("Pirate ship map");
        // Entry 2 lists the user's own requests, and g-1001 has posted none here, so the empty
        // view shows.
        filter.setSelection(2);
        waitFor("the empty view", () -> screen.findViewById(R.id.txt_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        filter.setSelection(0);
        waitFor("latest again", () -> list.getAdapter().getCount() >= 10);

        screen.findViewById(R.id.btn_search).performClick();
        ((EditText) screen.findViewById(R.id.etxt_search)).setText("redstone");
        screen.findViewById(R.id.btn_search).performClick();
        waitForTitles("Redstone tools");

        // Each tap on Redstone tools (id r3) toggles the like. The row count and the server count
        // both go 0 to 1 and back to 0.
        tapVote(0);
        waitFor("the like", () -> rowText(0, R.id.txt_like_vote).equals("1"));
        assertEquals(1, request("r3").getJSONObject("likes").getInt("count"));
        tapVote(0);
        waitFor("the unlike", () -> rowText(0, R.id.txt_like_vote).equals("0"));
        assertEquals(0, request("r3").getJSONObject("likes").getInt("count"));
    }

    /**
     * Scrolls down the list a step at a time until no more pages come; after each step the list
     * is nudged once more while a page it asked for may be on its way.
     */
    private void scrollToTheEnd() throws Exception {
        // The loop stops after 10 steps in a row that find the list unable to scroll further with
        // an unchanged row count, or after 300 steps. count starts at -1, so the first step never
        // counts as stable, and any new rows reset stable to 0.
        for (int count = -1, stable = 0, steps = 0; stable < 10 && steps < 300; steps++) {
            list.scrollListBy(100);
            boolean atTheEnd = !list.canScrollList(1);
            // The real sleep gives a background page load time to finish. The one-pixel scroll
            // back lets the list's scroll handling run again, and the looper idle then delivers
            // the result.
            Thread.sleep(50);
            list.scrollListBy(-1);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            stable = atTheEnd && list.getAdapter().getCount() == count ? stable + 1 : 0;
            count = list.getAdapter().getCount();
        }
    }

    @Test
    public void pagingAndSwitchingToMyRequestsShowEachRequestOnce() throws Exception {
        signIn("g-1001");
        // With 3 requests already present, all 12 posted ones make 15 rows; a set of the same size
        // proves that no request repeats across pages.
        List<String> mine = postIdeas(12);
        RequestAddonsActivity screen = openList();
        waitFor("the first page", () -> list.getAdapter().getCount() == 10);
        scrollToTheEnd();
        assertEquals(15, titles().size());
        assertEquals(15, new HashSet<>(titles()).size());

        ((Spinner) screen.findViewById(R.id.dd_filter)).setSelection(2);
        // Filter entry 2 shows only this user's requests: the first page is 10 of the 12, and
        // scrolling on yields exactly the posted set.
        waitFor("my first page", () -> list.getAdapter().getCount() == 10 && mine.containsAll(titles()));
        scrollToTheEnd();
        assertEquals(12, titles().size());
        assertEquals(new HashSet<>(mine), new HashSet<>(titles()));
    }

    /** Taps the row with this title and opens the detail screen the list asks for. */
    private RequestAddonsDetailActivity openDetail(Activity listScreen, String title) {
        // The detail is started for a result, so the list can later receive what it returns.
        int position = titles().indexOf(title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(listScreen).getNextStartedActivityForResult().intent;
        assertEquals(RequestAddonsDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RequestAddonsDetailActivity.class, intent).setup().get();
    }

    /** The options the detail screen's menu offers; taps the one named. */
    private List<String> options(Activity detail, String tap) {
        // In the menu's dialog, the stub MaterialDialog puts the items in a ListView set as the
        // dialog's view. Clicking an item there calls the callback and then dismisses the dialog.
        detail.findViewById(R.id.btn_right).performClick();
        ListView items = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            names.add(items.getAdapter().getItem(i).toString());
        }
        // All names are returned, so the tests can check which options a user gets: the owner gets
        // Edit and Remove, and anyone else only Report.
        int position = names.indexOf(tap);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        return names;
    }

    @Test
    public void detailLikesShowsSuggestionsAndReportsAnotherUsersRequest() throws Exception {
        signIn("g-1001");
        RequestAddonsActivity listScreen = openList();
        waitFor("the list", () -> titles().contains("Pet dragons"));
        RequestAddonsDetailActivity detail = openDetail(listScreen, "Pet dragons");
        assertEquals("Pet dragons", ((TextView) detail.findViewById(R.id.txt_request_title)).getText().toString());
        TextView likes = detail.findViewById(R.id.txt_like_vote);
        // Pet dragons (r2) starts with one like, so this user's vote takes it to 2.
        assertEquals("1", likes.getText().toString());

        View cards = detail.findViewById(R.id.container);
        waitFor("the suggested add-on card", () -> cards.findViewById(R.id.btn_more) != null);
        assertEquals("Dragon Mounts", ((TextView) cards.findViewById(R.id.txt_title)).getText().toString());
        cards.findViewById(R.id.btn_more).performClick();
        Intent card = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddonDetailActivity.class.getName(), card.getComponent().getClassName());
        // The card takes back what the add-on's detail and review screens return.
        HashMap<String, Object> info = new HashMap<>((HashMap<String, Object>) card.getSerializableExtra("EXTRA_INFO"));
        // The copy leaves the map inside the started intent unchanged, so the older card below
        // still starts from the original info.
        info.put("title", "Dragon Mounts 2");
        Fragment page = detail.getSupportFragmentManager().getFragments().get(0);
        // Result code 500 carries UPDATE_INFO and replaces the card's add-on, so its title changes
        // at once. Code 600 carries the add-on id and RATE, and the card's next intent includes
        // that rate.
        page.onActivityResult(500, Activity.RESULT_OK, new Intent().putExtra("UPDATE_INFO", info));
        assertEquals("Dragon Mounts 2", ((TextView) cards.findViewById(R.id.txt_title)).getText().toString());
        HashMap<String, Object> rate = new HashMap<>();
        rate.put("avg", 4);
        page.onActivityResult(600, Activity.RESULT_OK, new Intent().putExtra("EXTRA_ADDON_ID",
                String.valueOf(info.get("id"))).putExtra("RATE", rate));
        cards.findViewById(R.id.btn_more).performClick();
        assertEquals(rate, ((HashMap) shadowOf(detail).getNextStartedActivity().getSerializableExtra("EXTRA_INFO")).get("rate"));
        // The older card hears the screen's results on the event bus.
        SuggestionFragment older = new SuggestionFragment();
        // A second card is built from the original add-on info and added to the screen. Its result
        // goes through the activity rather than the fragment, yet its next intent still carries
        // the rate.
        Bundle args = new Bundle();
        args.putSerializable("ADDON", card.getSerializableExtra("EXTRA_INFO"));
        older.setArguments(args);
        detail.getSupportFragmentManager().beginTransaction().add(android.R.id.content, older).commitNow();
        older.getView().findViewById(R.id.btn_more).performClick();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_ADDON_ID", String.valueOf(info.get("id"))).putExtra("RATE", rate));
        older.getView().findViewById(R.id.btn_more).performClick();
        assertEquals(rate, ((HashMap) shadowOf(detail).getNextStartedActivity().getSerializableExtra("EXTRA_INFO")).get("rate"));

        detail.findViewById(R.id.btn_vote).performClick();
        waitFor("the like", () -> likes.getText().toString().equals("2"));
        assertEquals(2, request("r2").getJSONObject("likes").getInt("count"));
        // Feeding the detail's result code and intent back to the list updates the Pet dragons row
        // to 2 likes without a reload.
        shadowOf(listScreen).receiveResult(new Intent(detail.getIntent()), shadowOf(detail).getResultCode(),
                shadowOf(detail).getResultIntent());
        assertEquals("2", rowText(titles().indexOf("Pet dragons"), R.id.txt_like_vote));
        detail.findViewById(R.id.btn_vote).performClick();
        waitFor("the unlike", () -> likes.getText().toString().equals("1"));
        assertEquals(1, request("r2").getJSONObject("likes").getInt("count"));

        // Another user's request offers only Report, and ReportActivity receives the request id
        // r2.
        assertEquals(Arrays.asList("Report"), options(detail, "Report"));
        Intent report = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("r2", report.getStringExtra("REQUEST_ID"));
    }

    @Test
    public void formCreatesAndTheOwnerEditsKeepingTheContactThenRemoves() throws Exception {
        signIn("g-1001");
        RequestAddonsActivity listScreen = openList();
        listScreen.findViewById(R.id.btn_right).performClick();
        Intent open = shadowOf(listScreen).getNextStartedActivity();
        RequestAddonsFormActivity form = Robolectric.buildActivity(RequestAddonsFormActivity.class, open).setup().get();
        ((EditText) form.findViewById(R.id.etxt_desc)).setText("Boats that fly.");
        form.findViewById(R.id.btn_right).performClick();
        // The form holds only a description, so the server rejects it and its message shows as a
        // toast while the form stays open.
        waitFor("the server's message", () -> "title and description are required".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.etxt_title)).setText("Flying boats");
        ((EditText) form.findViewById(R.id.etxt_contact)).setText("steve@mail.example");
        ((Spinner) form.findViewById(R.id.dd_category)).setSelection(0);
        // Idling delivers the spinner selection to its listener, which is how category position 0
        // becomes "mcworld" on the server.
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.btn_right).performClick();
        waitFor("the form to close", form::isFinishing);
        // The new request is found by title, and every later check uses its id, since the title
        // changes.
        String id = request("Flying boats").getString("id");
        assertEquals("steve@mail.example", request(id).getString("contact"));
        assertEquals("mcworld", request(id).getString("category"));

        listScreen.findViewById(R.id.btn_search).performClick();
        ((EditText) listScreen.findViewById(R.id.etxt_search)).setText("boats");
        listScreen.findViewById(R.id.btn_search).performClick();
        waitForTitles("Flying boats");
        RequestAddonsDetailActivity detail = openDetail(listScreen, "Flying boats");
        // The owner's menu offers Edit and Remove, and the edit form opens with the saved contact
        // already filled in.
        assertEquals(Arrays.asList("Edit", "Remove"), options(detail, "Edit"));
        RequestAddonsFormActivity edit = Robolectric.buildActivity(RequestAddonsFormActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("steve@mail.example", ((EditText) edit.findViewById(R.id.etxt_contact)).getText().toString());
        ((EditText) edit.findViewById(R.id.etxt_title)).setText("Flying ships");
        edit.findViewById(R.id.btn_right).performClick();
        waitFor("the edit form to close", edit::isFinishing);
        // Only the title changed, and the server keeps the contact and category from before.
        assertEquals("Flying ships", request(id).getString("title"));
        assertEquals("steve@mail.example", request(id).getString("contact"));
        assertEquals("mcworld", request(id).getString("category"));

        // The list row still reads "Flying boats", as nothing reloaded the list after the edit.
        detail = openDetail(listScreen, "Flying boats");
        options(detail, "Remove");
        waitFor("the detail to close", detail::isFinishing);
        // Remove closes the detail, and the server no longer returns the request.
        assertEquals(null, request(id));
    }

    @Test
    public void signedOutEveryActionAsksForLoginFirst() throws Exception {
        RequestAddonsActivity listScreen = openList();
        waitFor("the list", () -> titles().contains("Pirate ship map"));
        // Signed out, the filter offers two entries, and a vote from the list starts LoginActivity
        // for a result.
        assertEquals(2, ((Spinner) listScreen.findViewById(R.id.dd_filter)).getCount());
        tapVote(0);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(listScreen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        RequestAddonsDetailActivity detail = openDetail(listScreen, "Pirate ship map");
        // The detail hides its menu button when signed out, and its vote opens LoginActivity with
        // a plain start, not for a result.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_right).getVisibility());
        detail.findViewById(R.id.btn_vote).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // r1 still has 2 likes, so no signed-out vote reached the server.
        assertEquals(2, request("r1").getJSONObject("likes").getInt("count"));

        // The form is opened with no intent; sending it starts LoginActivity, and nothing gets
        // posted.
        RequestAddonsFormActivity form = Robolectric.buildActivity(RequestAddonsFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.etxt_title)).setText("Flying boats");
        ((EditText) form.findViewById(R.id.etxt_desc)).setText("Boats that fly.");
        form.findViewById(R.id.btn_right).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(form).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(null, request("Flying boats"));

        listScreen.findViewById(R.id.btn_right).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(listScreen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The list asks for login with request code 999. A RESULT_OK after signing in brings back
        // the four filter entries and goes on to open the form.
        assertEquals(999, login.requestCode);
        signIn("g-1001");
        shadowOf(listScreen).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals(4, ((Spinner) listScreen.findViewById(R.id.dd_filter)).getCount());
        assertEquals(RequestAddonsFormActivity.class.getName(),
                shadowOf(listScreen).getNextStartedActivity().getComponent().getClassName());
    }

}
