// Stand-in for Google's GoogleSignIn (Play services are not part of this build). The sign-in
// result Intent carries the account as "id" and "email" extras; one without an id gives a failed
// Task with ApiException ("status_code" extra, SIGN_IN_CANCELLED when absent). The last account is
// kept until GoogleSignInClient.signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null) {
            int status = data == null ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED
                    : data.getIntExtra("status_code", GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
            return Task.forException(new ApiException(status));
        }
        lastAccount = new GoogleSignInAccount(id, data.getStringExtra("email"));
        return Task.forResult(lastAccount);
    }
}
