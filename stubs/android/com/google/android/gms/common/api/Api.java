// Stand-in for Google Play services' Api: the token of a service a GoogleApiClient is built with,
// because the Play services app that hosts the real client is not here.
package com.google.android.gms.common.api;

/**
 * Names one service that a {@link GoogleApiClient} is asked to serve.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
