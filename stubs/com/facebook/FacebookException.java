// Stand-in for Facebook's FacebookException (the Facebook SDK is not part of this build).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
