// Stand-in for FirebaseInstanceId (Firebase is not part of this build): the instance id is made
// once per process and every request completes with it.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Task.forResult(new InstanceIdResult(id));
    }
}
