/*
 * Gson holder for one entry of a fidelity record's operations list. Its subscriber key maps to
 * executor, which stays null when absent. addendum is an int defaulting to 0, and op is a free
 * string.
 */
package com.pelsavik.optimum.android.helper.gson;

import com.google.gson.annotations.SerializedName;

public class Operation {

    @SerializedName("fidelity_operation_id")
    private int operationId = 0;

    @SerializedName("op")
    private String op = "";

    @SerializedName("addendum")
    private int addendum = 0;

    @SerializedName("subscriber")
    private Subscriber executor = null;

    @SerializedName("created")
    private String created = "";

    public int getOperationId() {
        return operationId;
    }

    public String getOp() {
        return op;
    }

    public int getAddendum() {
        return addendum;
    }

    public Subscriber getExecutor() {
        return executor;
    }

    public String getCreated() {
        return created;
    }
}
