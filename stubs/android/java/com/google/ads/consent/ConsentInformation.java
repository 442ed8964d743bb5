// Stand-in for the Google consent SDK (not served here). The consent state is kept in the app's
// "mobileads_consent" preferences under "consent_string" (the record ConsentManager reads back):
// status UNKNOWN and not in the EEA until something is stored there. The consent server can't be
// reached here, so an update request ends in onFailedToUpdateConsentInfo, posted on the main looper.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ConsentInformation {
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    private JsonObject readRecord() {
        String stored = prefs.getString("consent_string", "");
        if (TextUtils.isEmpty(stored)) {
            return new JsonObject();
        }
        return JsonParser.parseString(stored).getAsJsonObject();
    }

    private void writeRecord(JsonObject record) {
        prefs.edit().putString("consent_string", record.toString()).commit();
    }

    public void setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
        JsonObject record = readRecord();
        record.addProperty("tag_for_under_age_of_consent", underAgeOfConsent);
        writeRecord(record);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToUpdateConsentInfo("Consent server not reachable");
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        JsonObject record = readRecord();
        return record.has("is_request_in_eea_or_unknown") && record.get("is_request_in_eea_or_unknown").getAsBoolean();
    }

    public ConsentStatus getConsentStatus() {
        JsonObject record = readRecord();
        if (!record.has("consent_state")) {
            return ConsentStatus.UNKNOWN;
        }
        return ConsentStatus.valueOf(record.get("consent_state").getAsString());
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        JsonObject record = readRecord();
        record.addProperty("consent_state", consentStatus.name());
        writeRecord(record);
    }
}
