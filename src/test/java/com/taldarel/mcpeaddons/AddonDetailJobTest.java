/*
 * Exercises the add-on detail screen end to end against the test server: content, version checks
 * against an installed game, gallery entries, links inside the description, the overflow menu, the
 * native ad and the bookmark toggle. Base-class helpers open a detail from a card or by id,
 * install a game version, pick a menu entry and sign in. next pops intents started through the
 * application, while intents started for a result are read from the activity's shadow. Closing the
 * detail hands back a result whose UPDATE_INFO map tells the caller what changed, and the bookmark
 * tests read it through updateInfo.
 */
package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import utils.ActionLinkSpan;

/** The add-on's detail screen and its bookmark button. */
public class AddonDetailJobTest extends DetailJobCase {

    /**
     * Reads from the application shadow, so it sees intents started by any activity. Each call
     * consumes one intent.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void cardOpensTheDetailWithWhatTheAddonCarries() {
        // 1.20.0 falls inside the add-on's tested range, which gives the "Works with" line checked
        // below.
        installGame("1.20.0");
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType throws a checked exception. It is rethrown unchecked because this test
        // declares no throws.
        try {
            send.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        // The chat target lets an ACTION_SEND text/plain intent resolve when the Share entry is
        // chosen.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, send);

        AddonDetailActivity detail = openCard("Lucky Blocks");
        assertEquals("Lucky Blocks", text(detail, R.id.txt_title));
        assertEquals("Steve Crafter", text(detail, R.id.txt_ref));
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.layout_types)).getChildCount());
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.layout_thumbnails)).getChildCount());
        // Six ActionLinkSpans are expected within the first 200 characters of the description.
        assertEquals(6, ((Spanned) ((TextView) detail.findViewById(R.id.txt_desc)).getText())
                .getSpans(0, 200, ActionLinkSpan.class).length);
        assertEquals(4, selectedStars(detail)); // reviews of 5, 4 and 3
        assertEquals(AddonUtils.formatCount(2, true), text(detail, R.id.txt_review_count));
        assertEquals(AddonUtils.formatCount(1520, true), text(detail, R.id.txt_download_count));
        assertEquals("Works with game version 1.19.0 - 1.20.0", versionLines(detail));

        ViewGroup history = detail.findViewById(R.id.layout_history);
        assertEquals(1, history.getChildCount());
        // The detail lists one changelog row, while the history screen opened from that row lists
        // two entries.
        assertEquals("1.1", text(history.getChildAt(0), R.id.tv_version_string));
        assertEquals("(" + DateFormat.getDateFormat(app).format(new Date(1717200000000L)) + ")",
                text(history.getChildAt(0), R.id.tv_version_date)); // a 2024 changelog shows its date
        history.getChildAt(0).findViewById(R.id.tv_version_history).performClick();
        // The intent started by the row's tap is used to build HistoryActivity directly.
        HistoryActivity versions = Robolectric.buildActivity(HistoryActivity.class, next()).setup().get();
        assertEquals(2, ((ListView) versions.findViewById(R.id.list_review)).getAdapter().getCount());

        // Each btn_right tap opens a menu in which entry 0 is Report and entry 1 is Share.
        detail.findViewById(R.id.btn_right).performClick();
        choose(1); // Share
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual share intent sits inside the chooser as EXTRA_INTENT. Its text is the
        // add-on's info page on the test server.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.baseUrl() + "/pages/info/a101", shared.getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.btn_right).performClick();
        choose(0); // Report
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, next()).setup().get();
        ((EditText) report.findViewById(R.id.edit_reason)).setText("Copied from another site");
        report.findViewById(R.id.btn_send).performClick();
        // The report screen finishes after sending, so the test waits for isFinishing before
        // checking the toast.
        waitFor("the report", report::isFinishing);
        assertEquals("Reported. Thank you.", ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.btn_close).performClick();
        assertTrue(detail.isFinishing());
        // Closing through btn_close finishes the detail with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    /**
     * Counts only selected ImageView children and skips any other child type in the row. Three
     * reviews of 5, 4 and 3 average (5 + 4 + 3) / 3 = 4, so four stars are expected to be
     * selected.
     */
    private static int selectedStars(Activity detail) {
        ViewGroup stars = detail.findViewById(R.id.review_images);
        int selected = 0;
        for (int i = 0; i < stars.getChildCount(); i++) {
            if (stars.getChildAt(i) instanceof ImageView && stars.getChildAt(i).isSelected()) {
                selected++;
            }
        }
        return selected;
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String versionLines(Activity detail) {
        ViewGroup lines = detail.findViewById(R.id.layout_checked_versions);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < lines.getChildCount(); i++) {
            // A newline goes before every line except the first, so a single line comes back with
            // no separator and the result never ends in one.
            all.append(i == 0 ? "" : "\n").append(((TextView) lines.getChildAt(i)).getText());
        }
        return all.toString();
    }

