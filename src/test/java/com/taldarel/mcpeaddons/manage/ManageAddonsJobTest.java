/*
 * Drives the downloaded add-ons screen end to end against the API client and DownloadManager. Each
 * test first downloads add-ons file by file and stores their records. It then opens
 * ManageAddonsActivity, either through the splash screen, the main screen's More tab and its
 * manage option, or directly. It reads the rows back through the list adapter. The row helpers all
 * read the shared list and screen fields, so one of the two opening paths must set them before
 * row, text, rowOf or search is called.
 */
package com.taldarel.mcpeaddons.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.taldarel.mcpeaddons.Addon;
import com.taldarel.mcpeaddons.AddonDetailActivity;
import com.taldarel.mcpeaddons.AddonUtils;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.AppTestCase;
import com.taldarel.mcpeaddons.DownloadManager;
import com.taldarel.mcpeaddons.MainActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.SplashActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The downloaded add-ons, managed from the More tab. */
public class ManageAddonsJobTest extends AppTestCase {

    /**
     * Assigned by openFromMoreTab or directly in a test; every row helper reads it and fails if it
     * is still null.
     */
    private ListView list;
    private ManageAddonsActivity screen;

    /** Downloads every file of the add-on as the detail screen does: the file, then its record. */
    private List<File> download(String id) throws Exception {
        // Pages through the add-on list ten at a time with the start offset until a row with this
        // id turns up; for example an add-on at index 13 of the full list is found on the second
        // request, start 10.
        JSONObject info = null;
        for (int start = 0; info == null; start += 10) {
            HashMap<String, Object> query = new HashMap<>();
            query.put("start", start);
            // A one-slot array lets the lambda hand back the page; it is read straight after
            // getAddons, so the callback must already have run by the time getAddons returns.
            JSONArray[] page = new JSONArray[1];
            AddonsApiClient.getInstance().getAddons(query, (ok, cursor, data) -> page[0] = (JSONArray) data);
            for (int i = 0; i < page[0].length(); i++) {
                if (page[0].getJSONObject(i).getString("id").equals(id)) {
                    info = page[0].getJSONObject(i);
                }
            }
        }
        List<File> files = new ArrayList<>();
        JSONArray downloads = info.getJSONArray("downloads");
        for (int i = 0; i < downloads.length(); i++) {
            String url = downloads.getJSONObject(i).getString("url");
            // Each download URL gets its own path under the add-on id; the file counts only once
            // isDownloaded confirms it, so the returned list follows the order of the downloads
            // array.
            String path = DownloadManager.getInstance().buildDownloadPath(app, id, url);
            assertTrue(DownloadManager.getInstance().startDownload(url, path,
                    downloads.getJSONObject(i).getString("md5"), id, null));
            waitFor("download of " + url, () -> DownloadManager.getInstance().isDownloaded(app, id, url));
            files.add(new File(path));
        }
        // Gson turns the same JSON row into an Addon, and its download call leaves the record that
        // loadStoredAddons returns later in the tests.
        new Gson().fromJson(info.toString(), Addon.class).download(app);
        return files;
    }

