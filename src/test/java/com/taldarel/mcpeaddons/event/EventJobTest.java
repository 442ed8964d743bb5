/*
 * Tests the invite event that remote config describes. eventConfig writes that config, the app is
 * started from its launcher, and the More tab's event row opens EventRankingActivity. The tests
 * join the event, read the final ranking once it has ended, refuse a join before it starts, check
 * the countdown and the rebinding of rows, and round-trip EventData through a Parcel. Sign-in goes
 * straight through AddonsApiClient, either by registering a new user or by setting a known user
 * id, before the app starts. rankingScreen keeps the controller so a test can end the screen's
 * lifecycle.
 */
package com.taldarel.mcpeaddons.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.AppTestCase;
import com.taldarel.mcpeaddons.MainActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.SplashActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The seed's invite event, named by remote config, as the More tab opens it. */
public class EventJobTest extends AppTestCase {
    /**
     * Seconds in a day (24 × 3600), matching the Unix-second `from` and `to` values.
     */
    private static final long DAY = 86400;
    /**
     * Kept from openRanking so a test can pause, stop and destroy the screen.
     */
    private ActivityController<EventRankingActivity> rankingScreen;

    /** Remote config holds the event, running from {@code from} to {@code to} (Unix seconds). */
    private static void eventConfig(long from, long to) throws Exception {
        // The end_ranked_on text holds [COUNT] and [PRIZE]; the ended-event test reads it back
        // with both filled in.
        JSONObject event = new JSONObject().put("enabled", true).put("event_code", "spring2024")
                .put("title", "Spring invite event").put("link", "Invite friends").put("from", from).put("to", to)
                .put("howto", new JSONArray().put("Share your link")).put("terms", new JSONArray().put("One per device"))
                .put("end_ranked_on", "You ranked [COUNT] and won [PRIZE]");
        File file = File.createTempFile("remote-config", ".json");
        file.deleteOnExit();
        // The event goes in as a JSON string under its key, not as a nested object.
        Files.write(file.toPath(), new JSONObject().put("event_infomation", event.toString()).toString().getBytes(StandardCharsets.UTF_8));
        // Must be set before openRanking starts the app, or the More tab has no event row.
        System.setProperty("remoteconfig.file", file.getPath());
    }

