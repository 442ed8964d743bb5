// Stand-in for the Facebook SDK core (Facebook sign-in is a service that can't be had here): the outcome of a login.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