    /** Opens the screen from the More tab and waits for its list. */
    private void openFromMoreTab(int rows) {
        // The main screen is built from the intent the splash screen starts, so it opens with the
        // same extras as a real launch.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent start = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Idling runs the work posted by the page switch, so option_manage can be found before it
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.option_manage).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageAddonsActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(ManageAddonsActivity.class, intent).setup().get();
        list = screen.findViewById(R.id.list_addons);
        waitFor(rows + " rows", () -> list.getAdapter().getCount() == rows);
    }

    /**
     * A null convertView makes the adapter build a fresh row from its current data, and clicks on
     * that row's buttons reach the adapter's listeners as on screen.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * A hidden text view reads as the empty string, so a row without that field never matches a
     * name.
     */
    private String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Returns the first row whose name matches, and throws AssertionError so that a missing row
     * fails the test.
     */
    private int rowOf(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(row(i), R.id.txt_addon_name).equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private void search(String text) {
        ((EditText) screen.findViewById(R.id.etxt_search)).setText(text);
        screen.findViewById(R.id.btn_search).performClick();
    }

    @Test
    public void twoDownloadsListedSearchedFilteredRemovedAndOpened() throws Exception {
        File pack = download("a101").get(0);
        File world = download("a102").get(0);
        // A folder with no dot in its name among the add-on's files is not listed.
        assertTrue(new File(pack.getParentFile(), "notes").mkdir());
        // Two rows, one file each for a101 and a102, shows that the extra "notes" folder adds no
        // row.
        openFromMoreTab(2);
        assertEquals("Lucky Blocks", text(row(rowOf("lucky-blocks")), R.id.txt_addon_title));
        assertEquals("Sky Castle", text(row(rowOf("sky-castle")), R.id.txt_addon_title));

        search("sky");
        // Hiding the keyboard lays the list out again before the reload fills it.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 100);
        waitFor("the search", () -> list.getAdapter().getCount() == 1);
        assertEquals("sky-castle", text(row(0), R.id.txt_addon_name));
        search("");
        waitFor("all again", () -> list.getAdapter().getCount() == 2);

        Spinner filter = screen.findViewById(R.id.dd_filter);
        // Stays -1 if the spinner offers no "mcworld" entry; otherwise it holds that entry's
        // position.
        int worlds = -1;
        for (int i = 0; i < filter.getCount(); i++) {
            if (filter.getItemAtPosition(i).equals("mcworld")) {
                worlds = i;
            }
        }
        filter.setSelection(worlds);
        waitFor("the type filter", () -> list.getAdapter().getCount() == 1);
        assertEquals("sky-castle", text(row(0), R.id.txt_addon_name));
        // Position 0 shows every file again, as the count of 2 confirms.
        filter.setSelection(0);
        waitFor("no filter", () -> list.getAdapter().getCount() == 2);

        // The uninstall tap deletes just that file and shrinks the list at once, with no wait.
        // Because a102 has no file left, its record goes too, and only a101 is still stored.
        row(rowOf("sky-castle")).findViewById(R.id.btn_uninstall).performClick();
        assertFalse(world.exists());
        assertTrue(pack.exists());
        assertEquals(1, list.getAdapter().getCount());
        List<Addon> stored = AddonUtils.loadStoredAddons(app);
        assertEquals(1, stored.size());
        assertEquals("a101", stored.get(0).getId());

        // The detail screen receives the tapped add-on's id in the ADDONID extra.
        list.performItemClick(row(0), 0, 0);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddonDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("a101", detail.getStringExtra("ADDONID"));
    }

    @Test
    public void recordStaysUntilItsLastFileGoesAndAnEmptySearchLosesNothing() throws Exception {
        download("a106");
        // Opening the screen directly, without the main screen, still lists the stored downloads.
        screen = Robolectric.buildActivity(ManageAddonsActivity.class).setup().get();
        list = screen.findViewById(R.id.list_addons);
        // a106 has two files, so it shows two rows under one record.
        waitFor("two files", () -> list.getAdapter().getCount() == 2);
        View empty = screen.findViewById(R.id.txt_empty);

        // "zzz" matches neither file, so the list empties and the empty view appears. Clearing the
        // search brings both files back.
        search("zzz");
        waitFor("the empty view", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        search("");
        waitFor("both files again", () -> list.getAdapter().getCount() == 2);
        assertEquals("More Furniture", text(row(0), R.id.txt_addon_title));

        // The first uninstall leaves one of a106's files, so the record stays. The second removes
        // the last file, and the record is gone with it.
        row(0).findViewById(R.id.btn_uninstall).performClick();
        assertEquals("a106", AddonUtils.loadStoredAddons(app).get(0).getId());
        row(0).findViewById(R.id.btn_uninstall).performClick();
        assertTrue(AddonUtils.loadStoredAddons(app).isEmpty());
        screen.findViewById(R.id.btn_right).performClick();
        waitFor("the empty view", () -> empty.getVisibility() == View.VISIBLE);
        // The empty view holds the addons_empty string once nothing is stored.
        assertEquals(screen.getString(R.string.addons_empty), ((TextView) empty).getText().toString());
    }
}
