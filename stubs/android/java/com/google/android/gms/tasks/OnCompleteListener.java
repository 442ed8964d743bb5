// Stand-in for Google Play services Tasks (not served here): called once the task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
