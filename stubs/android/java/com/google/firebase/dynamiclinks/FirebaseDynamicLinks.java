// Stand-in for Firebase Dynamic Links (not served here): a link is made from its parts here, no
// link service is asked. A short link is the domain prefix and a suffix hashed from the long link;
// this process remembers which long link each short link stands for, and reading a link back gives
// the deep link it carries.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    private final Map<String, Uri> longLinks = new HashMap<>();

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    /**
     * The result is null when the intent carries no dynamic link: its data is neither a short link
     * made here nor a long link with a "link" parameter.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !data.isHierarchical()) {
            return Tasks.forResult(null);
        }
        Uri longLink;
        synchronized (this) {
            longLink = longLinks.get(data.buildUpon().clearQuery().fragment(null).build().toString());
        }
        String deepLink = (longLink != null ? longLink : data).getQueryParameter("link");
        return Tasks.forResult(deepLink == null ? null : new PendingDynamicLinkData(Uri.parse(deepLink)));
    }

    synchronized void remember(Uri shortLink, Uri longLink) {
        longLinks.put(shortLink.toString(), longLink);
    }
}
