// Stand-in for the Facebook SDK's LoginManager, because Facebook's sign-in service (whose SDK calls
// Facebook's servers) is not rebuilt here. Nobody can sign in with Facebook, so there is never a
// session to log out of.
package com.facebook.login;

public class LoginManager {

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Ends the Facebook session; there is none here, so nothing changes.
     */
    public void logOut() {
    }
}
