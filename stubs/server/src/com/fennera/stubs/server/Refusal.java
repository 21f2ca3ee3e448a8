// Stand-in for the app's backend: a call refused with an error code.
package com.fennera.stubs.server;

/**
 * Thrown by a handler to refuse a call: the router answers the failure envelope with this code and
 * message. The status is 200 unless given, because the app reads errorCode/errorMessage only from
 * replies that reach its success listener.
 */
public class Refusal extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public final int status;
    public final String code;

    public Refusal(String code, String message) {
        this(200, code, message);
    }

    public Refusal(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }
}
