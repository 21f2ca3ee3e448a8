/*
 * Turns a JSON object from the server into a post model and provides comparators for sorting lists
 * of posts. The static create factory reads tipologia and categoria to pick a subclass. The
 * subclass constructor calls the protected Post constructor, which runs parse to fill the fields
 * from the JSON, trying the plain key, then _en, then _it for text. Only after that does the
 * subclass constructor adjust subtitles. createList wraps create for whole arrays, and parse
 * itself calls it for nested contents and sedi, so posts can contain posts. After construction the
 * object is read through getters; only title, description and the in-evidenza flag have setters.
 */
package com.pelsavik.optimum.android.helper.posts;

import android.util.Log;

import com.pelsavik.optimum.android.helper.images.ImageHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post {

    /**
     * Shared by every date read in parse. An empty, missing or unparseable date string leaves the
     * matching field null instead of failing the post.
     */
    public static SimpleDateFormat DateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Number of lettered link slots parse reads: i from 0 to 9 gives the suffixes a through j, so
     * the keys run from url_a to url_j.
     */
    public static int MAX_LINK_NUMBER = 10;

    /**
     * Orders by getNameToCompare, case-insensitively and ascending. That value is the title unless
     * a subclass overrides it.
     */
    public static Comparator<Post> COMPARE_BY_NAME = new Comparator<Post>() {
        @Override
        public int compare(Post o1, Post o2) {
            return (o1.getNameToCompare().toLowerCase().compareTo(o2.getNameToCompare().toLowerCase()));
        }
    };

    /**
     * Orders by getDateToCompare, which is the creation date here. PostEvento and PostNews
     * override it with their own dates.
     */
    public static Comparator<Post> COMPARE_BY_DATE = new Comparator<Post>() {
        @Override
        public int compare(Post o1, Post o2) {
            return compareDates(o1.getDateToCompare(), o2.getDateToCompare());
        }
    };

    /**
     * Orders by the da_data start date alone, so it does not depend on any subclass override of
     * getDateToCompare.
     */
    public static Comparator<Post> COMPARE_BY_DA_DATA = new Comparator<Post>() {
        @Override
        public int compare(Post o1, Post o2) {
            return compareDates(o1.getDaData(), o2.getDaData());
        }
    };

    /**
     * A null date sorts before any value, and two nulls compare equal, as in COMPARE_BY_PRICE.
     */
    private static int compareDates(Date d1, Date d2) {
        if (d1 == null)
            return d2 == null ? 0 : -1;
        if (d2 == null)
            return 1;
        return d1.compareTo(d2);
    }

    /**
     * Ascending by price, with posts lacking a price first. Price is null when the JSON had none
     * or had a value of zero or below.
     */
    public static Comparator<Post> COMPARE_BY_PRICE = new Comparator<Post>() {
        @Override
        public int compare(Post o1, Post o2) {

            int retVal = 0;

            if (o1.price != null && o2.price != null) {
                retVal = o1.price.compareTo(o2.price);
            } else if (o1.price == null) {
                retVal = o2.price == null ? 0 : -1;
            } else if (o2.price == null) {
                retVal = 1;
            }

            return retVal;
        }
    };

    /**
     * Puts in-evidenza posts before the rest and returns 0 for two posts in the same group.
     */
    public static Comparator<Post> COMPARE_BY_EVIDENZA = new Comparator<Post>() {
        @Override
        public int compare(Post o1, Post o2) {

            boolean o1Evidenza = o1.isInEvidenza();
            boolean o2Evidenza = o2.isInEvidenza();
            int retVal = 0;

            if(o1Evidenza && !o2Evidenza){
                retVal = -1;
            }
            else if(!o1Evidenza && o2Evidenza){
                retVal = 1;
            }

            return retVal;
        }
    };

    /**
     * Ascending by like count, so the posts with the fewest likes come first.
     */
    public static Comparator<Post> COMPARE_BY_LIKES = new Comparator<Post>() {
        @Override
        public int compare(Post o1, Post o2) {
            return (o1.likeCount.compareTo(o2.likeCount));
        }
    };

    public static Comparator<Post> COMPARE_BY_ORDINAMENTO = new Comparator<Post>() {
        @Override
        public int compare(Post o1, Post o2) {
            // Ascending by ordinamento, with ties broken by case-insensitive name. For example,
            // ordinamento 1 against 3 gives -2, so the first post sorts earlier; equal values fall
            // through to the name comparison.
            return (o1.ordinamento - o2.ordinamento) != 0 ?
                    (o1.ordinamento - o2.ordinamento) :
                    o1.getNameToCompare().toLowerCase().compareTo(o2.getNameToCompare().toLowerCase());
        }
    };

    protected String tipologia;
    protected String categoria;
    protected String code;
    protected String title = "";
    protected String description = "";
    protected String headerTitle = "";
    protected String headerSubtitle = "";
    protected String detailTitle = "";
    protected String detailSubtitle = "";
    protected String address = "";
    protected String latitude = "";
    protected String longitude = "";
    protected Float price;
    protected Float calculatedPrice;
    protected String priceDiscount = "";
    protected String pricePercentage = "";
    protected boolean inEvidenza = false;
    /**
     * Parsed from like_count. PostEvento and PostNews also print it into cardSubtitle.
     */
    protected Integer likeCount = 0;
    protected boolean liked = false;
    /**
     * Set to -1 when post_id is missing.
     */
    protected Integer postId;
    protected Gallery gallery;
    protected ImageHolder headerLogo;
    protected ImageHolder cover;
    protected ImageHolder logo;
    /**
     * The source object, kept for getJson; parse reads every field from it.
     */
    protected JSONObject json;
    protected ArrayList<InfoHolder> info = new ArrayList<>();
    protected ArrayList<Post> contents = new ArrayList<>();
    protected ArrayList<PostSede> sedi = new ArrayList<>();
    /**
     * Stays null when the JSON has no usable tags, so callers of getTags must handle null.
     */
    protected Tag[] tags;
    protected String cardTitle = "";
    protected String cardSubtitle = "";
    /**
     * Null when created is missing or does not match DateFormatter's pattern.
     */
    protected Date dateCreation;
    protected String rawTags = "";
    protected String thisUrl = "";
    protected int ordinamento = 0;
    protected ArrayList<Attachment> attachments = new ArrayList<>();

    /**
     * Read from da_data and a_data; each is null when absent or unparseable.
     */
    protected Date daData;
    protected Date aData;

    protected Date dataPubblicazione;

    /**
     * Parsed from the payload string. It becomes an empty object when the key is missing or not
     * valid JSON, and stays null only when the post had no JSON at all.
     */
    private JSONObject payload;

    /**
     * The content of every entry in tables, joined by double line breaks.
     */
    private String tablesContent = "";

    /**
     * Parses pipe-delimited key/value text into a map of value lists. For example,
     * "|k::v1||k::v2||z|" becomes k mapped to [v1, v2] and z mapped to an empty list. Null or
     * empty input gives an empty map.
     */
    public static HashMap<String, ArrayList<String>> parseStrField(String str) {

        HashMap<String, ArrayList<String>> retVal = new HashMap<>();

        if (str == null || str.isEmpty())
            return retVal;

        // Outer pipes are stripped first so the split on || does not yield an empty first or last
        // element.
        String strip = StringUtils.strip(str, "|");
        String[] elements = strip.split(Pattern.quote("||"));

        for (String element : elements) {

            // The limit of 2 splits only at the first "::", so a value may itself contain "::".
            String[] tokens = element.split(Pattern.quote("::"), 2);
            String key = tokens[0];

            // A key with no value still gets an empty list, so it shows up in the map.
            if (!retVal.containsKey(key))
                retVal.put(key, new ArrayList<String>());

            if (tokens.length > 1) {
                ArrayList<String> strings = retVal.get(key);
                String value = tokens[1];
                strings.add(value);
            }
        }

        return retVal;
    }

    /**
     * Reached only through subclass constructors and create. parse runs here, before any subclass
     * field initializer or constructor body, so subclasses can read the parsed fields right after
     * calling super.
     */
    protected Post(JSONObject json) {
        this.json = json;
        parse();
    }

    private void parse() {

        if (json != null) {
            postId = json.optInt("post_id", -1);
            tipologia = json.optString("tipologia", "");
            categoria = json.optString("categoria", "");

            //localize  -  TITLE
            code = json.optString("code");
            title = json.optString("titolo", "");
            // Literal "null" text counts as missing, so the next language variant is tried. For
            // example, titolo "null" with titolo_en "Hello" gives "Hello".
            if (title.isEmpty() || title.equalsIgnoreCase("null"))
                title = json.optString("titolo_en", "");
            if (title.isEmpty() || title.equalsIgnoreCase("null"))
                title = json.optString("titolo_it", "");

            // detailTitle takes a copy of the chosen title now, so a later setTitle does not
            // change it.
            detailTitle = title;
            //localize  -  DESCRIPTION
            description = json.optString("descrizione", "");
            if (description.isEmpty() || description.equalsIgnoreCase("null"))
                description = json.optString("descrizione_en", "");
            if (description.isEmpty() || description.equalsIgnoreCase("null"))
                description = json.optString("descrizione_it", "");

            // Short codes are stripped after the language fallback, so whichever variant was
            // picked gets cleaned.
            description = com.pelsavik.android.StringUtils.stripShortCodes(description);

            address = json.optString("address", "");
            latitude = json.optString("latitude", "");
            longitude = json.optString("longitude", "");

            dateCreation = null;
            String dStr = json.optString("created", null);
            if (dStr != null && !dStr.isEmpty()) {
                try {
                    dateCreation = DateFormatter.parse(dStr);
                } catch (ParseException e) {

                }
            }

            // A missing price reads as 0.0 and, like any value of zero or below, is stored as
            // null. calculatedPrice follows the same rule below.
            price = (float) json.optDouble("price", 0.0);
            if (price <= 0.0f)
                price = null;

            priceDiscount = json.optString("price_discount", "");
            pricePercentage = json.optString("price_percentage", "");

            calculatedPrice = (float) json.optDouble("calculated_price", 0.0);
            if (calculatedPrice <= 0.0f)
                calculatedPrice = null;

            inEvidenza = json.optInt("in_evidenza", 0) != 0;
            likeCount = json.optInt("like_count", 0);
            liked = json.optBoolean("liked", false);
            thisUrl = json.optString("this_url", "");
            ordinamento = json.optInt("ordinamento", 0);

            // localize TAGS
            rawTags = json.optString("tags", "");
            // Tags fall back on emptiness only; a literal "null" is rejected by the check just
            // below instead.
            if (rawTags.isEmpty())
                rawTags = json.optString("tags_en", "");
            if (rawTags.isEmpty())
                rawTags = json.optString("tags_it", "");

            if (!rawTags.isEmpty() && !rawTags.equalsIgnoreCase("null")) {

                // Drops the first and last character and splits the rest on ||. For example,
                // "|a::x||b|" gives "a::x||b", which yields Tag(a, x) and Tag(b, "").
                String badTagsString = rawTags.substring(1, rawTags.length() - 1);
                String[] badTags = badTagsString.split(Pattern.quote("||"));
                tags = new Tag[badTags.length];

                for (int i = 0; i < badTags.length; i++) {

                    // With no split limit, only the text between the first and second "::" becomes
                    // the tag value.
                    String[] badTag = badTags[i].split("::");
                    Tag tag = new Tag(badTag[0], badTag.length > 1 ? badTag[1] : "");
                    tags[i] = tag;
                }
            }

            // The gallery is built even when the key is absent, and before the images, because
            // both image holders take its title.
            JSONObject jsonGallery = json.optJSONObject("gallery");
            gallery = new Gallery(jsonGallery);

            JSONArray jsonImages = json.optJSONArray("image_a");
            if (jsonImages != null && jsonImages.length() > 0) {
                // Only the first element of image_a is used, as the cover. image_b gives the logo
                // the same way. The "updated" value defaults to "1" and is passed twice.
                JSONObject jsonImage = jsonImages.optJSONObject(0);
                cover = new ImageHolder(0, null, jsonImage.optString("url", ""), jsonImage.optString("updated", "1"), jsonImage.optString("updated", "1"), gallery.getTitle());
            }

            jsonImages = json.optJSONArray("image_b");
            if (jsonImages != null && jsonImages.length() > 0) {
                JSONObject jsonImage = jsonImages.optJSONObject(0);
                logo = new ImageHolder(0, null, jsonImage.optString("url", ""), jsonImage.optString("updated", "1"), jsonImage.optString("updated", "1"), gallery.getTitle());
            }

            JSONArray jsonInfo = json.optJSONArray("info");
            JSONObject jsonInfoItem;
            if (jsonInfo != null) {
                for (int i = 0; i < jsonInfo.length(); i++) {

                    jsonInfoItem = jsonInfo.optJSONObject(i);
                    if (jsonInfoItem != null) {

                        String label = jsonInfoItem.optString("type", "");
                        // An array value yields one InfoHolder per element, all with the same
                        // label; otherwise the single value is read as a string.
                        JSONArray jsonValue = jsonInfoItem.optJSONArray("value");

                        if (jsonValue != null) {
                            for (int j = 0; j < jsonValue.length(); j++) {
                                String value = jsonValue.optString(j, "");
                                info.add(new InfoHolder(label, value));
                            }
                        } else {
                            String value = jsonInfoItem.optString("value", "");
                            info.add(new InfoHolder(label, value));
                        }
                    }
                }
            }

            JSONArray posts = json.optJSONArray("contents");
            if (posts != null) {
                // Nested posts go through the same factory, so each child gets its own subclass
                // and its own parse.
                this.contents = createList(posts);
            }

            JSONArray sedi = json.optJSONArray("sedi");
            if (sedi != null) {
                // Each entry is built through the typed create with PostSede. An entry whose
                // tipologia and categoria lead the factory to another class makes that cast throw
                // a ClassCastException. An entry that is not an object yields null and is skipped.
                this.sedi = new ArrayList<>();
                for (int i = 0; i < sedi.length(); i++) {
                    JSONObject sede = sedi.optJSONObject(i);
                    PostSede sedePost = Post.create(sede, PostSede.class);
                    if (sedePost != null)
                        this.sedi.add(sedePost);
                }
            }


            daData = null;
            dStr = json.optString("da_data", null);
            if (dStr != null && !dStr.isEmpty()) {
                try {
                    daData = DateFormatter.parse(dStr);
                } catch (ParseException e) {

                }
            }

            aData = null;
            dStr = json.optString("a_data", null);
            if (dStr != null && !dStr.isEmpty()) {
                try {
                    aData = DateFormatter.parse(dStr);
                } catch (ParseException e) {

                }
            }

            dataPubblicazione = null;
            dStr = json.optString("data_pubblicazione", null);
            if (dStr != null && !dStr.isEmpty()) {
                try {
                    dataPubblicazione = DateFormatter.parse(dStr);
                } catch (ParseException e) {

                }
            }

            // These card defaults come from title and description. PostEvento and PostNews
            // overwrite cardSubtitle after this constructor returns.
            this.cardTitle = this.title;
            this.cardSubtitle = this.description;

            for (int i = 0; i < MAX_LINK_NUMBER; i++) {

                // Character.toChars(97 + i) gives 'a' for i = 0 through 'j' for i = 9. Each slot
                // tries the plain key, then _en, then _it, as the title does.
                String label = json.optString("label_url_" + Character.toChars(97 + i)[0], "");
                if (label.isEmpty() || label.equalsIgnoreCase("null"))
                    label = json.optString("label_url_" + Character.toChars(97 + i)[0] + "_en", "");
                if (label.isEmpty() || label.equalsIgnoreCase("null"))
                    label = json.optString("label_url_" + Character.toChars(97 + i)[0] + "_it", "");

                String url = json.optString("url_" + Character.toChars(97 + i)[0], "");
                if (url.isEmpty() || url.equalsIgnoreCase("null"))
                    url = json.optString("url_" + Character.toChars(97 + i)[0] + "_en", "");
                if (url.isEmpty() || url.equalsIgnoreCase("null"))
                    url = json.optString("url_" + Character.toChars(97 + i)[0] + "_it", "");

                // Only a non-empty url creates an attachment; the label may be empty.
                if (!url.isEmpty())
                    attachments.add(new Attachment(label, url));
            }

            // A missing payload defaults to "{}", and invalid JSON is replaced by an empty object,
            // so getPayload returns an object whenever the post had JSON.
            String payloadStr = json.optString("payload", "{}");
            try{
                payload = new JSONObject(payloadStr);
            }catch (JSONException e){
                payload = new JSONObject();
            }

            JSONArray tables = json.optJSONArray("tables");
            if(tables != null) {
                // tablesContent is reset, then each table's content is appended, with "<br/><br/>"
                // added after every index except the last.
                tablesContent = "";
                JSONObject table;
                for (int i = 0; i < tables.length(); i++) {
                    table = tables.optJSONObject(i);
                    if(table != null) {
                        tablesContent += table.optString("content", "");

                        if(i != (tables.length() - 1))
                            tablesContent += "<br/><br/>";
                    }
                }
            }
        }
    }

    /**
     * Uses the untyped factory, then casts. A null json gives null, while a post of a different
     * class makes Class.cast throw a ClassCastException.
     */
    public static <T extends Post> T create(JSONObject json, Class<T> clazz) {

        Post p = create(json);

        return clazz.cast(p);
    }

    /**
     * Picks the class from tipologia: event, news and card map to PostEvento, PostNews and
     * PostCard. scheda is further split by categoria into PostSede, PostPark or PostScheda, and
     * any other value gives a plain Post. A null json returns null.
     */
    public static Post create(JSONObject json) {

        if (json == null)
            return null;

        Post retVal;

        String t = json.optString("tipologia", "");
        String c = json.optString("categoria", "");

        switch (t) {
            case "event":
                retVal = new PostEvento(json);
                break;
            case "news":
                retVal = new PostNews(json);
                break;
            case "card":
                retVal = new PostCard(json);
                break;
            case "scheda":

                if(c.equals("sede")) {
                    retVal = new PostSede(json);
                }
                else if(c.equals("parcheggio")){
                    retVal = new PostPark(json);
                }
                else{
                    retVal = new PostScheda(json);
                }
                break;
            default:
                retVal = new Post(json);
                break;
        }

        return retVal;
    }

    /**
     * If the text is not a valid JSON array, the error is logged, the array stays null, and the
     * call returns an empty list.
     */
    public static ArrayList<Post> createList(String json) {

        JSONArray jsonArray = null;

        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {

            StackTraceElement cT = null;
            // Looks for the first stack frame inside Post so that a short message with method name
            // and source position can be logged. When no such frame exists, the full exception is
            // logged instead.
            for (StackTraceElement t : e.getStackTrace()) {
                if (t.getClassName().equals(Post.class.getName())) {
                    cT = t;
                    break;
                }
            }

            if (cT == null) {
                Log.e(Post.class.getSimpleName(), e.getMessage(), e);
            } else {
                Log.e(Post.class.getSimpleName(), String.format("%s [%d]: %s", cT.getMethodName(), cT.getLineNumber(), e.getMessage()));
            }
        }

        return createList(jsonArray);
    }

    /**
     * Elements that are not JSON objects become null in create and are left out, so the list holds
     * only posts. A null array gives an empty list.
     */
    public static ArrayList<Post> createList(JSONArray json) {

        ArrayList<Post> list = new ArrayList<>();

        if (json != null) {

            for (int i = 0; i < json.length(); i++) {
                Post tmpPost = Post.create(json.optJSONObject(i));
                if (tmpPost != null)
                    list.add(tmpPost);
            }
        }

        return list;
    }

    /**
     * Non-object elements are skipped, but an object whose type maps to another class makes the
     * cast in create throw, which aborts the whole list.
     */
    public static <T extends Post> ArrayList<T> createList(JSONArray json, Class<T> clazz) {

        ArrayList<T> retVal = new ArrayList<>();

        if (json != null) {

            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.optJSONObject(i);
                if (jsonObject != null) {
                    T post = Post.create(jsonObject, clazz);
                    retVal.add(post);
                }
            }
        }

        return retVal;
    }

    public String getAddress() {
        return address;
    }

    public Gallery getGallery() {
        return gallery;
    }

    public ImageHolder getCover() {
        return cover;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public ImageHolder getHeaderLogo() {
        return headerLogo;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public String getHeaderSubtitle() {
        return headerSubtitle;
    }

    public ArrayList<InfoHolder> getInfo() {
        return info;
    }

    public ArrayList<Post> getContents() {
        return contents;
    }

    public JSONObject getJson() {
        return json;
    }

    public Tag[] getTags() {
        return tags;
    }

    /**
     * Returns a Position only when both coordinates are non-empty and neither is the text "0";
     * otherwise it returns null.
     */
    public Position getPosition() {
        return !latitude.isEmpty() && !latitude.equals("") && !latitude.equals("0") && !longitude.isEmpty() && !longitude.equals("") && !longitude.equals("0") ? new Position(latitude, longitude) : null;
    }

    public boolean isInEvidenza() {
        return inEvidenza;
    }

    public boolean isLiked() {
        return liked;
    }

    public Integer getId() {
        return postId;
    }

    public String getCode() {
        return code;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public String getCardSubtitle() {
        return cardSubtitle;
    }

    /**
     * The date used by COMPARE_BY_DATE. Subclasses replace it with their own date.
     */
    public Date getDateToCompare() {
        return dateCreation;
    }

    public String getTipologia() {
        return tipologia;
    }

    public String getNameToCompare() {
        return title;
    }

    public String getThisUrl() {
        return thisUrl;
    }

    public String getDetailTitle() {
        return detailTitle;
    }

    public String getDetailSubtitle(){ return detailSubtitle; }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public String getPriceDiscount(){ return priceDiscount; }

    public String getPricePercentage(){ return pricePercentage; }

    public Float getPrice(){ return price; }

    public Float getCalculatedPrice(){ return calculatedPrice; }

    public JSONObject getPayload() {
        return payload;
    }

    public Date getDaData() {
        return daData;
    }

    public Date getAData() {
        return aData;
    }

    public String getCategoria(){ return categoria; }

    public String getTablesContent(){ return tablesContent; }

    public void setInEvidenza(boolean inEvidenza) {
        this.inEvidenza = inEvidenza;
    }

    /**
     * Non-static inner class, so each Tag holds a reference to the Post that created it. The label
     * and value come from one "label::value" piece of the tags text.
     */
    public class Tag {

        protected String tagLabel;
        protected String tagValue;

        public Tag(String tagLabel, String tagValue) {
            this.tagLabel = tagLabel;
            this.tagValue = tagValue;
        }

        public String getTagLabel() {
            return tagLabel;
        }

        public String getTagValue() {
            return tagValue;
        }
    }

    /**
     * Built in parse from the lettered label_url and url slots, in slot order a through j.
     */
    public class Attachment {

        protected String label;
        protected String url;

        public Attachment(String label, String url) {

            this.label = label;
            this.url = url;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }
    }

}
