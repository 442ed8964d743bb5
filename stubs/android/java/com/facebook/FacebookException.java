// Stand-in for the Facebook SDK core (Facebook sign-in is a service that can't be had here): an SDK error.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
