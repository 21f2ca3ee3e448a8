/*
 * Lists the user's notifications and lets a row's badge open linked content and mark the
 * notification as read. The proxy returns a JSON array; toMap turns each object into a row with a
 * title, a date subtitle and an optional badge, keeping the source object as the row's tag. A
 * badge tap queues its id in a delayed task, so taps close together go out in one mark-as-read
 * request. That request's JSON array response repopulates the list through the same
 * populateNotifiche path as the first load.
 */
package com.pelsavik.optimum.android.fragment;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavik.android.AsyncTaskWithTag;
import com.pelsavik.android.TagHashMap;
import com.pelsavik.android.listview.SectionedListAdapter;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.PostContentIntent;
import com.pelsavik.optimum.android.helper.menu.MenuType;
import com.pelsavik.optimum.android.helper.posts.Post;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificheFragment extends Fragment {

    private ListView list;
    private SectionedListAdapter<JSONObject> adapter;
    private View loader;
    private View emptyText;

    /**
     * Pending delayed mark-as-read task; its tag is the list of ids gathered so far, which the
     * next task takes over when a new tap cancels this one.
     */
    private AsyncTaskWithTag<ArrayList<Integer>, Void, Void, Void> markAsReadTask;

    public static Fragment create() {
        NotificheFragment notificheFragment = new NotificheFragment();
        return notificheFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notifiche_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.loader = view.findViewById(R.id.notifiche_layout_loader);
        this.loader.setVisibility(View.VISIBLE);
        this.emptyText = view.findViewById(R.id.notifiche_layout_empty_text);
        this.loader.setVisibility(View.GONE);

        this.list = (ListView) view.findViewById(R.id.notifiche_layout_list);
        this.list.setClickable(true);
        // Stays hidden until populateNotifiche receives a non-empty array.
        this.list.setVisibility(View.GONE);

        this.adapter = new SectionedListAdapter<>(
                getActivity(),
                R.layout.menu_list_item,
                new String[]{"title", "subtitle", "badge"},
                new int[]{R.id.menu_list_item_title, R.id.menu_list_item_subtitle, R.id.menu_list_item_badge}
        );
        // These keys' views are registered for hiding on null values; toMap sets only title,
        // subtitle and badge, and badge is null unless the payload has a pushpath.
        this.adapter.hideOnNullValues(
                new String[]{"icon", "image_url", "full_bottom_row", "partial_bottom_row", "footer", "badge", "play", "pause"},
                new int[]{R.id.menu_list_item_icon, R.id.menu_list_item_image, R.id.menu_list_item_full_bottom_row, R.id.menu_list_item_partial_bottom_row, R.id.menu_list_item_footer, R.id.menu_list_item_badge, R.id.menu_list_item_play, R.id.menu_list_item_pause}
        );

        this.adapter.addOnRowViewBuiltListener(new SectionedListAdapter.OnRowViewBuiltListener<JSONObject>() {
            @Override
            public void call(View view, TagHashMap<JSONObject> item) {
                TextView note = (TextView) view.findViewById(R.id.menu_list_item_title);
                note.setMaxLines(12);
                JSONObject tag = item.getTag();
                // Unread rows are bold; a missing read field gives 0 through optInt, so it also
                // shows as unread.
                note.setTypeface(null, tag.optInt("read") == 0 ? Typeface.BOLD : Typeface.NORMAL);
                TextView badge = (TextView) view.findViewById(R.id.menu_list_item_badge);
                badge.setAllCaps(true);
            }
        });
        final NotificheFragment fragment = this;
        this.adapter.setOnInnerViewClickListener(new int[]{R.id.menu_list_item_badge}, new SectionedListAdapter.OnInnerViewClickListener<JSONObject>() {
            @Override
            public void onClick(View container, View view, TagHashMap<JSONObject> item) {
                if (R.id.menu_list_item_badge == container.getId()) {
                    JSONObject notifyJson = item.getTag();
                    // A missing notify_id gives -1 and skips the mark-as-read request, while the
                    // pushpath link below still opens.
                    int notify_id = notifyJson.optInt("notify_id", -1);
                    if (notify_id >= 0) {
                        fragment.startMarkAsReadTask(notify_id);
                    }
                    JSONObject payload = fragment.readNotifyPayload(notifyJson);
                    String pushpath = payload.optString("pushpath", "");
                    // An empty pushpath, including one from a missing or unparsable payload, opens
                    // nothing.
                    if (!pushpath.isEmpty() && fragment.getActivity() != null) {
                        PostContentIntent intent = new PostContentIntent(fragment.getActivity(), MenuType.DETAIL_GALLERY, pushpath, null);
                        fragment.getActivity().startActivity(intent);
                    }
                }
            }
        });
        this.list.setAdapter(adapter);

        OptimumProxy proxy = OptimumApplication.getInstance().getOptimumProxy();

        proxy.startLoadNotifiche(getActivity(), new OptimumProxy.JsonArrayResultCallback() {
            @Override
            public void call(JSONArray json) {
                fragment.populateNotifiche(json);
            }
        });
    }

    /**
     * Batches taps: the previous task is cancelled and its id list carried over before the new id
     * is added. For example, taps on ids 5 and 7 within 400 ms cancel the first task, and the
     * second sends [5, 7]. A cancelled AsyncTask does not run onPostExecute, so only the last task
     * reaches callMarkAsRead.
     */
    private void startMarkAsReadTask(int notify_id) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (markAsReadTask != null) {
            ids = markAsReadTask.getTag();
            markAsReadTask.cancel(true);
        }
        ids.add(notify_id);
        final NotificheFragment fragment = this;
        // short delay so that quick successive clicks are batched into one request
        markAsReadTask = new AsyncTaskWithTag<ArrayList<Integer>, Void, Void, Void>(ids) {
            @Override
            protected Void doInBackground(Void... params) {
                // cancel(true) interrupts this sleep; the empty catch lets doInBackground return
                // at once.
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void item) {
                // onPostExecute runs on the main thread, so callMarkAsRead can change views.
                fragment.callMarkAsRead(this.getTag());
            }
        };
        // The thread-pool executor keeps this sleep from queueing behind other AsyncTasks on the
        // default serial executor.
        markAsReadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void callMarkAsRead(ArrayList<Integer> notifyIds) {
        // Skips the request once the fragment is detached, since the activity is passed to the
        // proxy.
        if (this.getActivity() != null) {
            // The loader stays visible until populateNotifiche handles the response.
            this.loader.setVisibility(View.VISIBLE);

            final NotificheFragment fragment = this;
            OptimumProxy.getInstance().startMarkNotificationsAsRead(this.getActivity(), notifyIds, new OptimumProxy.JsonArrayResultCallback() {
                @Override
                public void call(JSONArray json) {
                    fragment.populateNotifiche(json);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Nothing happens once the fragment is detached, since its rows need its resources. A
     * non-empty array replaces all rows, and the view update is posted to the UI thread. A null or
     * empty array shows the empty text and changes the views directly.
     */
    private void populateNotifiche(JSONArray json) {
        if (this.getActivity() == null) {
            return;
        }
        if (json != null && json.length() > 0) {
            this.adapter.clear();

        // Entries that are not JSON objects are skipped rather than added as empty rows.
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonObject = json.optJSONObject(i);
            if (jsonObject != null) {
                this.adapter.add(this.toMap(jsonObject));
            }
        }

            final NotificheFragment fragment = this;
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.adapter.notifyDataSetChanged();
                    fragment.emptyText.setVisibility(View.GONE);
                    fragment.list.setVisibility(View.VISIBLE);
                    fragment.loader.setVisibility(View.GONE);
                }
            });
        } else {
            this.emptyText.setVisibility(View.VISIBLE);
            this.list.setVisibility(View.GONE);
            this.loader.setVisibility(View.GONE);
        }
    }

    /**
     * Parses payload_android, a JSON object stored as a string, and returns an empty object when
     * it is missing or does not parse, so callers can use optString on the result without a null
     * check.
     */
    private JSONObject readNotifyPayload(JSONObject json) {
        String payloadJsonString = json.optString("payload_android", "");
        JSONObject payloadJson = new JSONObject();
        if (!payloadJsonString.isEmpty()) {
            try {
                payloadJson = new JSONObject(payloadJsonString);
            } catch (JSONException e) {

            }
        }
        return payloadJson;
    }

    /**
     * The raw JSON is kept as the tag so the row and click listeners can read read, notify_id and
     * the payload.
     */
    private TagHashMap<JSONObject> toMap(JSONObject json) {
        if (json == null) {
            return null;
        }

        TagHashMap<JSONObject> map = new TagHashMap<>();
        map.setTag(json);

        // Text falls back from message to message_en to message_it, and stays empty if none is
        // set.
        String message = json.optString("message", "");
        if (message.isEmpty()) {
            message = json.optString("message_en", "");
        }
        if (message.isEmpty()) {
            message = json.optString("message_it", "");
        }
        map.put("title", message);

        String created = json.optString("created", "");
        // Post.DateFormatter parses the value, which is then shown as dd/MM/yyyy HH:mm; if parsing
        // fails the raw string is shown unchanged.
        if (!created.isEmpty()) {
            try {
                Date createdDate = Post.DateFormatter.parse(created);
                created =  new SimpleDateFormat("dd/MM/yyyy HH:mm").format(createdDate);
            } catch (ParseException e) {

            }
        }

        map.put("subtitle", created);

        // Set explicitly to null so the badge view is hidden when no pushpath exists.
        map.put("badge", null);

        JSONObject payload = this.readNotifyPayload(json);

        String pushpath = payload.optString("pushpath", "");
        if (!pushpath.isEmpty()) {
            // getResources needs an attached fragment, which populateNotifiche checks before
            // calling this.
            map.put("badge", getResources().getString(R.string.open));
        }

        return map;
    }
}
