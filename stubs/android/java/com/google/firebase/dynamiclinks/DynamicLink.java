// Stand-in for Firebase Dynamic Links (not served here): the builders collect the link's parts.
// The long link is the domain prefix with the deep link and every part as query parameters
// ("link", "apn", "amv", "ibi", "isi", "imv", "ius", "st", "sd", "si", "efr"); the short link is
// built from it.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicLink {

    private DynamicLink() {}

    public static final class Builder {
        private final FirebaseDynamicLinks links;
        private final Map<String, String> params = new LinkedHashMap<>();
        private Uri link;
        private String domainUriPrefix;

        Builder(FirebaseDynamicLinks links) {
            this.links = links;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Builder setNavigationInfoParameters(NavigationInfoParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        /**
         * Fails when the deep link or the domain prefix is missing. The suffix is 4 characters for
         * ShortDynamicLink.Suffix.SHORT and 17 otherwise; the same parts always give the same
         * short link.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (link == null || domainUriPrefix == null) {
                return Tasks.forException(new IllegalArgumentException("The link and the domain URI prefix are required"));
            }
            Uri.Builder longBuilder = Uri.parse(domainUriPrefix).buildUpon().path("/")
                    .appendQueryParameter("link", link.toString());
            for (Map.Entry<String, String> param : params.entrySet()) {
                longBuilder.appendQueryParameter(param.getKey(), param.getValue());
            }
            Uri longLink = longBuilder.build();

            // The library asks the Dynamic Links service to shorten the long link, so the result
            // arrives later and may fail on the network. This stub makes the path locally, as a
            // hash of the long link, and records the pair so that getDynamicLink can map the short
            // link back.
            final Uri shortLink = Uri.parse(domainUriPrefix).buildUpon()
                    .path("/" + hashSuffix(longLink.toString(), suffix == ShortDynamicLink.Suffix.SHORT ? 4 : 17))
                    .build();
            final Uri previewLink = shortLink.buildUpon().appendQueryParameter("d", "1").build();
            links.remember(shortLink, longLink);

            // The returned task is already complete, so listeners run on their next main-thread
            // turn. The library's task completes only after the service replies.
            return Tasks.<ShortDynamicLink>forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }

                @Override
                public Uri getPreviewLink() {
                    return previewLink;
                }
            });
        }

        private static String hashSuffix(String longLink, int length) {
            String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(longLink.getBytes(StandardCharsets.UTF_8));
                StringBuilder suffix = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    suffix.append(alphabet.charAt((digest[i] & 0xff) % alphabet.length()));
                }
                return suffix.toString();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AndroidParameters {
        final Map<String, String> params;

        AndroidParameters(Map<String, String> params) {
            this.params = params;
        }

        public static final class Builder {
            private final Map<String, String> params = new LinkedHashMap<>();

            public Builder(String packageName) {
                params.put("apn", packageName);
            }

            public Builder setMinimumVersion(int minimumVersion) {
                params.put("amv", String.valueOf(minimumVersion));
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(new LinkedHashMap<>(params));
            }
        }
    }

    public static final class IosParameters {
        final Map<String, String> params;

        IosParameters(Map<String, String> params) {
            this.params = params;
        }

        public static final class Builder {
            private final Map<String, String> params = new LinkedHashMap<>();

            public Builder(String bundleId) {
                params.put("ibi", bundleId);
            }

            public Builder setAppStoreId(String appStoreId) {
                params.put("isi", appStoreId);
                return this;
            }

            public Builder setCustomScheme(String customScheme) {
                params.put("ius", customScheme);
                return this;
            }

            public Builder setMinimumVersion(String minimumVersion) {
                params.put("imv", minimumVersion);
                return this;
            }

            public IosParameters build() {
                return new IosParameters(new LinkedHashMap<>(params));
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final Map<String, String> params;

        SocialMetaTagParameters(Map<String, String> params) {
            this.params = params;
        }

        public static final class Builder {
            private final Map<String, String> params = new LinkedHashMap<>();

            public Builder setTitle(String title) {
                params.put("st", title);
                return this;
            }

            public Builder setDescription(String description) {
                params.put("sd", description);
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                params.put("si", imageUrl.toString());
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(new LinkedHashMap<>(params));
            }
        }
    }

    public static final class NavigationInfoParameters {
        final Map<String, String> params;

        NavigationInfoParameters(Map<String, String> params) {
            this.params = params;
        }

        public static final class Builder {
            private final Map<String, String> params = new LinkedHashMap<>();

            /**
             * Enabled skips the preview page ("efr" = 1).
             */
            public Builder setForcedRedirectEnabled(boolean forcedRedirectEnabled) {
                params.put("efr", forcedRedirectEnabled ? "1" : "0");
                return this;
            }

            public NavigationInfoParameters build() {
                return new NavigationInfoParameters(new LinkedHashMap<>(params));
            }
        }
    }
}
