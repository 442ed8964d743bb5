// Stand-in for Google Sign-In (play-services-auth, not served here). The sign-in intent (action
// "com.google.android.gms.auth.GOOGLE_SIGN_IN") goes out through startActivityForResult; the result intent that
// comes back carries the account as extras: "id" (needed), "name", "email", "picture_url", "token" (the ID token).
// Without "id" the sign-in failed. No account is kept here.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra("id") == null) {
                return new GoogleSignInResult(null);
            }
            String pictureUrl = data.getStringExtra("picture_url");
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"),
                    data.getStringExtra("name"), data.getStringExtra("email"),
                    pictureUrl == null ? null : Uri.parse(pictureUrl), data.getStringExtra("token")));
        }

        @Override
        public void signOut(GoogleApiClient client) {
            // The account lived only in its result intent: there is nothing here to forget.
        }
    };

    private Auth() {
    }
}
