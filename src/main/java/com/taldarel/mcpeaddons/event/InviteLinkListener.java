/*
 * Receives the short-link result for an invite. When a short link on the expected domain comes
 * back, it rewrites that domain and passes the link to EventManager.submitLink together with the
 * task's callback; every other outcome reports failure with a message string. The manager and
 * callback come from the InviteLinkTask that created the listener, so the result reaches the
 * caller that started joinEvent.
 */
package com.taldarel.mcpeaddons.event;

import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.taldarel.mcpeaddons.DebugLog;

class InviteLinkListener implements OnCompleteListener<ShortDynamicLink> {
    final InviteLinkTask inviteTask;

    InviteLinkListener(InviteLinkTask inviteTask) {
        this.inviteTask = inviteTask;
    }

    @Override
    public void onComplete(Task<ShortDynamicLink> task) {

        String message;

        if (task.isSuccessful()) {

            Uri shortLink = task.getResult().getShortLink();
            Uri flowchartLink = task.getResult().getPreviewLink();

            DebugLog.logWarn(DebugLog.callerTag(), "Short Link " + shortLink);
            DebugLog.logWarn(DebugLog.callerTag(), "Flowchart Link " + flowchartLink);

            // A missing short link, or one on any other domain, falls through and is reported as a
            // failure.
            if (shortLink != null && shortLink.toString().contains("https://addons-link.example/")) {

                String link = shortLink.toString();

                // Swap the dynamic link domain for the short domain
                link = link.replace("https://addons-link.example/", "https://short-link.example/a");
                inviteTask.eventManager.submitLink(link, inviteTask.callback);
                return;
            }

            message = "Failed to create invitation link";
        } else {
            // On task failure the exception message is passed to the callback as its data.
            message = task.getException().getMessage();

            DebugLog.logWarn(DebugLog.callerTag(), "Short Link Failed " + message);
        }

        if (inviteTask.callback != null)
            inviteTask.callback.onResult(false, null, message);
    }
}
