// Stand-in for Google Play services' GoogleApiClient (the on-device program can't be had here): a client that
// connects at once, since sign-in comes back in the result intent of its sign-in activity.
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private FragmentActivity autoManageActivity;
    private boolean connected;

    private GoogleApiClient(FragmentActivity autoManageActivity) {
        this.autoManageActivity = autoManageActivity;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Releases the activity given to enableAutoManage. */
    public void stopAutoManage(FragmentActivity activity) {
        if (autoManageActivity == activity) {
            autoManageActivity = null;
        }
    }

    public static final class Builder {

        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.autoManageActivity = activity;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        /** An auto-managed client connects at once: its activity is already running when it is built. */
        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(autoManageActivity);
            if (autoManageActivity != null) {
                client.connect();
            }
            return client;
        }
    }
}
