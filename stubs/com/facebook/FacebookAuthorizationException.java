// Stand-in for the Facebook SDK's FacebookAuthorizationException: the login screen refused the sign-in.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
