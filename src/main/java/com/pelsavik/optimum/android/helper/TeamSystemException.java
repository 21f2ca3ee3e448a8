package com.pelsavik.optimum.android.helper;

/**
 * A failure of the TeamSystem fidelity service; the message is meant to be shown to the user.
 */
public class TeamSystemException extends Exception {

    private final int code;

    public TeamSystemException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