    @Test
    public void addonIdIntentWarnsWhenTheGameIsTooOld() {
        // 1.14.0 is older than the 1.16.0 this add-on requires, so a warning replaces the "Works
        // with" line.
        installGame("1.14.0");
        AddonDetailActivity detail = openById("a107");
        assertEquals("Parkour Island", text(detail, R.id.txt_title));
        assertEquals("Requires game version 1.16.0 or later. Please update the game.", versionLines(detail));
        ((ViewGroup) detail.findViewById(R.id.layout_checked_versions)).getChildAt(0).performClick();
        assertEquals("This add-on requires game version 1.16.0 and was tested with version 1.20.0.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void galleryShowsTheVideoAndCuesTheYouTubeItem() throws Exception {
        AddonDetailActivity detail = openById("a105");
        ViewGroup gallery = detail.findViewById(R.id.layout_thumbnails);
        assertEquals(2, gallery.getChildCount());
        // Gallery entry 0 is the YouTube item and entry 1 is the plain video.
        View youtube = gallery.getChildAt(0).findViewById(R.id.item_youtube);
        // getDeclaredField searches only the view's exact runtime class, so the private field must
        // be declared there and not in a superclass. Its value is the id that was cued.
        java.lang.reflect.Field cued = youtube.getClass().getDeclaredField("cuedVideoId");
        cued.setAccessible(true);
        assertEquals("uwcTour001", cued.get(youtube));
        View video = gallery.getChildAt(1);
        assertEquals("Tour", text(video, R.id.tv_title));
        video.findViewById(R.id.item_btn_play).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.item_video).getVisibility());
    }

    /** A gallery entry marked as a video without its url shows its image with nothing to play. */
    @Test
    public void galleryVideoWithoutItsUrlShowsNothingToPlay() {
        HashMap header = new HashMap();
        header.put("url", server.baseUrl() + "/images/a101-1.png");
        HashMap video = new HashMap();
        video.put("url", server.baseUrl() + "/images/a101-2.png");
        // An empty video map marks the entry as a video but carries no url.
        video.put("video", new HashMap());
        // The card's EXTRA_INFO is copied into a new HashMap, so replacing images does not alter
        // the map just read from the intent.
        HashMap info = new HashMap((Map) openCard("Lucky Blocks").getIntent().getSerializableExtra("EXTRA_INFO"));
        info.put("images", new ArrayList(Arrays.asList(header, video)));
        AddonDetailActivity detail = Robolectric.buildActivity(AddonDetailActivity.class,
                new Intent(app, AddonDetailActivity.class).putExtra("EXTRA_INFO", info)).setup().get();
        // The detail accepts the edited info instead of finishing.
        assertFalse(detail.isFinishing());
        ViewGroup gallery = detail.findViewById(R.id.layout_thumbnails);
        // The two image entries produce one gallery child, and that child's play button is gone.
        assertEquals(1, gallery.getChildCount());
        assertEquals(View.GONE, gallery.getChildAt(0).findViewById(R.id.item_btn_play).getVisibility());
    }

    /** The interstitials a detail sets up for itself are let go when it is destroyed. */
    @Test
    public void destroyedDetailIsNotKeptForInterstitials() {
        Intent intent = openCard("Lucky Blocks").getIntent();
        ActivityController<AddonDetailActivity> detail = Robolectric.buildActivity(AddonDetailActivity.class, intent).setup();
        // ReflectionHelpers reads AdsManager's private mInterstitialAds by name. The map is keyed
        // by the activity, so the same map instance shows the entry before destroy and its removal
        // after.
        Map registered = ReflectionHelpers.getField(AdsManager.getInstance(), "mInterstitialAds");
        assertTrue(registered.containsKey(detail.get()));
        detail.destroy();
        assertFalse(registered.containsKey(detail.get()));
    }

    @Test
    public void descriptionLinksRunTheirActions() {
        AddonDetailActivity detail = openById("a101");
        TextView desc = detail.findViewById(R.id.txt_desc);
        String base = server.baseUrl();

        tapLink(desc, "Open");
        // Each link's result is checked before the next tap, because next consumes one intent per
        // call. "Open" starts a view intent on the info page url, and "guide" passes the same url
        // as WEBVIEW_URL.
        assertEquals(base + "/pages/info/a101", next().getDataString());
        tapLink(desc, "guide");
        assertEquals(base + "/pages/info/a101", next().getStringExtra("WEBVIEW_URL"));
        tapLink(desc, "screenshot");
        Intent photo = next();
        // The screenshot link opens a viewer carrying the image url and a title.
        assertEquals(base + "/images/a101-2.png", photo.getStringExtra("URL"));
        assertEquals("What comes out", photo.getStringExtra("TITLE"));
        tapLink(desc, "what you get");
        // "what you get" copies text to the clipboard instead of starting anything.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("lucky-blocks", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tapLink(desc, "lucky block");
        // "lucky block" shows its explanation in a dialog.
        assertEquals("A lucky block drops a random surprise when it breaks.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString());
        tapLink(desc, "Sky Castle");
        // The linked add-on is started for a result, and the test waits until it appears. peek
        // leaves the intent in place so that get can consume it next.
        waitFor("the linked add-on", () -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult linked = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(AddonDetailActivity.class.getName(), linked.intent.getComponent().getClassName());
        // The linked detail carries Sky Castle's info, which has id a102.
        assertEquals("a102", ((Map) linked.intent.getSerializableExtra("EXTRA_INFO")).get("id"));
    }

    private static void tapLink(TextView desc, String target) {
        Spanned text = (Spanned) desc.getText();
        // Uses the first occurrence of the target, which must lie under an ActionLinkSpan or the
        // [0] index throws. The span is clicked directly, with no touch event.
        int at = text.toString().indexOf(target);
        text.getSpans(at, at + target.length(), ActionLinkSpan.class)[0].onClick(desc);
    }

    @Test
    public void detailNativeAdShowsWhenEnabled() throws Exception {
        File config = File.createTempFile("remoteconfig", ".json");
        // Both native ad ratios are set to 1, and the property is set before the detail opens.
        Files.write(config.toPath(), "{\"ad_native_ratio_addon_page\": 1, \"ad_native_ratio_addon_page_applovin\": 1}".getBytes());
        System.setProperty("remoteconfig.file", config.getAbsolutePath());
        AddonDetailActivity detail = openCard("Lucky Blocks");
        // With those ratios, the ad container holds one child view.
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.detail_native_ad)).getChildCount());
    }

    /** Signed out, the button asks for a sign-in; signed in, it toggles on the server. */
    @Test
    public void bookmarkAsksForSignInThenTogglesOnTheServer() throws Exception {
        AddonDetailActivity detail = openCard("Lucky Blocks");
        LinearLayout button = detail.findViewById(R.id.btn_bookmark);
        // Signed out, the tap starts LoginActivity with a toast and leaves the button unselected.
        button.performClick();
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        assertFalse(button.isSelected());

        // After signIn with that login intent as g-77, the next tap sets the bookmark on the
        // server.
        signIn(login, "g-77");
        button.performClick();
        // The selection is awaited rather than checked at once.
        waitFor("the bookmark", button::isSelected);
        // Child 1 of the button is its label.
        assertEquals("Bookmarked", ((TextView) button.getChildAt(1)).getText().toString());
        assertEquals("a101", bookmarks().getJSONObject(0).getString("id"));

        detail.findViewById(R.id.btn_close).performClick();
        // The close result reports bookmarked as TRUE because the state changed during this visit.
        assertEquals(Boolean.TRUE, updateInfo(detail).get("bookmarked"));
    }

    private static Map updateInfo(Activity detail) {
        Intent result = shadowOf(detail).getResultIntent();
        // Returns null when the detail set no result intent, which these tests read as no change
        // reported.
        return result == null ? null : (Map) result.getSerializableExtra("UPDATE_INFO");
    }

    private JSONArray bookmarks() {
        final Object[] data = new Object[1];
        // getBookmarks calls back before returning, so data[0] is filled by the time it is cast.
        // The one-slot array lets the lambda assign a value even though it may capture only
        // effectively final locals.
        AddonsApiClient.getInstance().getBookmarks(new HashMap(), (success, cursor, response) -> data[0] = response);
        return (JSONArray) data[0];
    }

    /** Showing the stored state is no change, nor is bookmarking and unbookmarking again. */
    @Test
    public void callerHearsOfABookmarkOnlyWhenItChanged() throws Exception {
        signIn("g-77");
        // The bookmark is stored before the detail opens, so the button starts selected and the
        // first close reports nothing.
        AddonsApiClient.getInstance().setBookmark("a101", true, (success, cursor, response) -> { });
        AddonDetailActivity detail = openCard("Lucky Blocks");
        View button = detail.findViewById(R.id.btn_bookmark);
        assertTrue(button.isSelected());
        detail.findViewById(R.id.btn_close).performClick();
        assertNull(updateInfo(detail));

        // A fresh detail toggles the bookmark off and back on. The net state matches the start, so
        // again no UPDATE_INFO comes back.
        detail = openCard("Lucky Blocks");
        View again = detail.findViewById(R.id.btn_bookmark);
        again.performClick();
        waitFor("the removal", () -> !again.isSelected());
        // Between the two taps, the server's bookmark list is empty.
        assertEquals(0, bookmarks().length());
        again.performClick();
        waitFor("the bookmark", again::isSelected);
        detail.findViewById(R.id.btn_close).performClick();
        assertNull(updateInfo(detail));
    }
}
