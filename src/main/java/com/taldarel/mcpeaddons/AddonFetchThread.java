/*
 * Runs on a worker thread to ask the server for a recommendation. It turns the stored addons into
 * a list of id/updated maps and adds the last alarm time when that time is positive. It then hands
 * the request to the API client with a ServerCallback that keeps a reference to this thread. That
 * callback later reads the receiver, context, title and body fields to build and show the
 * notification.
 */
package com.taldarel.mcpeaddons;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.NotificationScheduler;

class AddonFetchThread extends Thread {

    final AlarmReceiver receiver;
    final Context context;
    final String title;
    final String body;

    AddonFetchThread(AlarmReceiver receiver, Context context, String title, String body) {
        this.receiver = receiver;
        this.context = context;
        this.title = title;
        this.body = body;
    }

    @Override
    public void run() {

        List<Addon> storedList = AddonUtils.loadStoredAddons(context);

        ArrayList downloadedList = new ArrayList();
        for(Addon addon : storedList) {
            Map<String,Object> downloadInfoMap = new HashMap<>();
            downloadInfoMap.put("addonid", addon.getId());
            downloadInfoMap.put("updated",addon.getUpdated());
            downloadedList.add(downloadInfoMap);
            // The size check comes after the add, so the list stops at 101 entries, not 100. With
            // 150 stored addons, the loop breaks as soon as the 101st map is added.
            if(downloadedList.size()>100) break;
        }

        HashMap<String,Object> params = new HashMap<>();
        params.put("downloaded", downloadedList);

        long lastAlarmMs = NotificationScheduler.getInstance().getCurrentMs(context);
        // Zero or a negative value means no earlier time is known, so the last_shown key is left
        // out of the request.
        if(lastAlarmMs>0) {
            params.put("last_shown", lastAlarmMs);
            DebugLog.logWarn(DebugLog.callerTag(), "localNotification] last shown " + lastAlarmMs);
        }

        AddonsApiClient.getInstance().getRecommendations(params,new ServerCallback(this));
    }
}
