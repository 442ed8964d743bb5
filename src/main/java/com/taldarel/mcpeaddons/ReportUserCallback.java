/*
 * Forwards the reply request's result to the activity's main-thread handler as a
 * ReportUserResultTask, so the UI work runs on that thread.
 */
package com.taldarel.mcpeaddons;

class ReportUserCallback implements AddonsApiClient.ResponseCallback {

    final ReportUserThread thread;

    ReportUserCallback(ReportUserThread reportUserThread) {
        this.thread = reportUserThread;

    }

    @Override
    public void onResult(boolean success, String cursor, Object results) {
        this.thread.activity.handler.post(new ReportUserResultTask(this, success, results));
    }
}
