// Stand-in for the old-API android-youtube-player (not served here): nothing is loaded or played.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

public interface YouTubePlayer {
    void addListener(YouTubePlayerListener listener);

    void cueVideo(String videoId, float startSeconds);
}
