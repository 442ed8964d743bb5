// Stand-in for Google Play services Tasks (not served here): called when the task succeeds.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
