/*
 * Requests a share link for the current user from DynamicLinkHelper on a new thread and leaves the
 * result to an InviteLinkListener, which finishes the join.
 */
package com.taldarel.mcpeaddons.event;

import utils.DynamicLinkHelper;

class InviteLinkTask extends Thread {

    final EventManager eventManager;
    final EventManager.ResponseCallback callback;

    InviteLinkTask(EventManager eventManager, EventManager.ResponseCallback callback) {

        this.eventManager = eventManager;
        this.callback = callback;
    }

    @Override
    public void run() {
        DynamicLinkHelper.getInstance()
                .createShareLink(eventManager.getUserId(), new InviteLinkListener(this));

    }
}
