/*
 * Robolectric tests of the More tab, the main screen's pager page at index 3. Each test can first
 * write a remote-config JSON to a temp file named by the remoteconfig.file system property. It
 * then runs SplashActivity, builds MainActivity from the intent the splash started and switches
 * the pager to page 3. Rows are clicked, and the next started intent is checked by class name and
 * extras. Signed-in state is prepared beforehand through AddonsApiClient and the PREF_MCPE_ADDONS
 * preferences. Message dialogs are read back from Robolectric's shown-dialog list, and the unread
 * count comes from the API client's message query.
 */
package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.taldarel.mcpeaddons.event.EventRankingActivity;
import com.taldarel.mcpeaddons.manage.ManageAddonsActivity;
import com.taldarel.mcpeaddons.request.RequestAddonsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The More tab: each row opens what it names, as the user taps it on the main screen. */
public class MoreTabTest extends AppTestCase {

    /**
     * Set by startOnMoreTab; every helper below reads the activity through this field.
     */
    private MainActivity main;
    /**
     * Kept so a test can drive MainActivity's lifecycle after setup, as the sign-out test does
     * down to destroy.
     */
    private ActivityController<MainActivity> controller;

    /**
     * With a null config no file is written and remoteconfig.file keeps whatever value it already
     * holds.
     */
    private void startOnMoreTab(String remoteConfig) throws Exception {
        if (remoteConfig != null) {
            File file = File.createTempFile("remoteconfig", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), remoteConfig.getBytes("UTF-8"));
            System.setProperty("remoteconfig.file", file.getPath());
        }
        // The splash must run first: MainActivity is built from the intent the splash started, and
        // getNextStartedActivity returns null if it started none.
        Robolectric.buildActivity(SplashActivity.class).setup();
        main = (controller = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity())).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Running the main looper's queued work lets the page switch settle before any row is
        // looked up or clicked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row and answers the screen it opened (null when none). */
    private Intent tap(int id) {
        // The looper is idled after the click so handlers the click posted run before the started
        // intent is read.
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pops the oldest unread started intent, so each tap answers only what was started since
        // the previous read.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        // Needs an explicit intent; a null intent, meaning no screen opened, throws here.
        return intent.getComponent().getClassName();
    }

    @Test
    public void eachRowOpensWhatItNames() throws Exception {
        // Epoch seconds; the event runs from an hour ago to a day ahead, e.g. now 1,000,000 gives
        // from 996,400 and to 1,086,400, so it is current when the tab loads.
        long now = System.currentTimeMillis() / 1000;
        JSONObject event = new JSONObject().put("enabled", true).put("event_code", "spring2024")
                .put("title", "Spring invite event").put("from", now - 3600).put("to", now + 86400);
        // The event object is stored as a JSON string under event_infomation, not as a nested
        // object.
        startOnMoreTab(new JSONObject().put("info_url", server.baseUrl() + "/pages/info/a101")
                .put("news_url", server.baseUrl() + "/pages/info/a102").put("event_infomation", event.toString()).toString());
        // Confirms that setCurrentItem(3) reached the activity's own tab index.
        assertEquals(3, main.getCurrentTabIndex());

        Intent help = tap(R.id.option_help);
        assertEquals(HelpActivity.class.getName(), screen(help));
        assertEquals(server.baseUrl() + "/pages/info/a101", help.getStringExtra("WEBVIEW_URL"));
        // Help and news take their URLs from the config, while privacy and tutorial are told apart
        // by their WEBVIEW_TITLE.
        assertEquals(server.baseUrl() + "/pages/info/a102", tap(R.id.option_news).getStringExtra("WEBVIEW_URL"));
        assertEquals("Privacy Policy", tap(R.id.option_privacy).getStringExtra("WEBVIEW_TITLE"));
        assertEquals("Tutorial", tap(R.id.option_tutorial).getStringExtra("WEBVIEW_TITLE"));
        assertEquals(NotificationsActivity.class.getName(), screen(tap(R.id.option_notifications)));
        assertEquals(ManageAddonsActivity.class.getName(), screen(tap(R.id.option_manage)));
        assertEquals(RequestAddonsActivity.class.getName(), screen(tap(R.id.option_request)));
        // The sign-in row starts its screen for a result, which lands in the for-result queue that
        // tap does not read.
        assertEquals(LoginActivity.class.getName(), screen(tapForResult(R.id.option_sign_in_or_out)));

        assertEquals("Spring invite event", ((TextView) main.findViewById(R.id.option_event_title)).getText().toString());
        assertEquals(EventRankingActivity.class.getName(), screen(tap(R.id.option_event)));

        // Under this config and with no consent or re-auth preferences set, these two rows stay
        // hidden.
        assertEquals(View.GONE, main.findViewById(R.id.option_update_consent).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.option_re_auth_facebook).getVisibility());
        assertEquals("1.12.6", ((TextView) main.findViewById(R.id.version_string)).getText().toString());
    }

    /**
     * Unlike tap, it does not idle the looper. A click that starts nothing gives a null entry, and
     * reading .intent from it throws.
     */
    private Intent tapForResult(int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test
    public void signedInUserSeesEachMessageOnce() throws Exception {
        // A user id plus a stored login provider is what makes the row read Sign out below.
        AddonsApiClient.getInstance().setUserId("u1");
        app.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putString("LOGIN_PROVIDER", "google").commit();
        startOnMoreTab(null);
        assertEquals("Sign out", ((TextView) main.findViewById(R.id.txt_login)).getText().toString());
        waitFor("the message", () -> shownMessages().contains("New add-ons arrive every week."));
        // Waiting for the server's unread count to reach zero shows the message was marked read,
        // so it should not be offered again.
        waitFor("the message marked read", () -> messagesLeft() == 0);
        // One more idle gives any repeated showing its chance to run before the exact count of one
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(shownMessages(), "New add-ons arrive every week."));
    }

    @Test
    public void signOutAnsweredAfterTheScreenIsGoneStillSignsOut() throws Exception {
        AddonsApiClient.getInstance().setUserId("u1");
        app.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putString("LOGIN_PROVIDER", "google").commit();
        startOnMoreTab(null);
        main.findViewById(R.id.option_sign_in_or_out).performClick();
        // The activity is paused, stopped and destroyed right after the click, so the sign-out
        // must finish with no live screen.
        controller.pause().stop().destroy();
        waitFor("the sign-out", () -> !AddonsApiClient.getInstance().hasValidSession());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs carry a message here; any other shown dialog is skipped.
            if (dialog instanceof AlertDialog) {
                // String.valueOf turns a dialog without a message into the text "null" instead of
                // throwing.
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }

    private static int messagesLeft() {
        // A one-element array lets the callback write the count; -1 stays if the callback has not
        // run when the method returns, which keeps the == 0 wait false.
        final int[] left = {-1};
        AddonsApiClient.getInstance().getMessages((success, cursor, result) -> left[0] = ((JSONArray) result).length());
        return left[0];
    }

    @Test
    public void inTheEeaConsentRowWithoutEventOrRequestRows() throws Exception {
        // The consent preference holds a JSON blob that flags the request as in the EEA or of
        // unknown region.
        app.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE).edit()
                .putString("consent_string", "{\"is_request_in_eea_or_unknown\": true}").commit();
        // The config hides the request row and has no event entry, so both rows are expected gone.
        startOnMoreTab("{\"addon_request_hidden\": true}");
        assertEquals(View.GONE, main.findViewById(R.id.option_event).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.option_request).getVisibility());
        View consent = main.findViewById(R.id.option_update_consent);
        assertEquals(View.VISIBLE, consent.getVisibility());
        consent.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The consent dialog's content view holds the WebView as its first child, and the URL it
        // last loaded is compared.
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(AddonsApiClient.getInstance().getConsentUrl(), shadowOf(page).getLastLoadedUrl());
    }
}
