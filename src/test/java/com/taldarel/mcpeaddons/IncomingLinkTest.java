/*
 * Opens the app through a dynamic-link URL and checks what happens to the deep link carried in its
 * link parameter. open resolves the VIEW intent against the manifest, starts the splash screen
 * with it, then starts the main screen the splash launched and idles the looper so that the link
 * is handled. One test follows an add-on link to the detail screen; the other stores the host
 * named by an invite link.
 */
package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.taldarel.mcpeaddons.event.EventManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** A dynamic link opens the app, which acts on the deep link it carries. */
public class IncomingLinkTest extends AppTestCase {

    /** The app opened from a dynamic link carrying {@code deepLink}, as the platform opens it. */
    private MainActivity open(String deepLink) {
        // The deep link travels URL-encoded in the link query parameter, and apn names a package,
        // as in a dynamic link.
        Uri link = Uri.parse("https://addons-link.example/").buildUpon()
                .appendQueryParameter("link", deepLink).appendQueryParameter("apn", "com.example.addons").build();
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest's filters send a
        // browsable VIEW of this URL to the splash screen, rather than starting it directly.
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(SplashActivity.class.getName(), handler.activityInfo.name);
        Robolectric.buildActivity(SplashActivity.class, view.setClassName(app, handler.activityInfo.name)).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Lets the main screen act on the link it received before the tests inspect what it
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void addonLinkOpensItsDetail() {
        MainActivity main = open("https://app-site.example/mcpeaddons/landing?addonid=a102");
        ShadowActivity.IntentForResult detail = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddonDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals("a102", detail.intent.getStringExtra("ADDONID"));
        // The detail screen is started for a result with request code 500, the same code a card
        // tap uses.
        assertEquals(500, detail.requestCode);
    }

    @Test
    public void inviteLinkStoresTheHost() {
        open("https://app-site.example/mcpeaddons/download?host_userid=u1");
        assertEquals("u1", EventManager.getInstance().getHostUserId());
    }
}
