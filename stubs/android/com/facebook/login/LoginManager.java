/*
 * Stand-in for the Facebook SDK's LoginManager: logOut forgets the signed-in identity.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        AccessToken.signOut();
    }
}
