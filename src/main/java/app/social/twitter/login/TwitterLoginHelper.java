package app.social.twitter.login;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;

/**
 * Twitter sign-in helper: the API client of the Twitter session, and the sign-out.
 */
public class TwitterLoginHelper {

    public static TwitterApiClient getApiClient() {
        return TwitterCore.getInstance().getApiClient();
    }

    /**
     * Clears the active Twitter session.
     */
    public static void logout() {
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }
}
