package com.pelsavik.optimum.android.activity;

/**
 * Activities that should have private content need to implement this.
 */
public interface IPrivateActivity {

    /**
     * The configured private token.
     * @return The private token
     */
    String getPrivateToken();
}
