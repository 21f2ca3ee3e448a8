// Stand-in for the Facebook SDK's CallbackManager, because Facebook's sign-in and share service
// (whose SDK calls Facebook's servers) is not rebuilt here. No Facebook screen is ever started, so
// there are no results for it to route.
package com.facebook;

public interface CallbackManager {

    /**
     * Makes callback managers.
     */
    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
