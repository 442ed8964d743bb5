/*
 * Signs in from the More tab through the login screen and checks what is stored and sent to the
 * server, then signs out. startOnMoreTab, openLoginFromMore and agreeAndSignIn have to run in that
 * order: each uses the screen the step before it opened. A provider's result is handed back with
 * receiveResult as the Intent that provider's sign-in would return. The last two tests start the
 * login screen directly to check cancelled, failed and refused sign-ins.
 */
package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in from the More tab through a provider's stand-in, and signing out again. */
public class LoginJobTest extends AppTestCase {

    private MainActivity main;
    private LoginActivity login;

    /**
     * LoginManager is not among the classes that AppTestCase resets, so its sign-out is done here
     * after each test.
     */
    @After
    public void signOutOfFacebook() {
        LoginManager.getInstance().logOut();
    }

    private void startOnMoreTab() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String signInLabel() {
        return ((TextView) main.findViewById(R.id.txt_login)).getText().toString();
    }

    /** Taps the sign-in row on More and opens the login screen it starts. */
    private Intent openLoginFromMore() {
        main.findViewById(R.id.option_sign_in_or_out).performClick();
        // The login screen is started for a result; its intent is kept so that the main screen's
        // result can be sent back later with it.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        return intent;
    }

    /** Taps a provider's button and agrees to the privacy dialog: the sign-in intent it starts. */
    private Intent agreeAndSignIn(int button) {
        login.findViewById(button).performClick();
        // The privacy dialog comes before each provider's sign-in; only agreeing lets the sign-in
        // activity start.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        return shadowOf(login).getNextStartedActivityForResult().intent;
    }

    @Test
    public void googleSignInFromMoreThenSignOut() {
        startOnMoreTab();
        assertEquals("Sign in", signInLabel());
        Intent loginIntent = openLoginFromMore();
        Intent signIn = agreeAndSignIn(R.id.google_login_button);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-1001").putExtra("name", "Steve").putExtra("token", "t"));
        waitFor("the login screen to close", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The server gives the account its own id, u1, rather than the Google id g-1001, and that
        // is what the client keeps.
        assertEquals("u1", AddonsApiClient.getInstance().getUserId());
        assertEquals("google", AddonsApiClient.getInstance().getLoginProvider());
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        // The device's Firebase token has to be registered for u1 on the server after sign-in;
        // sign-out must remove it again.
        assertTrue(server.registrations("u1").contains(token));

        // The main screen only changes its label once the login screen's OK result comes back, so
        // it is delivered by hand here.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertEquals("Sign out", signInLabel());
        main.findViewById(R.id.option_sign_in_or_out).performClick();
        waitFor("the sign-out", () -> "Sign in".equals(signInLabel()));
        assertNull(AddonsApiClient.getInstance().getUserId());
        assertNull(AddonsApiClient.getInstance().getLoginProvider());
        assertFalse(server.registrations("u1").contains(token)); // sign-out sent its registration
    }

    @Test
    public void facebookSignInOffersReauthOnMore() {
        startOnMoreTab();
        Intent loginIntent = openLoginFromMore();
        Intent signIn = agreeAndSignIn(R.id.facebook_login_button);
        assertEquals("com.facebook.LOGIN", signIn.getAction());
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("id", "fb-2002").putExtra("token", "t").putExtra("name", "Alex"));
        waitFor("the login screen to close", login::isFinishing);
        assertEquals("u2", AddonsApiClient.getInstance().getUserId());

        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertEquals("Sign out", signInLabel());
        main.findViewById(R.id.option_re_auth_facebook).performClick();
        Intent reauth = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LOGIN", reauth.getAction());
        // Reauthorization starts the same Facebook action with reauthorize set to true.
        assertTrue(reauth.getBooleanExtra("reauthorize", false));
    }

    @Test
    public void cancelledOrFailedSignInKeepsTheScreenOpen() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.facebook_login_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // Cancelling the privacy dialog starts no sign-in at all.
        assertNull(shadowOf(login).getNextStartedActivityForResult());

        shadowOf(login).receiveResult(agreeAndSignIn(R.id.google_login_button), Activity.RESULT_CANCELED, null);
        shadowOf(login).receiveResult(agreeAndSignIn(R.id.google_login_button), Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled result shows nothing; the OK result that has no id shows the failure toast.
        // shownToastCount of 1 confirms that the cancel added no toast of its own.
        assertEquals("Google Sign in failed.. ", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress shown for the result
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(login.isFinishing());
        assertNull(AddonsApiClient.getInstance().getUserId());

        login.findViewById(R.id.twitter_login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Twitter button does not sign in; it only shows an alert with error_temp_login_issue.
        assertEquals(login.getString(R.string.error_temp_login_issue),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void serverRefusalIsShownAndNoSessionStored() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty id is sent to the server, which refuses it; the toast shows the server's own
        // message text.
        shadowOf(login).receiveResult(agreeAndSignIn(R.id.google_login_button), Activity.RESULT_OK, new Intent().putExtra("id", ""));
        waitFor("the server's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("provider and userid are required", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(AddonsApiClient.getInstance().getLoginProvider());
    }
}
