// Stand-in for Google's GoogleSignInStatusCodes (Play services are not part of this build).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInStatusCodes {
    public static final int SIGN_IN_CANCELLED = 1;
}
