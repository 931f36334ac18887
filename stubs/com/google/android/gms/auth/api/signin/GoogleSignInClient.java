// Stand-in for Google's GoogleSignInClient (Play services are not part of this build): the
// sign-in intent is for an activity with action ACTION_SIGN_IN; signOut forgets the last account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.stub.SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("request_email", options.requestEmail);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return Task.forResult(null);
    }
}
