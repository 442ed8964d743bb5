// Stand-in for Google Mobile Ads' old-API media view (not served here): the new-API media view
// under its old name, so a native ad view of either API takes it; ads never fill.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;

public class MediaView extends com.google.android.gms.ads.nativead.MediaView {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
