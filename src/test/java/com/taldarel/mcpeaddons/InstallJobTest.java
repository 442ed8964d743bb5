/*
 * Follows a downloaded add-on from its install button to the game and, for a skin, to the gallery.
 * Before each test, storage permission is granted and Robolectric is made to check started
 * activities, so an intent no installed activity can take fails rather than being recorded.
 * installGame registers a game package whose activity accepts content-scheme VIEW intents.
 * clickPositive and install drive the dialogs that come before the hand-off, and the tests then
 * check the started intent, the toast shown, or the rows inserted into MediaStore.
 */
package com.taldarel.mcpeaddons;

import static com.taldarel.mcpeaddons.DownloadJobTest.download;
import static com.taldarel.mcpeaddons.DownloadJobTest.label;
import static com.taldarel.mcpeaddons.DownloadJobTest.openDetail;
import static com.taldarel.mcpeaddons.DownloadJobTest.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A downloaded file handed to the game; a skin saved to the gallery instead. */
public class InstallJobTest extends AppTestCase {
    private static final String GAME = "com.mojang.minecraftpe";

    @Before
    public void device() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With checks on, startActivity throws when nothing resolves the intent, so a started
        // intent proves that the game can take it.
        shadowOf(app).checkActivities(true);
    }

    /** The game, installed with a version the add-on was tested on, opens files it is given. */
    private void installGame() {
        // Version 1.20.0 is given so that the install path treats the add-on as tested on the
        // installed game and asks no extra question.
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.versionName = "1.20.0";
        shadowOf(app.getPackageManager()).installPackage(game);
        ComponentName opener = new ComponentName(GAME, GAME + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(opener);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only content URIs are accepted, so the test also proves that the app shares the file
        // through a provider and not as a file path.
        filter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(opener, filter);
    }

    /** Answers the last question asked (the busy indicator shown since is no question). */
    private static void clickPositive() {
        // Newer dialogs come last; ProgressDialog entries at the end are skipped to reach the
        // latest real question. If every shown dialog were a ProgressDialog, i would go below 0
        // and get would throw.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        int i = shown.size() - 1;
        while (shown.get(i) instanceof ProgressDialog) {
            i--;
        }
        ((AlertDialog) shown.get(i)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the install button and answers the notice shown before the game opens. */
    private static void install(AddonDetailActivity detail) {
        tapRow(detail);
        clickPositive();
        // Advances the main looper's clock by 600 ms, so work posted with a delay up to that long
        // has run before the tests check what was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void handsTheDownloadedFileToTheGame() throws Exception {
        installGame();
        AddonDetailActivity detail = openDetail("a101");
        download(detail);
        install(detail);

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.taldarel.mcpeaddons.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The intent must resolve to the game's package, which proves that it matches the filter
        // installGame registered.
        assertEquals(GAME, app.getPackageManager().resolveActivity(view, 0).activityInfo.packageName);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.taldarel.mcpeaddons.provider";
        provider.grantUriPermissions = true;
        // The URI points at the app's FileProvider authority; creating the provider with
        // grantUriPermissions makes it reachable, so the content resolver can open the URI below.
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        byte[] handed = app.getContentResolver().openInputStream(view.getData()).readAllBytes();
        File downloaded = new File(app.getFilesDir(), "Download/a101/lucky-blocks.mcpack");
        // The bytes read back through the URI must equal the downloaded file, which ties the
        // handed URI to Download/a101/lucky-blocks.mcpack.
        assertArrayEquals(Files.readAllBytes(downloaded.toPath()), handed);
    }

    @Test
    public void withoutTheGameSaysNotFound() {
        AddonDetailActivity detail = openDetail("a104");
        download(detail);
        install(detail);
        // With no game installed, the installed version is unknown, so one more question appears,
        // and it is answered with its positive button.
        clickPositive(); // the installed version is unknown: go on anyway

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(detail.getString(R.string.error_not_found_mcpe_dir), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skinIsSavedToTheGalleryNotHandedToTheGame() {
        installGame();
        AddonDetailActivity detail = openDetail("a103");
        tapRow(detail);
        // For a skin, the install tap opens a list of options instead of the install notice; item
        // 0 is chosen.
        ListView options = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        options.performItemClick(null, 0, 0);

        waitFor("saved toast", () -> detail.getString(R.string.toast_save_to_photo_done).equals(ShadowToast.getTextOfLatestToast()));
        boolean inGallery = false;
        // The file counts as saved only if an insert into external images carried both the name
        // knight-skin.png and the type image/png; any other insert leaves inGallery false.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
            ContentValues values = insert.getContentValues();
            inGallery |= insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    && "knight-skin.png".equals(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
                    && "image/png".equals(values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        }
        assertTrue(inGallery);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The row goes back to the download label, because the skin was saved to the gallery and
        // not installed.
        assertEquals(detail.getString(R.string.download), label(detail));
    }
}
