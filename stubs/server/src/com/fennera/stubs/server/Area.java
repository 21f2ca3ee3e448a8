// Stand-in for the app's backend: one area of calls.
package com.fennera.stubs.server;

/**
 * One area of backend calls (core, accounts, posts...). An area keeps a reference to the shared
 * {@link State} and registers its routes; handlers run one at a time, holding the state's lock.
 */
public interface Area {
    void register(Router router);
}
