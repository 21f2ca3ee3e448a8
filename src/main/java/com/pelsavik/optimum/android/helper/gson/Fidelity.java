/*
 * Gson data holder for one fidelity card record. It holds scalar ids and strings plus a nested
 * Subscriber, Template and Sede and a list of Operation objects, all exposed through read-only
 * getters. Fields keep their initializer values when the matching JSON key is absent, so ids read
 * 0 and strings read empty instead of null. The nested objects and the operations list start as
 * null, so callers must null-check them before use.
 */
package com.pelsavik.optimum.android.helper.gson;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Fidelity {

    @SerializedName("fidelity_id")
    private int fidelityId = 0;

    @SerializedName("subscriber_id")
    private int subscriberId = 0;

    @SerializedName("template_id")
    private int templateId = 0;


    @SerializedName("sede_id")
    private int sedeId = 0;

    @SerializedName("type")
    private String type = "";

    @SerializedName("card_number")
    private String cardNumber = "";

    @SerializedName("externalaccountid")
    private String externalAccountId = "";

    /**
     * amount is kept as the raw JSON string, and nothing here parses it as a number.
     */
    @SerializedName("amount")
    private String amount = "";

    @SerializedName("created")
    private String created = "";

    /**
     * The JSON key is updated, but the value is exposed as lastUpdate.
     */
    @SerializedName("updated")
    private String lastUpdate = "";

    @SerializedName("url_fidelity")
    private String fidelityUrl = "";

    @SerializedName("subscriber")
    private Subscriber subscriber = null;

    /**
     * Each element is deserialized as an Operation, whose own subscriber key fills its executor.
     */
    @SerializedName("operations")
    private List<Operation> operations = null;

    @SerializedName("template")
    private Template template = null;

    @SerializedName("sede")
    private Sede sede = null;

    public int getFidelityId() {
        return fidelityId;
    }

    public int getSubscriberId() {
        return subscriberId;
    }

    public int getTemplateId() {
        return templateId;
    }

    public int getSedeId() {
        return sedeId;
    }

    public String getType() {
        return type;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExternalAccountId() {
        return externalAccountId;
    }

    public String getAmount() {
        return amount;
    }

    public String getCreated() {
        return created;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getFidelityUrl() {
        return fidelityUrl;
    }

    public Subscriber getSubscriber() {
        return subscriber;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public Template getTemplate() {
        return template;
    }

    public Sede getSede() {
        return sede;
    }
}
