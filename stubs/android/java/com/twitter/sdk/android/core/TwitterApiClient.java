// Stand-in for Twitter Kit (not served; the app shows "temporarily unavailable" instead of a Twitter sign-in): the API services.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.AccountService;

public class TwitterApiClient {

    private final AccountService accountService = new AccountService();

    public AccountService getAccountService() {
        return accountService;
    }
}
