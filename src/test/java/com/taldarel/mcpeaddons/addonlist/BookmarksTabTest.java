/*
 * Tests the Bookmarks tab (index 1) through the TabsTestCase helpers. The tests sign in from the
 * tab's prompt, bookmark add-ons through AddonsApiClient, then reload, page and filter the list.
 * They also check how the tab reacts when the More tab signs out or switches account. Each test
 * starts the app itself. Because the list fills from server calls, a waitFor comes before most
 * asserts, and the same `tab` view is read again after each change.
 */
package com.taldarel.mcpeaddons.addonlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.LoginActivity;
import com.taldarel.mcpeaddons.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The Bookmarks tab. */
public class BookmarksTabTest extends TabsTestCase {

    /** The signed-in user's bookmarks, made as the detail screen's bookmark button makes them. */
    private static void bookmark(String... ids) {
        // Each id is bookmarked in the order given, so a later id is a newer bookmark. The
        // callback fails the test if the client reports failure.
        for (String id : ids) {
            AddonsApiClient.getInstance().setBookmark(id, true, (success, cursor, result) -> assertTrue(success));
        }
    }

    @Test
    public void signedOutPromptsLoginThenListsAndPagesBookmarks() {
        // No session is set up before start, so the tab opens signed out and shows its login
        // prompt.
        startApp();
        View tab = openTab(1);
        View prompt = tab.findViewById(R.id.txt_login_first);
        assertEquals(View.VISIBLE, prompt.getVisibility());

        prompt.performClick();
        // The two peeks leave the started intent in the queue, because signInWithGoogle takes that
        // same intent to build the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(700, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        // The login result is handed back to main, which owns the tab's fragment; the tab then
        // loads the new user's bookmarks.
        signInWithGoogle(main, "g-1001");
        // A freshly signed-in user has no bookmarks yet, so the wait ends on the empty view.
        waitFor("the empty view", () -> tab.findViewById(R.id.txt_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, prompt.getVisibility());

        // Twelve bookmarks are more than one ten-row page, so the list needs a second page. It
        // shows the newest first, which is why a112 leads.
        bookmark("a101", "a102", "a103", "a104", "a105", "a106", "a107", "a108", "a109", "a110", "a111", "a112");
        // The bookmarks were made after the empty list loaded, so a reload is asked for before
        // reading them.
        pullToRefresh(tab);
        waitFor("the first page", () -> addonRows(tab) == 10);
        assertEquals("a112,a111,a110", ids(tab, 3));
        assertEquals(View.GONE, tab.findViewById(R.id.txt_empty).getVisibility());
        scrollToEnd(tab);
        waitFor("the second page", () -> addonRows(tab) == 12);
        // Each id is four characters plus a comma, so the first ten ids take 50 characters.
        // Cutting there leaves the eleventh and twelfth ids, the two oldest bookmarks.
        assertEquals("a102,a101", ids(tab, 12).substring(50));

        // A filter picked, then another while the first one's page is still on its way.
        Spinner filter = tab.findViewById(R.id.dd_filter);
        filter.setSelection(1);
        // The five world bookmarks plus the seven packs awaited below add up to the twelve made
        // above.
        waitFor("world bookmarks", () -> ids(tab, 12).equals("a111,a109,a107,a105,a102"));
        // Both picks go straight to the listener, one after the other with no wait, so the page
        // for position 0 is still loading when position 2 is picked.
        filter.getOnItemSelectedListener().onItemSelected(filter, null, 0, 0);
        filter.getOnItemSelectedListener().onItemSelected(filter, null, 2, 2);
        // The list must equal the packs exactly, so any row kept from the position-0 page would
        // fail the wait.
        waitFor("pack bookmarks", () -> ids(tab, 12).equals("a112,a110,a108,a106,a104,a103,a101"));
    }

    @Test
    public void reloadsAfterTheAccountChangesOnTheMoreTab() {
        startApp();
        View tab = openTab(1);
        // As in the first test, the prompt starts the login screen that signInWithGoogle then
        // completes.
        tab.findViewById(R.id.txt_login_first).performClick();
        signInWithGoogle(main, "g-1001");
        waitFor("the empty list", () -> tab.findViewById(R.id.txt_empty).getVisibility() == View.VISIBLE);
        bookmark("a105");
        pullToRefresh(tab);
        waitFor("u1's bookmarks", () -> ids(tab, 5).equals("a105"));

        // Sign out and in as someone else on the More tab, then come back.
        View more = openTab(3);
        // While signed in, this row signs out; the wait below checks that the client's session is
        // gone.
        more.findViewById(R.id.option_sign_in_or_out).performClick();
        waitFor("the sign-out", () -> !AddonsApiClient.getInstance().hasValidSession());
        // Signed out, the same row starts the login screen for main, which the next call completes
        // as a second account.
        more.findViewById(R.id.option_sign_in_or_out).performClick();
        signInWithGoogle(main, "g-2024");
        bookmark("a108");
        openTab(1);
        // The tab is not refreshed by hand here, so reopening it must reload by itself. a105
        // belonged to the first account, so seeing only a108 shows the old account's rows were
        // dropped.
        waitFor("the new account's bookmarks", () -> ids(tab, 5).equals("a108"));
        assertEquals(View.GONE, tab.findViewById(R.id.txt_login_first).getVisibility());

        // Signed out, the tab asks to log in again and shows nothing.
        more = openTab(3);
        more.findViewById(R.id.option_sign_in_or_out).performClick();
        waitFor("the sign-out", () -> !AddonsApiClient.getInstance().hasValidSession());
        openTab(1);
        // No wait comes before these asserts, so clearing the list and showing the prompt must be
        // done once openTab has idled the main looper.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.txt_login_first).getVisibility());
        assertEquals(0, adapter(tab).getItemCount());
    }

    @Test
    public void sessionTheServerRejectsShowsItsMessage() {
        // A session kept from before, for a user the server does not know.
        app.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putString("LOGIN_PROVIDER", "google").commit();
        // The stored provider together with this user id make the app start as if a session from
        // an earlier launch existed.
        AddonsApiClient.getInstance().setUserId("u99");
        startApp();
        View tab = openTab(1);
        // The toast repeats the server's own message for the unknown user.
        waitFor("the server's message", () -> "Unknown user u99".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, adapter(tab).getItemCount());
    }
}
