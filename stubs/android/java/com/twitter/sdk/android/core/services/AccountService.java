// Stand-in for Twitter Kit (not served; the app shows "temporarily unavailable" instead of a Twitter sign-in): Twitter can't be reached here, so
// every call fails. Twitter Kit answers a retrofit2.Call; retrofit is not on this build's class path and the
// callers only enqueue, so the call type is declared here.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.User;

public class AccountService {

    public interface Call<T> {
        void enqueue(Callback<T> callback);
    }

    public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus) {
        return new Call<User>() {
            @Override
            public void enqueue(Callback<User> callback) {
                callback.failure(new TwitterException("Twitter can't be reached here"));
            }
        };
    }
}
