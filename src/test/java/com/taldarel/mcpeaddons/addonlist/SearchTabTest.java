/*
 * Tests the Search tab (index 2): its trending keywords, searches sent by keyword tap, search
 * button or keyboard action, the paging of the results, and whether the soft keyboard is hidden.
 * start() fills the three view fields and waits for the keywords, so each test begins with them
 * shown. Searches sent back to back check that only the last one's results are listed.
 */
package com.taldarel.mcpeaddons.addonlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.mcpeaddons.R;

import org.junit.Test;

/** The Search tab. */
public class SearchTabTest extends TabsTestCase {

    /**
     * Set by start() from the tab's page.
     */
    private View search;
    private LinearLayout trending;
    private EditText box;

    private void start() {
        startApp();
        search = openTab(2);
        trending = search.findViewById(R.id.trending_form);
        box = search.findViewById(R.id.etxt_search);
        // The keywords come from the server, so their rows appear only after a fetch.
        waitFor("the trending keywords", () -> trending.getChildCount() > 0);
    }

    @Test
    public void trendingKeywordAndTypedSearchFillAndPageTheList() {
        start();
        assertEquals(View.VISIBLE, trending.getVisibility());
        assertEquals(6, trending.getChildCount());
        TextView castle = trending.getChildAt(1).findViewById(R.id.trending_text);
        assertEquals("castle", castle.getText().toString());
        // The user is typing: the box has the focus and the keyboard is up.
        box.requestFocus();
        shadowOf(main).setCurrentFocus(box);
        InputMethodManager keyboard = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(box, 0);

        trending.getChildAt(1).performClick();
        waitFor("the castle results", () -> adapter(search).getItemCount() > 0);
        // Asking for ten ids returns only the three matches that "castle" has.
        assertEquals("a101,a102,a112", ids(search, 10));
        assertEquals(View.GONE, trending.getVisibility());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // The keyboard is brought back up so that the search action's hiding of it is tested on
        // its own.
        keyboard.showSoftInput(box, 0);
        box.setText("e");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the first page", () -> addonRows(search) == 10);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        scrollToEnd(search);
        // "e" matches twelve add-ons, so the second page adds two.
        waitFor("the second page", () -> addonRows(search) == 12);
        // Cutting at 50 characters skips the first ten ids of five characters each.
        assertEquals("a112,a113", ids(search, 12).substring(50));
    }

    @Test
    public void searchSentWhileAPageLoadsListsOnlyItsResults() {
        start();
        box.setText("castle");
        search.findViewById(R.id.btn_search).performClick();
        box.setText("e");
        // The second search is sent before the first one's results arrive.
        search.findViewById(R.id.btn_search).performClick();
        waitFor("the results for e", () -> ids(search, 3).equals("a101,a102,a104"));
        // Ten rows with "e"'s first three ids match only the first page of "e"'s twelve results.
        assertEquals(10, addonRows(search));
    }

    @Test
    public void emptyBoxListsEverythingAndNoMatchShowsTheEmptyView() {
        start();
        // With the box empty, the search lists the whole catalogue in its default order.
        search.findViewById(R.id.btn_search).performClick();
        waitFor("the whole catalogue", () -> addonRows(search) == 10);
        assertEquals("a101,a102,a103", ids(search, 3));
        assertEquals(View.GONE, search.findViewById(R.id.txt_empty).getVisibility());

        box.setText("no such thing");
        search.findViewById(R.id.btn_search).performClick();
        waitFor("the empty view", () -> search.findViewById(R.id.txt_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, adapter(search).getItemCount());

        // Only the text changes here, with no search sent, and the trending keywords show again.
        box.setText("");
        assertEquals(View.VISIBLE, trending.getVisibility());
        assertTrue(trending.getChildCount() > 0);
    }
}