    /** A user new to the server (not in the event yet), signed in. */
    private static void signInNewUser() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("provider", "google");
        params.put("userid", "g-2002");
        Object[] reply = new Object[1];
        // The reply is read on the next line, so the callback must have run before registerUser
        // returns.
        AddonsApiClient.getInstance().registerUser(params, (success, cursor, data) -> reply[0] = data);
        AddonsApiClient.getInstance().setUserId(((JSONObject) reply[0]).getString("userid"));
    }

    /** The launcher, the More tab and its event row: the ranking screen the row opens. */
    private EventRankingActivity openRanking() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Spring invite event", ((TextView) main.findViewById(R.id.option_event_title)).getText().toString());
        main.findViewById(R.id.option_event).performClick();
        // started() drops every intent queued before the ranking screen's, including
        // MainActivity's own.
        rankingScreen = Robolectric.buildActivity(EventRankingActivity.class, started(EventRankingActivity.class)).setup();
        return rankingScreen.get();
    }

    /** Lets every ranking fetch the screen started finish and shows its result. */
    private static void fetchesDone() throws InterruptedException {
        for (Thread fetch : Thread.getAllStackTraces().keySet()) {
            if (fetch.getClass().getEnclosingClass() == EventRankingActivity.class) {
                fetch.join(15000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes intents from the app's started-activity queue until one names `screen`. Every intent
     * before it is consumed and lost, and the method throws if none matches.
     */
    private Intent started(Class<?> screen) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    private static void tapJoin(EventRankingActivity ranking) {
        RecyclerView list = ranking.findViewById(R.id.gv_list);
        // More than two items means at least one rank beyond the banner and header. The child
        // count check ensures getChildAt(0) exists.
        waitFor("the ranking", () -> list.getAdapter().getItemCount() > 2 && list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.btn_link).performClick();
    }

    @Test
    public void joinsWithAnInviteLinkFromTheRankingScreen() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The extra hour keeps the time left above 30 whole days while the test runs, so the label
        // reads "30 days left".
        eventConfig(now - DAY, now + 30 * DAY + 3600);
        signInNewUser();
        EventRankingActivity ranking = openRanking();
        RecyclerView list = ranking.findViewById(R.id.gv_list);
        waitFor("the ranking", () -> list.getAdapter().getItemCount() == 6); // banner, header, four ranks
        assertEquals("30 days left", ((TextView) ranking.findViewById(R.id.txt_duration)).getText().toString());
        View myRank = ranking.findViewById(R.id.my_rank);
        // A user who has not joined gets no row of their own.
        assertEquals(View.GONE, myRank.getVisibility());

        tapJoin(ranking);
        waitFor("joined", () -> myRank.getVisibility() == View.VISIBLE);
        // The new user joins after the four ranked users, so their grade reads 5.
        assertEquals("5", ((TextView) myRank.findViewById(R.id.txt_grade)).getText().toString());
        assertTrue(EventManager.getInstance().getSavedLink().startsWith("https://short-link.example/a"));
        // Joining also starts a share chooser whose inner intent carries the saved link as its
        // text.
        Intent chooser = shadowOf(app).getNextStartedActivity(); // the join shares the new link
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(EventManager.getInstance().getSavedLink(), shared.getStringExtra(Intent.EXTRA_TEXT));

        ranking.findViewById(R.id.btn_left).performClick();
        // btn_left starts EventActivity, and started() finds its intent behind the chooser.
        EventActivity info = Robolectric.buildActivity(EventActivity.class, started(EventActivity.class)).setup().get();
        RecyclerView rows = info.findViewById(R.id.gv_list);
        assertEquals(6, rows.getAdapter().getItemCount()); // image, description, how-to header and step, terms header and term
    }

    @Test
    public void endedEventShowsTheFinalRanking() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The event ended a day ago, and u2 is a user the server already knows, so the final
        // ranking has a place for them.
        eventConfig(now - 30 * DAY, now - DAY);
        AddonsApiClient.getInstance().setUserId("u2");
        EventRankingActivity ranking = openRanking();
        assertEquals("Event Ended", ((TextView) ranking.findViewById(R.id.txt_duration)).getText().toString());
        // The dialog appears only after the ranking fetch, so the wait checks both that a dialog
        // exists and that it holds txt_rank_on.
        waitFor("the final ranking", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_rank_on) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // [COUNT] became the user's rank and [PRIZE] the prize from the server's data.
        assertEquals("You ranked 1 and won $300", ((TextView) dialog.findViewById(R.id.txt_rank_on)).getText().toString());
        // The tag picks the text in user_1's row, and the name comes back masked.
        assertEquals("Alex *******", ((TextView) dialog.findViewById(R.id.user_1).findViewWithTag("2")).getText().toString());
    }

    @Test
    public void eventNotYetRunningTakesNoJoin() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The event starts a day from now, so it is not running yet.
        eventConfig(now + DAY, now + 10 * DAY);
        signInNewUser();
        EventRankingActivity ranking = openRanking();
        tapJoin(ranking);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not available", ShadowToast.getTextOfLatestToast());
        Object[] me = new Object[1];
        // The callback is read on the next line, so fetchRanking must finish before it returns. A
        // "me" without a link shows the tapped join never reached the server.
        EventManager.getInstance().fetchRanking(null, (success, cursor, data) -> me[0] = ((JSONObject) data).opt("me"));
        assertNull(((JSONObject) me[0]).opt("link"));
    }

    @Test
    public void rankingReloadsShowEachRowOnceAndTheTimerStopsWithTheScreen() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Ending 5400 seconds (one and a half hours) from now makes the countdown start with "1 :
        // ".
        eventConfig(now - DAY, now + 5400);
        EventRankingActivity ranking = openRanking();
        // Two results come in back to back, the second while the reload from the first may still
        // run; 999 is the request code this test uses.
        ranking.onActivityResult(999, Activity.RESULT_OK, null); // back from sign-in while a fetch runs
        ranking.onActivityResult(999, Activity.RESULT_OK, null);
        fetchesDone();
        RecyclerView list = ranking.findViewById(R.id.gv_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Six items after two overlapping reloads shows no rank was added twice.
        assertEquals(6, adapter.getItemCount()); // banner, header, four ranks

        // One holder is bound first to rank 4 and then to rank 1, as the list does when it reuses
        // a row.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(5));
        adapter.bindViewHolder(row, 5); // rank 4
        adapter.bindViewHolder(row, 2); // the row reused for rank 1, shown by its medal
        // Rank 4's bind set a grade text, so an empty text after the rank 1 bind shows the text
        // was cleared for the medal row.
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.txt_grade)).getText().toString());

        TextView duration = ranking.findViewById(R.id.txt_duration);
        String left = duration.getText().toString();
        assertTrue(left, left.startsWith("1 : ")); // the clock runs
        // The controller destroys the screen, then three seconds of main-looper time pass. An
        // unchanged label shows the timer stopped with the screen.
        rankingScreen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(left, duration.getText().toString());
    }

    @Test
    public void eventDataTakesLooseValuesAndSurvivesAParcel() {
        HashMap<String, Object> map = new HashMap<>();
        // Loose values: `enabled` as a string and `terms` as a single string instead of a list.
        // The constructor still accepts them, and the title is read.
        map.put("enabled", "true");
        map.put("terms", "One per device");
        map.put("title", "Spring invite event");
        assertEquals("Spring invite event", new EventData(map).title);

        map.put("enabled", true);
        map.put("event_code", "spring2024");
        map.put("link", "Invite friends");
        map.put("from", 1700000000);
        map.put("to", 1702592000);
        map.put("howto", Arrays.asList("Share your link"));
        map.put("terms", Arrays.asList("One per device"));
        map.put("end_not_joined", "Join the next event");
        Parcel parcel = Parcel.obtain();
        new EventData(map).writeToParcel(parcel, 0);
        // The read must start from the beginning of the parcel, where writeToParcel began.
        parcel.setDataPosition(0);
        EventData copy = EventData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.enabled);
        assertEquals("spring2024", copy.eventCode);
        assertEquals("Spring invite event", copy.title);
        assertEquals("Invite friends", copy.link);
        assertEquals(1700000000, copy.from);
        assertEquals(1702592000, copy.to);
        assertEquals(Arrays.asList("Share your link"), copy.howTo);
        assertEquals(Arrays.asList("One per device"), copy.terms);
        assertEquals("Join the next event", copy.endNotJoined);
    }
}
