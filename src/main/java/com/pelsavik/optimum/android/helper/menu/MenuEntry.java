/*
 * A node of the app menu tree. It is built either from explicit values or recursively from a JSON
 * object, whose menu array becomes child entries linked back through parent. The JSON constructor
 * parses once: node id, code, a title with language fallbacks, icon, image URL, level, a type
 * resolved through MenuType, a highlight flag, a payload object read from a string field, tags
 * from the first post of the content, and required parameter names. Other data is derived on
 * demand: getContent wraps the content object, and the payload supplies the reversed flag, an
 * alert object and the allowed parking payments.
 */
package com.pelsavik.optimum.android.helper.menu;

import com.pelsavik.optimum.android.events.NewParkingIntent;
import com.pelsavik.optimum.android.fragment.ParkingBuilderFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuEntry {
    private JSONObject json;
    private JSONObject payload;
    private String imageUrl;
    private String title;
    private Integer nodeId;
    private String icon;
    private Integer level;
    private MenuType type;
    private boolean inEvidenza;
    private boolean isRevesed;
    private ArrayList<MenuEntry> children;
    private MenuEntry parent;
    private String subTitle;
    private String code;
    private String footer;
    private List<String[]> tags;
    private ArrayList<String> paramsRequired;

    /**
     * Entries built from values have no JSON, so json, payload, code and tags stay null, and
     * getContent returns null.
     */
    public MenuEntry(String title, String icon, Integer level, MenuType type, boolean inEvidenza, boolean isRevesed, MenuEntry parent) {
        super();
        children = new ArrayList<>();
        imageUrl = "";
        nodeId = null;
        paramsRequired = new ArrayList<>();

        this.title = title;
        this.icon = icon;
        this.level = level;
        this.type = type;
        this.inEvidenza = inEvidenza;
        this.isRevesed = isRevesed;
        this.parent = parent;
    }

    public MenuEntry(JSONObject json, MenuEntry parent) {
        super();
        children = new ArrayList<>();
        imageUrl = "";
        nodeId = null;

        paramsRequired = new ArrayList<>();

        this.json = json;
        this.parent = parent;
        parse();
    }

    public MenuEntry(JSONObject json) {
        this(json, null);
    }

    public MenuEntry(String title, String icon, Integer level, MenuType type, boolean inEvidenza, boolean isRevesed) {
        this(title, icon, level, type, inEvidenza, isRevesed, null);
    }

    public MenuEntry(String title, String icon, Integer level, MenuType type) {
        this(title, icon, level, type, false, false);
    }

    private void parse() {
        if (json != null) {
            // A missing or negative node_id leaves nodeId null instead of storing a number.
            int nodeId = json.optInt("node_id", -1);
            if (nodeId < 0)
                this.nodeId = null;
            else
                this.nodeId = Integer.valueOf(nodeId);

            code = json.optString("code", "");

            // The title falls back from titolo to titolo_en to titolo_it, taking the first
            // non-empty value.
            title = json.optString("titolo", "");
            if (title.isEmpty())
                title = json.optString("titolo_en", "");
            if (title.isEmpty())
                title = json.optString("titolo_it", "");

            icon = json.optString("icon", "");
            imageUrl = json.optString("image_url", "");
            // Without a default, optInt gives 0 when level is missing or not numeric.
            level = json.optInt("level");
            // Unknown or missing type strings resolve to MenuType.EMPTY.
            type = MenuType.decideType(json.optString("type", ""));
            // A missing key counts as "0", but any other string, even an empty one, marks the
            // entry as highlighted.
            inEvidenza = !json.optString("in_evidenza", "0").equals("0");

            try {
                // payload arrives as JSON text inside a string field. A missing or unparsable
                // value throws, the exception is swallowed, and payload stays null.
                payload = new JSONObject(json.optString("payload",""));
            } catch (JSONException e) { }

            // isRevesed stays false when there is no payload.
            if (payload != null)
                isRevesed = payload.optBoolean("reversed", false);


            // Each child gets this entry as parent and parses its own menu array in turn, so the
            // whole subtree is built here. Non-object elements are skipped.
            JSONArray children = json.optJSONArray("menu");
            if (children != null) {
                for (int i = 0; i < children.length(); ++i) {
                    JSONObject jsonChild = children.optJSONObject(i);
                    if (jsonChild != null)
                        this.children.add(new MenuEntry(jsonChild, this));
                }
            }

            String tags = "";
            JSONObject content = json.optJSONObject("content");
            if (content != null) {
                JSONArray posts = content.optJSONArray("posts");
                // Only the first post of content.posts supplies tags, falling back from tags to
                // tags_en to tags_it.
                if (posts != null && posts.optJSONObject(0) != null) {
                    tags = posts.optJSONObject(0).optString("tags", "");
                    if (tags.isEmpty())
                        tags = posts.optJSONObject(0).optString("tags_en", "");
                    if (tags.isEmpty())
                        tags = posts.optJSONObject(0).optString("tags_it", "");
                }

                JSONArray paramsRequiredArray = content.optJSONArray("params_required");
                if (paramsRequiredArray != null) {
                    for (int i = 0; i < paramsRequiredArray.length(); ++i) {
                        String paramRequired = paramsRequiredArray.optString(i);
                        // Empty entries are dropped, so the list holds only non-empty names.
                        if (!paramRequired.isEmpty())
                            paramsRequired.add(paramRequired);
                    }
                }
            }

            // Without content or tags, this stores an empty list rather than null.
            this.tags = splitTags(tags);
        }
    }

    /**
     * Treats the first and last characters as delimiters and drops them. It splits the rest on a
     * literal || and then splits each piece on ::. For example, "[a::1||b::2]" becomes
     * [["a","1"],["b","2"]]. Strings shorter than 2 characters give an empty list, and a
     * 2-character string gives one tag holding a single empty string.
     */
    private List<String[]> splitTags(String tagsString)
    {
        List<String[]> tags;

        if (tagsString.length() < 2) {
            tags = new ArrayList<>();
        } else {
            // Pattern.quote is needed because a bare | is regex alternation. Unquoted, the pattern
            // would match the empty string and split between every character.
            List<String> tagsArray = Arrays.asList(tagsString.substring(1, tagsString.length() - 1).split(Pattern.quote("||")));
            tags = new ArrayList<>();

            for (int i = 0; i < tagsArray.size(); i++) {
                String[] singleTag = tagsArray.get(i).split("::");
                tags.add(singleTag);
            }
        }
        return tags;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public Integer getLevel() {
        return level;
    }

    public JSONObject getPayload() { return payload; }

    public MenuType getType() {
        return type;
    }

    public ArrayList<MenuEntry> getChildren() {
        return children;
    }

    public boolean isHighlighted() {
        return inEvidenza;
    }

    public boolean isRevesed() {
        return isRevesed;
    }

    public JSONObject getJson() {
        return json;
    }

    public MenuContent getContent() {
        // Builds a new MenuContent on each call. When the content key is missing, that MenuContent
        // gets null and reports no url and no posts.
        return json == null ? null : new MenuContent(json.optJSONObject("content"));
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getCode() { return code; }

    public String getFooter() { return footer; }

    public List<String[]> getTags() {return tags; }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public Integer getNodeId() {
        return nodeId;
    }

    public MenuEntry getParent() {
        return parent;
    }

    /**
     * Depth-first search of this entry and its subtree, returning true at the first ECOMMERCE
     * entry.
     */
    public boolean hasEcommerceNode() {
        if (getType() == MenuType.ECOMMERCE) return true;

        for (MenuEntry child : getChildren()) {
            if (child.hasEcommerceNode()) return true;
        }

        return false;
    }

    public JSONObject getAlert() {
        // Returns null when there is no payload or no alert object in it.
        return payload == null ? null : payload.optJSONObject("alert");
    }

    /**
     * Returns null when there is no payload or no payments_allowed array. Otherwise each element
     * is read as a string, with missing ones read as empty, and the list is handed to
     * NewParkingIntent.parsePaymentsAllowed.
     */
    public List<ParkingBuilderFragment.Payments> getParkingAllowedPayments() {
        List<ParkingBuilderFragment.Payments> paymentsMethods = null;

        if (payload != null) {
            JSONArray payments_allowed = payload.optJSONArray("payments_allowed");
            if (payments_allowed != null) {
                ArrayList<String> payments = new ArrayList<>();
                for (int i = 0; i < payments_allowed.length(); i++) {
                    payments.add(payments_allowed.optString(i, ""));
                }

                paymentsMethods = NewParkingIntent.parsePaymentsAllowed(payments);
            }
        }

        return paymentsMethods;
    }

    public ArrayList<String> getParamsRequired() {
        return paramsRequired;
    }
}
