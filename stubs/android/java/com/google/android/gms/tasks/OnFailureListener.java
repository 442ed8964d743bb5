// Stand-in for Google Play services Tasks (not served here): called when the task fails.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
