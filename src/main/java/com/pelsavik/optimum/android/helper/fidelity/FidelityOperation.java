/*
 * Wraps one loyalty-card operation JSON object and reads from it a subscriber display name, a
 * creation date and an addendum amount. The static parse(JSONArray) builds the list that Fidelity
 * holds. serialize() writes the raw object kept in each instance back as array text, so a round
 * trip through Fidelity.serialize() keeps every original key.
 */
package com.pelsavik.optimum.android.helper.fidelity;

import com.pelsavik.optimum.android.helper.posts.Post;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FidelityOperation
{
    /**
     * Kept unchanged so serialize() emits exactly what was received.
     */
    private final JSONObject json;
    private Date created;
    private String sedeName = "";
    private Integer addendum;

    /**
     * With null JSON every field stays at its default: created and addendum are null and sedeName
     * is empty.
     */
    public FidelityOperation(JSONObject json)
    {
        this.json = json;

        if (this.json != null) {

            JSONObject subscriber = this.json.optJSONObject("subscriber");
            if (subscriber != null) {
                // Both parts are trimmed and joined with one space only when both are non-empty: "
                // A " and "B" give "A B", and "" and "B" give "B".
                String name = subscriber.optString("name", "").trim();
                String surname = subscriber.optString("surname", "").trim();
                this.sedeName = name;
                if (!this.sedeName.isEmpty() && !surname.isEmpty()) {
                    this.sedeName = this.sedeName + " ";
                }
                this.sedeName = this.sedeName + surname;
            }

            String created = this.json.optString("created");
            if (created != null && !created.isEmpty()) {
                try {
                    // Parsed with the shared Post.DateFormatter; a missing, empty or unparseable
                    // value leaves created null.
                    this.created = Post.DateFormatter.parse(created);
                }
                catch(ParseException ex) {}
            }

            // A missing addendum becomes 0.
            this.addendum = this.json.optInt("addendum", 0);
        }
    }

    public static ArrayList<FidelityOperation> parse(JSONArray operations)
    {
        ArrayList<FidelityOperation> retVal = new ArrayList<>();
        if (operations != null) {
            for (int i = 0; i < operations.length(); i++) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array, and every element has non-null JSON for serialize().
                JSONObject foJson = operations.optJSONObject(i);
                if (foJson != null) {
                    FidelityOperation fo = parse(foJson);
                    retVal.add(fo);
                }
            }
        }

        return retVal;
    }


    private static FidelityOperation parse(JSONObject foJson)
    {
        return new FidelityOperation(foJson);
    }

    public static String serialize(ArrayList<FidelityOperation> operations)
    {
        JSONArray retVal = new JSONArray();
        for (FidelityOperation fo : operations) {
            retVal.put(fo.json);
        }
        return retVal.toString();
    }


    public String getSedeName() {
        return sedeName;
    }
    public Date getCreated() {
        return created;
    }
    public Integer getAddendum() {
        return addendum;
    }
}
