// Stand-in for the old-API android-youtube-player (not served here): an empty frame whose player is
// ready at once and only records the video it is asked to cue; nothing is loaded or played.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleObserver;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
    private String cuedVideoId;

    private final PlayerUIController uiController = new PlayerUIController() {
        @Override
        public void showFullscreenButton(boolean show) {
        }

        @Override
        public void enableLiveVideoUI(boolean enable) {
        }

        @Override
        public void showBufferingProgress(boolean show) {
        }
    };

    private final YouTubePlayer player = new YouTubePlayer() {
        @Override
        public void addListener(YouTubePlayerListener listener) {
            // The library calls onReady asynchronously, once the web player has loaded. This stub
            // calls it at once, inside addListener.
            listener.onReady();
        }

        @Override
        public void cueVideo(String videoId, float startSeconds) {
            // This stub only records the id; the library cues the video in the player.
            cuedVideoId = videoId;
        }
    };

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PlayerUIController getPlayerUIController() {
        return uiController;
    }

    public void initialize(YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        initListener.onInitSuccess(player);
    }
}
