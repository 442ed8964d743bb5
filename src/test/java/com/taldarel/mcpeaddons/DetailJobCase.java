package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Steps the detail, review and web-page jobs share: the main screen, a card tap, a sign-in. */
public abstract class DetailJobCase extends AppTestCase {

    protected MainActivity main;

    /** The launcher, then the Category tab's card titled {@code title} tapped: the detail it opens. */
    protected AddonDetailActivity openCard(String title) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        RecyclerView list = main.findViewById(R.id.gv_list);
        waitFor("the first page", () -> card(list, title) != null);
        ((View) card(list, title).findViewById(R.id.img_thumbnail).getParent()).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(500, started.requestCode);
        AddonDetailActivity detail = Robolectric.buildActivity(AddonDetailActivity.class, started.intent).setup().get();
        shadowOf(detail).setIsTaskRoot(false); // it runs above the main screen
        return detail;
    }

    private static View card(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txt_title);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The detail as an ADDONID intent (a notification, an incoming link) opens it. */
    protected AddonDetailActivity openById(String id) {
        Intent intent = new Intent(app, AddonDetailActivity.class).putExtra("ADDONID", id);
        AddonDetailActivity detail = Robolectric.buildActivity(AddonDetailActivity.class, intent).setup().get();
        TextView title = detail.findViewById(R.id.txt_title);
        waitFor("the add-on", () -> title.getText().length() > 0);
        return detail;
    }

    /** The login screen (as {@code intent} opens it) signs in with Google as {@code googleId}. */
    protected void signIn(Intent intent, String googleId) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login.findViewById(R.id.google_login_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("id", googleId).putExtra("name", "Player " + googleId).putExtra("token", "t"));
        waitFor("the sign-in", login::isFinishing);
    }

    protected void signIn(String googleId) {
        signIn(new Intent(app, LoginActivity.class), googleId);
    }

    /** The game installed at {@code version}, as AddonUtils.getInstalledMcVersion reads it. */
    protected void installGame(String version) {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.mojang.minecraftpe";
        game.versionName = version;
        shadowOf(app.getPackageManager()).installPackage(game);
    }

    /** Taps row {@code position} of the latest list dialog (the app's option menus). */
    protected static void choose(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
