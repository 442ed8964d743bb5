// Stand-in for the old-API android-youtube-player (not served here): there are no player controls to set.
package com.pierfrancescosoffritti.androidyoutubeplayer.ui;

public interface PlayerUIController {
    void showFullscreenButton(boolean show);

    void enableLiveVideoUI(boolean enable);

    void showBufferingProgress(boolean show);
}
