/*
 * Tests the Category tab, the first page MainActivity shows. It checks paging, sorting through the
 * sort dialog, filtering through the spinner, pull-to-refresh and the error paths. The helpers
 * start() and sortBy() share the `category` view field, so start() must run before sortBy(). Some
 * tests rewrite the test server's seed data or stop the server before the app starts, so the app's
 * first fetches meet that state.
 */
package com.taldarel.mcpeaddons.addonlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldarel.mcpeaddons.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The Category tab, the first screen the app shows. */
public class CategoryTabTest extends TabsTestCase {

    /**
     * Set by start() and read by sortBy() and the test bodies.
     */
    private View category;

    private void start() {
        startApp();
        category = openTab(0);
        // The wait only needs one row, so a test begins once the first page has arrived.
        waitFor("the first page", () -> addonRows(category) > 0);
    }

    /**
     * `option` is the item position in the dialog that the right button opens. The wait checks the
     * first three ids, not a count, because every sort shows a ten-row first page.
     */
    private void sortBy(int option, String firstIds) {
        category.findViewById(R.id.btn_right).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(options).performItemClick(option);
        waitFor("the list sorted as " + firstIds, () -> ids(category, 3).equals(firstIds));
    }

    @Test
    public void browsesPagesSortsFiltersAndRefreshes() {
        start();
        // The default order is by id, the same order that sort option 0 restores further down.
        assertEquals("a101,a102,a103,a104,a105,a106,a107,a108,a109,a110", ids(category, 10));
        scrollToEnd(category);
        // The catalogue holds thirteen add-ons, so the second page brings three more.
        waitFor("the second page", () -> addonRows(category) == 13);
        // Ten ids of five characters each (four plus a comma) fill 50 characters, so the cut
        // starts at the eleventh id.
        assertEquals("a111,a112,a113", ids(category, 13).substring(50));
        pullToRefresh(category);
        // A refresh drops the second page and loads only the first ten rows again.
        waitFor("the first page again", () -> addonRows(category) == 10);

        sortBy(2, "a108,a104,a106");
        // Sorting reloads from the first page, so the count falls back to ten even though thirteen
        // rows were loaded earlier.
        assertEquals(10, addonRows(category));
        sortBy(1, "a108,a104,a101");
        sortBy(0, "a101,a102,a103");

        ((Spinner) category.findViewById(R.id.dd_filter)).setSelection(1);
        waitFor("worlds only", () -> ids(category, 1).equals("a102"));
        // Only six worlds exist, so asking for ten ids returns all six. Worlds and the seven packs
        // below together make up the thirteen add-ons.
        assertEquals("a102,a105,a107,a109,a111,a113", ids(category, 10));
        ((Spinner) category.findViewById(R.id.dd_filter)).setSelection(2);
        waitFor("packs only", () -> ids(category, 10).equals("a101,a103,a104,a106,a108,a110,a112"));

        assertEquals(View.GONE, category.findViewById(R.id.txt_empty).getVisibility());
    }

    @Test
    public void filterPickedWhileAPageLoadsListsOnlyTheLastPick() {
        start();
        // Worlds picked, then packs while the worlds page is still on its way.
        Spinner filter = category.findViewById(R.id.dd_filter);
        // The two picks reach the listener back to back, so the worlds page is still loading when
        // packs is picked.
        filter.getOnItemSelectedListener().onItemSelected(filter, null, 1, 1);
        filter.getOnItemSelectedListener().onItemSelected(filter, null, 2, 2);
        waitFor("packs only", () -> ids(category, 10).equals("a101,a103,a104,a106,a108,a110,a112"));
    }

    /**
     * Reads the test server's default data as a fresh JSONObject, so a test can change its own
     * copy without touching the file.
     */
    private static JSONObject seed() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(StubServer.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8));
    }

    /**
     * Writes the changed seed to a temp file, replaces the running server with one that serves it,
     * and sets the system properties from the new server. Each test calls this before starting the
     * app, so the app's first fetches go to the new server.
     */
    private void serve(JSONObject seed) throws Exception {
        File file = File.createTempFile("seed", ".json");
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = new StubServer(file.toPath()).start(0);
        server.setSystemProperties();
    }

    @Test
    public void addonWithoutImagesIsListed() throws Exception {
        JSONObject seed = seed();
        // Only the first add-on loses its images; the rest of the seed stays as it was.
        seed.getJSONArray("addons").getJSONObject(0).put("images", new JSONArray());
        serve(seed);
        start();
        RecyclerView list = category.findViewById(R.id.gv_list);
        // Rows exist as children only once the list is laid out, so getChildAt(0) below needs this
        // wait.
        waitFor("the rows laid out", () -> list.getChildCount() > 0);
        assertEquals("Lucky Blocks", ((TextView) list.getChildAt(0).findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void emptyCatalogueShowsTheEmptyView() throws Exception {
        // JSONObject.put returns the same object, so the emptied seed is passed on as one chain.
        serve(seed().put("addons", new JSONArray()).put("reviews", new JSONArray()));

        startApp();
        View tab = openTab(0);
        waitFor("the empty view", () -> tab.findViewById(R.id.txt_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, adapter(tab).getItemCount());
    }

    @Test
    public void serverDownShowsTheErrorAndRefreshRetries() throws Exception {
        // The port is kept so the restarted server listens where the app already sends its
        // requests. No setSystemProperties call follows here.
        int port = server.port();
        server.stop();
        startApp();
        View tab = openTab(0);
        waitFor("the error toast", () -> "Internal server error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, adapter(tab).getItemCount());

        // A server built with no file serves the default seed again, so the refresh can load the
        // usual ten-row first page.
        server = new StubServer().start(port);
        pullToRefresh(tab);
        waitFor("the first page", () -> addonRows(tab) == 10);
    }
}
