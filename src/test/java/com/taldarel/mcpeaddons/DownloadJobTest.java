/*
 * Drives the detail screen through the download of an add-on's first file and checks the file on
 * disk, the row's label and progress, and what the server records. openDetail, rows, tapRow, label
 * and download are static so that InstallJobTest can reuse them. Each test reaches the detail
 * screen through an ADDONID intent, taps the first download row, then polls with waitFor while the
 * app's threads talk to the server. Most checks read state the app leaves behind: files under
 * filesDir, the DOWNLOADED and EVENT_PREF preferences, DownloadManager's fields and the counts the
 * server returns.
 */
package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.mcpeaddons.event.EventManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** An add-on's file downloaded from its detail screen. */
public class DownloadJobTest extends AppTestCase {

    /**
     * Opens the detail screen the way an ADDONID intent does, then waits until at least one
     * download row exists, because the rows only appear once the add-on has been fetched from the
     * server.
     */
    static AddonDetailActivity openDetail(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddonDetailActivity.class).putExtra("ADDONID", id);
        AddonDetailActivity detail = Robolectric.buildActivity(AddonDetailActivity.class, intent).setup().get();
        waitFor("download rows", () -> rows(detail).getChildCount() > 0);
        return detail;
    }

    static LinearLayout rows(AddonDetailActivity detail) {
        return detail.findViewById(R.id.layout_content_download);
    }

    static void tapRow(AddonDetailActivity detail) {
        rows(detail).getChildAt(0).findViewById(R.id.btn_content).performClick();
    }

    /**
     * The first row's type label is how these tests read its state: it shows the download string
     * before a download and the install string once the file is in place.
     */
    static String label(AddonDetailActivity detail) {
        return ((TextView) rows(detail).getChildAt(0).findViewById(R.id.txt_ref_type)).getText().toString();
    }

    /**
     * Completes only when the label turns to install, so callers can check the file straight away.
     * A download that fails never changes the label, and waitFor then fails the test after 15
     * seconds.
     */
    static void download(AddonDetailActivity detail) {
        tapRow(detail);
        waitFor("install button", () -> label(detail).equals(detail.getString(R.string.install)));
    }

    private File file(String id, String name) {
        return new File(app.getFilesDir(), "Download/" + id + "/" + name);
    }

    /**
     * Asks the server for the add-on's stat.download.count through the app's own client. data[0]
     * is read straight after the call, so this relies on the callback having run by then; if it
     * has not, the cast yields null and the getJSONObject call on it throws.
     */
    private long downloadCount(String id) throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("addonid", id);
        Object[] data = new Object[1];
        AddonsApiClient.getInstance().getAddons(params, (success, cursor, response) -> data[0] = response);
        return ((JSONArray) data[0]).getJSONObject(0).getJSONObject("stat").getJSONObject("download").getLong("count");
    }

    @Test
    public void downloadsIntoTheAddonsFolderAndReportsItOnce() throws Exception {
        // The count is read first, so the later check depends only on the difference, for example
        // 7 before and 8 after, and not on the server's starting number.
        long before = downloadCount("a101");
        AddonDetailActivity detail = openDetail("a101");
        assertEquals(detail.getString(R.string.download), label(detail));

        download(detail);
        File file = file("a101", "lucky-blocks.mcpack");
        assertTrue(file.exists());
        assertEquals("a101", AddonUtils.loadStoredAddons(app).get(0).getId());
        waitFor("downloaded report", () -> app.getSharedPreferences("DOWNLOADED", 0).getBoolean("a101", false));
        assertEquals(before + 1, downloadCount("a101"));

        // Removed and downloaded again: the add-on is not counted twice.
        assertTrue(file.delete());
        // The DOWNLOADED flag from the first run is still set, and after the second download the
        // server's count stays at before + 1.
        AddonDetailActivity again = openDetail("a101");
        download(again);
        assertTrue(file.exists());
        assertEquals(before + 1, downloadCount("a101"));
    }

    @Test
    public void wrongMd5DeletesTheFileAndSaysSo() {
        // Makes the server advertise, for a101's first file, an md5 that the served bytes do not
        // match, so the app's hash check has to fail.
        server.setDownloadMd5("a101", 0, "0123456789abcdef0123456789abcdef");
        AddonDetailActivity detail = openDetail("a101");
        tapRow(detail);
        waitFor("hash toast", () -> detail.getString(R.string.error_invalid_hash).equals(ShadowToast.getTextOfLatestToast()));
        // Runs the main-thread work left after the toast, so that the deleted file, the restored
        // label and the hidden progress bar are all settled before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file("a101", "lucky-blocks.mcpack").exists());
        assertEquals(detail.getString(R.string.download), label(detail));
        assertEquals(View.INVISIBLE, rows(detail).getChildAt(0).findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void cancelStopsARunningDownload() {
        // A latch with count 1 that the test releases only after the cancel has been confirmed, so
        // the download is still running when the second tap on the row asks to stop it.
        server.filesGate = new CountDownLatch(1);
        AddonDetailActivity detail = openDetail("a101");
        tapRow(detail);
        View progress = rows(detail).getChildAt(0).findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());

        // A second tap on a row that is downloading asks whether to stop; its positive button
        // confirms the stop.
        tapRow(detail);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        server.filesGate.countDown();
        waitFor("download stopped", () -> progress.getVisibility() == View.INVISIBLE);
        // The manager tracks downloads by the file's URL on the server, so the file's full URL is
        // what is checked here.
        assertFalse(DownloadManager.getInstance().isDownloading(server.baseUrl() + "/files/lucky-blocks.mcpack"));
        assertFalse(file("a101", "lucky-blocks.mcpack").exists());
        assertEquals(detail.getString(R.string.download), label(detail));
    }

    @Test
    public void itemWithAnAdOpensTheAdPageFirst() {
        AddonDetailActivity detail = openDetail("a102");
        tapRow(detail);
        Intent adPage = shadowOf(app).getNextStartedActivity();
        assertEquals(AdflyActivity.class.getName(), adPage.getComponent().getClassName());
        // The ad page gets a URL on the server's /pages/go/ path followed by the file name. The
        // download still completes afterwards, because the test then waits for the install label
        // and the file.
        assertEquals(server.baseUrl() + "/pages/go/sky-castle.mcworld", adPage.getStringExtra("WEBVIEW_URL"));
        waitFor("install button", () -> label(detail).equals(detail.getString(R.string.install)));
        assertTrue(file("a102", "sky-castle.mcworld").exists());
    }

    /** With downloads from the lists on, the lists of a destroyed main screen hear of none. */
    @Test
    public void destroyedListsStopListeningForDownloads() throws Exception {
        // Remote config is read from the file named by the remoteconfig.file property;
        // AppTestCase's @After clears that property again. The flag turns on the download button
        // in the lists, which is what makes the lists register listeners.
        File config = File.createTempFile("remoteconfig", ".json");
        Files.write(config.toPath(), "{\"enable_direct_download_button_in_list\": true}".getBytes());
        System.setProperty("remoteconfig.file", config.getPath());
        Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // adapterListeners is a private map in DownloadManager; it is read by reflection because
        // the test needs to see registrations that have no public accessor.
        assertFalse(((Map) ReflectionHelpers.getField(DownloadManager.getInstance(), "adapterListeners")).isEmpty());
        main.destroy();
        assertTrue(((Map) ReflectionHelpers.getField(DownloadManager.getInstance(), "adapterListeners")).isEmpty());
    }

    @Test
    public void downloadCountsForTheEventTheUserWasInvitedTo() throws Exception {
        AddonsApiClient.getInstance().setUserId("u3");
        EventManager.getInstance().saveHostUserId("u1");
        // The event's window runs from an hour before now to an hour after, in seconds: with now =
        // 1000000 that gives from = 996400 and to = 1003600, so the download falls inside it. User
        // u3 downloads after u1 has been saved as the host who invited them.
        long now = System.currentTimeMillis() / 1000;
        HashMap<String, Object> event = new HashMap<>();
        event.put("enabled", true);
        event.put("event_code", "spring2024");
        event.put("from", (int) now - 3600);
        event.put("to", (int) now + 3600);
        EventManager.getInstance().setEventData(event);

        download(openDetail("a104"));
        // A key of the form EVENT_<event code>_download in EVENT_PREF shows that the download was
        // recorded as an action for the event.
        waitFor("event action", () -> app.getSharedPreferences("EVENT_PREF", 0).contains("EVENT_spring2024_download"));
    }
}
