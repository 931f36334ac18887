// Stand-in for Google's OnCompleteListener (Play services are not part of this build).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
