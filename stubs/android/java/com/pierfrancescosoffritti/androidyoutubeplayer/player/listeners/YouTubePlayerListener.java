// Stand-in for the old-API android-youtube-player (not served here): nothing is loaded or played.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

public interface YouTubePlayerListener {
    void onReady();
}
