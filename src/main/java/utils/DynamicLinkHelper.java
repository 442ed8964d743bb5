/*
 * A lazily created singleton that reads Firebase Dynamic Links from an incoming intent and builds
 * short share links. handleDynamicLink resolves the pending link asynchronously. Depending on a
 * query parameter or the link's path, it either stores a host user id through the event manager or
 * opens the add-on detail screen for an id. createShareLink wraps a download URL carrying a user
 * id into a short dynamic link and hands the pending task to the caller's listener. The context
 * passed to handleDynamicLink must be an Activity whenever an add-on link arrives, because it is
 * cast for startActivityForResult.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.taldarel.mcpeaddons.AddonDetailActivity;
import com.taldarel.mcpeaddons.event.EventManager;

public class DynamicLinkHelper {


    private static DynamicLinkHelper instance;
    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized DynamicLinkHelper getInstance() {
        if (instance == null)
            instance = new DynamicLinkHelper();
        return instance;
    }


    /**
     * Domain prefix under which createShareLink asks Firebase to issue the short link.
     */
    private final String dynamicLinkDomain = "https://addons-link.example";
    private final String shortLinkBase = "https://short-link.example/a";
    /**
     * createShareLink appends the user id as-is, so for id u1 the long link ends in
     * host_userid=u1.
     */
    private final String downloadUrlPrefix = "https://app-site.example/mcpeaddons/download?host_userid=";

    private final String landingUrlPrefix = "https://app-site.example/mcpeaddons/landing?addonid=";
    private final String downloadUrl = "https://app-site.example/mcpeaddons/download";

    public DynamicLinkHelper() {}

    /**
     * Both listeners run later, once the Firebase task finishes; exceptions thrown while
     * registering them are printed and swallowed.
     */
    public void handleDynamicLink(final Context context, Intent intent){
        try {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            DebugLog.logWarning(DebugLog.getCallerTag(),
                                    "DYNAMIC LINK CHECK : "+pendingDynamicLinkData);

                            // Null data means the intent carried no dynamic link, so nothing
                            // happens.
                            if (pendingDynamicLinkData != null) {
                                DebugLog.logWarning(DebugLog.getCallerTag(),
                                        "DYNAMIC LINK CHECK URL : "+pendingDynamicLinkData.getLink());
                                if(pendingDynamicLinkData.getLink() != null){
                                    Uri deepLink = pendingDynamicLinkData.getLink();
                                    try {
                                        // Parses the deep link's query so parameters can be
                                        // checked by name.
                                        UrlQuerySanitizer sanitizer
                                                = new UrlQuerySanitizer(deepLink.toString());
                                        // The checks are ordered: host_userid wins over addonid,
                                        // and the path form is only tried when neither parameter
                                        // is present.
                                        if(sanitizer.hasParameter("host_userid")) {
                                            String param = sanitizer.getValue("host_userid");
                                            DebugLog.logWarning(DebugLog.getCallerTag(),
                                                    "DYNAMIC LINK QUERY :: " + param);
                                            EventManager.getInstance().saveHostUserId(param);
                                        } else if(sanitizer.hasParameter("addonid")){
                                            String addonid = sanitizer.getValue("addonid");
                                            // Passes only the id under ADDONID, unlike
                                            // ActionLinkSpan, which passes the full add-on map as
                                            // EXTRA_INFO; request code 500 matches that path too.
                                            Intent intent = new Intent(context, AddonDetailActivity.class);
                                            intent.putExtra("ADDONID", addonid);
                                            ((Activity) context).startActivityForResult(intent, 500);

                                        } else if(deepLink.toString().startsWith("https://addon-catalog.example/addon/")){
                                            // The id is whatever remains after removing the fixed
                                            // prefix, so a link ending in /addon/123 yields 123,
                                            // including any trailing path or query text.
                                            String addonid = deepLink.toString().replace("https://addon-catalog.example/addon/", "");
                                            Intent intent = new Intent(context, AddonDetailActivity.class);
                                            intent.putExtra("ADDONID", addonid);
                                            ((Activity) context).startActivityForResult(intent, 500);
                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            DebugLog.logWarning(DebugLog.getCallerTag(),
                                    "DYNAMIC LINK CHECK FAILED : "+e.getMessage());
                        }
                    });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The listener receives the ShortDynamicLink task. The Android minimum version, iOS parameters
     * and social preview tags go into the link. Forced redirect skips the preview page, and the
     * UNGUESSABLE suffix gives a longer random path than SHORT.
     */
    public void createShareLink(String userId, final OnCompleteListener listener) {
        Uri dynamicLinkUri = Uri.parse(downloadUrlPrefix+userId);
        FirebaseDynamicLinks.getInstance().createDynamicLink()

                .setLink(dynamicLinkUri)

                .setDomainUriPrefix(dynamicLinkDomain)

                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.example.addons")
                        .setMinimumVersion(64)
                        .build())
                .setIosParameters(new DynamicLink.IosParameters.Builder("com.example.addons")
                        .setMinimumVersion("1.12.3")
                        .setAppStoreId("YOUR_APP_STORE_ID")
                        .setCustomScheme("com.example.addons")
                        .build())
                .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder().setTitle("Addons for Minecraft")
                        .setDescription("Add-Ons, Maps, and Minigames")
                        .setImageUrl(Uri.parse("https://app-site.example/mcpeaddons/images/share.jpg"))
                        .build())
                .setNavigationInfoParameters(new DynamicLink.NavigationInfoParameters.Builder()
                        .setForcedRedirectEnabled(true)
                        .build())
                .buildShortDynamicLink(ShortDynamicLink.Suffix.UNGUESSABLE)
                .addOnCompleteListener(listener);
    }

}
