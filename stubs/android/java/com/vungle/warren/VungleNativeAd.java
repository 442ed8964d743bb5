// Stand-in for the Vungle SDK (not served here): ads never fill, so no native ad exists.
package com.vungle.warren;

import android.view.View;

public abstract class VungleNativeAd {
    public abstract View renderNativeView();
}
