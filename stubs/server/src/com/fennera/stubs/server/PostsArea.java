// Stand-in for the app's backend: the client's posts (lists, one post, likes).
package com.fennera.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The posts of State.posts (posts.json):
 * <ul>
 * <li>GET|POST clienti/{id}/contenuti[?categoria=][&products_ids=]: the posts held (of that category; tied to
 * one of those products, see EcommerceArea);</li>
 * <li>GET|POST contenuti/{post_id}: one post (unknown: POST_NOT_FOUND), with liked, like_url and
 * unlike_url for the subscriber;</li>
 * <li>POST contenuti/{post_id}/like and /unlike: records or drops the subscriber's like and moves the
 * post's like_count; they need the subscriber's session (INVALID_SESSION otherwise).</li>
 * </ul>
 * Every post goes out with its this_url (the URL of its own call) and, when the call names a
 * subscriber, whether that subscriber likes it. A call that carries a session_token is refused
 * unless it is that subscriber's session; a GET names the subscriber by subscriber_id alone, as the
 * app sends it. A post of posts.json may list in "liked_by" the subscribers who like it from the
 * start (already counted in its like_count); that list is kept here and never sent.
 */
final class PostsArea implements Area {

    /** Seed field of posts.json: the subscriber_ids who like the post (counted in its like_count). */
    private static final String LIKED_BY = "liked_by";

    private final State state;
    /** post_id -> the subscribers who like it. */
    private final Map<Integer, Set<Integer>> likes = new HashMap<>();

    PostsArea(State state) {
        this.state = state;
        for (JsonObject post : state.posts) {
            JsonElement likedBy = post.remove(LIKED_BY);
            if (likedBy != null) {
                Set<Integer> likers = new HashSet<>();
                for (JsonElement subscriberId : likedBy.getAsJsonArray()) {
                    likers.add(subscriberId.getAsInt());
                }
                likes.put(post.get("post_id").getAsInt(), likers);
            }
        }
    }

    @Override
    public void register(Router router) {
        router.getOrPost("clienti/{id}/contenuti", this::posts);
        router.getOrPost("contenuti/{id}", this::post);
        router.post("contenuti/{id}/like", request -> like(request, true));
        router.post("contenuti/{id}/unlike", request -> like(request, false));
    }

    private Reply posts(Request request) {
        if (request.intParam("id", "CLIENT_NOT_FOUND") != state.clientId()) {
            throw new Refusal("CLIENT_NOT_FOUND", "No client with id " + request.param("id"));
        }
        Integer subscriberId = subscriber(request, false);
        String categoria = request.query("categoria");
        String productsIds = request.query("products_ids");
        List<JsonElement> found = new ArrayList<>();
        for (JsonObject post : state.posts) {
            JsonElement c = post.get("categoria");
            if ((categoria == null || (c != null && c.isJsonPrimitive() && categoria.equals(c.getAsString())))
                    && (productsIds == null || EcommerceArea.tiedToProducts(post, productsIds))) {
                found.add(outgoing(post, subscriberId, request.lang()));
            }
        }
        return Reply.ok(State.array(found));
    }

    private Reply post(Request request) {
        JsonObject post = find(request);
        Integer subscriberId = subscriber(request, false);
        JsonObject result = outgoing(post, subscriberId, request.lang());
        String url = thisUrl(post);
        result.addProperty("like_url", url + "/like");
        result.addProperty("unlike_url", url + "/unlike");
        return Reply.ok(result);
    }

    /** Adds or removes the subscriber's like; liking twice or unliking a post not liked changes nothing. */
    private Reply like(Request request, boolean liked) {
        JsonObject post = find(request);
        int subscriberId = subscriber(request, true);
        int postId = post.get("post_id").getAsInt();
        Set<Integer> likers = likes.get(postId);
        if (likers == null) {
            likers = new HashSet<>();
            likes.put(postId, likers);
        }
        boolean changed = liked ? likers.add(subscriberId) : likers.remove(subscriberId);
        int count = post.has("like_count") ? post.get("like_count").getAsInt() : 0;
        if (changed) {
            count = Math.max(0, count + (liked ? 1 : -1));
            post.addProperty("like_count", count);
        }
        JsonObject result = new JsonObject();
        result.addProperty("post_id", postId);
        result.addProperty("liked", liked);
        result.addProperty("like_count", count);
        return Reply.ok(result);
    }

    private JsonObject find(Request request) {
        int id = request.intParam("id", "POST_NOT_FOUND");
        for (JsonObject post : state.posts) {
            JsonElement postId = post.get("post_id");
            if (postId != null && postId.getAsInt() == id) {
                return post;
            }
        }
        throw new Refusal("POST_NOT_FOUND", "No post with id " + id);
    }

    /**
     * The subscriber the call is made for: the one whose session it carries (State.requireSubscriber),
     * else the subscriber_id it names; null when it names none and none is required.
     */
    private Integer subscriber(Request request, boolean required) {
        String token = request.field("session_token");
        if (required || (token != null && !token.isEmpty())) {
            state.requireSubscriber(request);
        }
        return request.intField("subscriber_id");
    }

    private JsonObject outgoing(JsonObject post, Integer subscriberId, String lang) {
        JsonObject copy = State.localized(post, lang).getAsJsonObject();
        copy.addProperty("this_url", thisUrl(post));
        if (subscriberId != null) {
            Set<Integer> likers = likes.get(post.get("post_id").getAsInt());
            copy.addProperty("liked", likers != null && likers.contains(subscriberId));
        }
        return copy;
    }

    private String thisUrl(JsonObject post) {
        return state.baseUrl + "/contenuti/" + post.get("post_id").getAsInt();
    }
}
