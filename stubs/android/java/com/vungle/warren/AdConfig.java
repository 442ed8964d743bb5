// Stand-in for the Vungle SDK (not served here): ads never fill.
package com.vungle.warren;

public class AdConfig {
    private AdSize adSize;
    private boolean autoRotate;
    private boolean muted;
    private boolean backButtonImmediatelyEnabled;

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        this.backButtonImmediatelyEnabled = enabled;
    }

    public enum AdSize {
        VUNGLE_MREC
    }
}
