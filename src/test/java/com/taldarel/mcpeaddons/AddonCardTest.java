/*
 * Drives the Category tab's add-on cards through Robolectric. startApp writes a remote config that
 * turns on the in-list download button, runs the splash screen, builds MainActivity from the
 * intent the splash started, and waits for the first page. card lays the list out to find a row by
 * its title, button reaches that row's action button, and tapAndGetScreen clicks a view and pops
 * the next started activity. One test follows a fresh add-on from Get through download to Open in
 * a registered game. The other starts with the file already on disk and no game installed.
 */
package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The actions on an add-on card in the Category tab, with direct download switched on. */
public class AddonCardTest extends AppTestCase {

    private MainActivity main;

    private void startApp() throws Exception {
        File file = File.createTempFile("remoteconfig", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), "{\"enable_direct_download_button_in_list\": true}".getBytes("UTF-8"));
        // The config path is passed through a system property, which is set before any activity is
        // built.
        System.setProperty("remoteconfig.file", file.getPath());
        // With activity checking on, starting an activity that nothing resolves fails instead of
        // being recorded silently.
        shadowOf(app).checkActivities(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen must have started MainActivity. getNextStartedActivity consumes that
        // intent, so later reads see only what the tests themselves trigger.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor("the first page", () -> card("Lucky Blocks") != null);
    }

    /** The card showing the title (after laying the list out), or null while none does. */
    private View card(String title) {
        RecyclerView list = main.findViewById(R.id.gv_list);
        // RecyclerView creates child views only after measure and layout. The 20000-pixel height
        // makes it bind many rows at once, so cards low on the first page are found too.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txt_title);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private Button button(String title) {
        // Throws NullPointerException if no card shows the title, because card returns null in
        // that case.
        return card(title).findViewById(R.id.btn_more);
    }

    private String tapAndGetScreen(View view) {
        view.performClick();
        // Consumes the started intent. A click that starts nothing makes this throw on the null
        // result.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void thumbnailStarsGetAndOpen() throws Exception {
        ComponentName game = new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // An activity in the game's package with a VIEW filter for content URIs gives the Open
        // action something to resolve to, which resolveActivity checks at the end.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, filter);
        startApp();

        View card = card("Lucky Blocks");
        assertEquals(AddonDetailActivity.class.getName(), tapAndGetScreen((View) card.findViewById(R.id.img_thumbnail).getParent()));
        card.findViewById(R.id.review_images).performClick();
        Intent reviews = shadowOf(main).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals("a101", reviews.getStringExtra("EXTRA_ADDON_ID"));

        assertEquals("Get", button("Lucky Blocks").getText().toString());
        button("Lucky Blocks").performClick();
        // The progress bar is checked right after the click, before the download has finished.
        assertEquals(View.VISIBLE, card("Lucky Blocks").findViewById(R.id.progress_download).getVisibility());
        waitFor("the download", () -> "Open".contentEquals(button("Lucky Blocks").getText()));

        button("Lucky Blocks").performClick();
        // The open intent is read only after the main looper's clock is advanced by 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(game, open.resolveActivity(app.getPackageManager()));
        assertTrue(open.getData().getPath().endsWith("lucky-blocks.mcpack"));
    }

    @Test
    public void adPageMoreAndNoGame() throws Exception {
        // A file downloaded in an earlier session.
        File earlier = new File(app.getFilesDir(), "Download/a101/lucky-blocks.mcpack");
        earlier.getParentFile().mkdirs();
        // A one-byte file at Lucky Blocks' download path (id a101) makes its card start as Open
        // rather than Get.
        Files.write(earlier.toPath(), new byte[] {1});
        startApp();

        // Sky Castle's action button leads to the ad page. More Furniture's button is labelled
        // More and opens the detail.
        assertEquals(AdflyActivity.class.getName(), tapAndGetScreen(button("Sky Castle")));
        assertEquals("More", button("More Furniture").getText().toString());
        assertEquals(AddonDetailActivity.class.getName(), tapAndGetScreen(button("More Furniture")));

        assertEquals("Open", button("Lucky Blocks").getText().toString());
        button("Lucky Blocks").performClick();
        // No game activity is registered in this test, so opening ends in the not-found toast
        // after the same 600 ms wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(app.getString(R.string.error_not_found_mcpe_dir), ShadowToast.getTextOfLatestToast());
    }
}
