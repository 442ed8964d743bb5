// Stand-in for Google Mobile Ads' native ad options (not served here): ads never fill.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    public static final int NATIVE_MEDIA_ASPECT_RATIO_ANY = 1;
    public static final int NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE = 2;
    public static final int ORIENTATION_LANDSCAPE = 2;

    private final int mediaAspectRatio;
    private final int imageOrientation;
    private final VideoOptions videoOptions;

    /**
     * These values are kept but nothing here reads them, unlike the SDK, where the loader applies
     * them to the ads it returns.
     */
    private NativeAdOptions(Builder builder) {
        mediaAspectRatio = builder.mediaAspectRatio;
        imageOrientation = builder.imageOrientation;
        videoOptions = builder.videoOptions;
    }

    public static class Builder {
        private int mediaAspectRatio;
        private int imageOrientation;
        private VideoOptions videoOptions;

        public Builder setMediaAspectRatio(int mediaAspectRatio) {
            this.mediaAspectRatio = mediaAspectRatio;
            return this;
        }

        public Builder setImageOrientation(int imageOrientation) {
            this.imageOrientation = imageOrientation;
            return this;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
