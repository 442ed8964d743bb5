/*
 * Sends app events to Firebase Analytics through one lazily created, shared tracker. The event
 * methods copy their parameters into a Bundle as strings, cut any key, value or event name of 100
 * or more characters down to its first 99, and log the event. Every method except setUserProperty
 * catches and prints its own exceptions, so a failed call logs nothing and does not throw. Login
 * events read the provider from the shared API client, and logValidLogin sends its event only
 * once, keeping a flag in shared preferences.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldarel.mcpeaddons.Application;
import com.taldarel.mcpeaddons.AddonsApiClient;

import java.util.Map;

public class AnalyticsTracker {

        /**
         * The Firebase instance is taken from the application object when the single tracker is
         * first created.
         */
        private FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(Application.getInstance());
        private static AnalyticsTracker instance;

        /**
         * Synchronized so that concurrent first calls still create only one tracker.
         */
        public static synchronized AnalyticsTracker getInstance() {
            if (instance == null) {
                instance = new AnalyticsTracker();
            }
            return instance;
        }

        public void logCustomEvent(String name, Map<String, ?> params) {
            try {
                Bundle bundle = new Bundle();
                if (params != null) {
                    for (Map.Entry<String, ?> entry : params.entrySet()) {
                        // String.valueOf turns a null key or value into the text "null" instead of
                        // failing.
                        String key = String.valueOf(entry.getKey());
                        String value = String.valueOf(entry.getValue());

                        // Example: a 120-character value keeps its first 99 characters, and a
                        // 99-character value is left as it is.
                        if (key.length() >= 100) {
                            key = key.substring(0, 99);
                        }
                        if (value.length() >= 100) {
                            value = value.substring(0, 99);
                        }
                        bundle.putString(key, value);
                    }
                }

                // event name: prefixed, lower-cased, kept under 100 characters
                name = "custom_" + name.replace(" ", "_").toLowerCase();
                // Example: "Map Download" becomes "custom_map_download". The prefix counts toward
                // the limit, so a long name loses its tail. A null name throws inside the try, and
                // nothing is logged.
                if (name.length() >= 100) {
                    name = name.substring(0, 99);
                }
                analytics.logEvent(name, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Processes its input the same way as logCustomEvent, but prefixes the event name with
         * "campaign_" and accepts only String values.
         */
        public void logCampaignEvent(String name, Map<String, String> params) {
            try {
                Bundle bundle = new Bundle();
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        String key = String.valueOf(entry.getKey());
                        String value = String.valueOf(entry.getValue());

                        if (key.length() >= 100) {
                            key = key.substring(0, 99);
                        }
                        if (value.length() >= 100) {
                            value = value.substring(0, 99);
                        }

                        bundle.putString(key, value);
                    }
                }

                // event name: prefixed, lower-cased, kept under 100 characters
                name = "campaign_" + name.replace(" ", "_").toLowerCase();
                if (name.length() >= 100) {
                    name = name.substring(0, 99);
                }
                analytics.logEvent(name, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void logLogin() {
            try {
                logLoginState(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void logLoginState(boolean isLogin) {
            try {
                // The provider is read from the shared API client at call time and is stored
                // without the 99-character cut.
                String provider = AddonsApiClient.getInstance().getLoginProvider();

                Bundle bundle = new Bundle();
                bundle.putString("provider", provider);


                // The fixed names carry the same "custom_" prefix that logCustomEvent adds to its
                // events.
                analytics.logEvent(isLogin ? "custom_login" : "custom_logout", bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void logSearch(String keyword, String filter, String sort, String domain) {
            try {
                Bundle bundle = new Bundle();
                if (keyword != null) {
                    bundle.putString("keyword", keyword.length() >= 100 ? keyword.substring(0, 99) : keyword);
                }
                // A filter equal to the text "null", in any letter case, is skipped just like a
                // Java null. The keyword has no such check, so a keyword of "null" is still sent.
                if (filter != null && !filter.equalsIgnoreCase("null")) {
                    bundle.putString("filter", filter.length() >= 100 ? filter.substring(0, 99) : filter);
                }
                if (sort != null && !sort.equalsIgnoreCase("null")) {
                    bundle.putString("sort", sort.length() >= 100 ? sort.substring(0, 99) : sort);
                }
                if (domain != null && !domain.equalsIgnoreCase("null")) {
                    bundle.putString("domain", domain.length() >= 100 ? domain.substring(0, 99) : domain);
                }


                analytics.logEvent("custom_search", bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Unlike the other methods, this one has no try/catch and no length cut, so anything
         * Firebase throws reaches the caller.
         */
        public void setUserProperty(String key, String value) {
            analytics.setUserProperty(key, value);
        }

        public void logValidLogin(Context context) {
            try {
                // logged only once; the flag is kept in shared preferences
                SharedPreferences p = context.getSharedPreferences("LOGIN_EVENT_TRACK", Context.MODE_PRIVATE);
                // Once the flag is true, later calls return before building or logging anything.
                boolean isChecked = p.getBoolean("checked", false);
                if (isChecked) {
                    return;
                }
                Bundle b = new Bundle();
                if (AddonsApiClient.getInstance().hasValidSession()) {
                    String provider = AddonsApiClient.getInstance().getLoginProvider();
                    b.putString("provider", provider);
                    b.putString("valid", "true");
                } else {
                    b.putString("valid", "false");
                }


                analytics.logEvent("custom_valid_login", b);

                // The flag is written only after logEvent. If an earlier step throws, the flag
                // stays false and the next call tries again; commit writes synchronously.
                p.edit().putBoolean("checked", true).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    /**
     * Gives the same result as logCustomEvent for the same input, but accepts only String values.
     */
    public void logCustomEventSafe(String name, Map<String, String> params) {
        try {
            Bundle bundle = new Bundle();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = String.valueOf(entry.getKey());
                    String value = String.valueOf(entry.getValue());

                    if (key.length() >= 100) {
                        key = key.substring(0, 99);
                    }
                    if (value.length() >= 100) {
                        value = value.substring(0, 99);
                    }
                    bundle.putString(key, value);
                }
            }

            // event name: prefixed, lower-cased, kept under 100 characters
            name = "custom_" + name.replace(" ", "_").toLowerCase();
            if (name.length() >= 100) {
                name = name.substring(0, 99);
            }
            analytics.logEvent(name, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
