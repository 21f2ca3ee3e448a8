/*
 * Shows the detail screen of one post. The post arrives either directly through setPost or by
 * fetching a URL through setUrl. Each time a post is set, the registered listeners are told and
 * populateView fills the inflated layout. populateView does nothing until both a view and a post
 * exist, so it is called from both onViewCreated and setPost, and whichever happens last does the
 * rendering. It fills the map, header, like button, info rows, content modules, attachments,
 * prices and a child pager of description and gallery pages. The like state is kept in the liked
 * field and is re-read from the server after each render and after a login.
 */
package com.pelsavik.optimum.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelsavik.android.Callback;
import com.pelsavik.android.IObservable;
import com.pelsavik.android.UniqueIntGenerator;
import com.pelsavik.android.view.ViewPager;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.LoginActivityIntent;
import com.pelsavik.optimum.android.helper.ScrollableWebView;
import com.pelsavik.optimum.android.helper.images.ImageHolder;
import com.pelsavik.optimum.android.helper.posts.InfoHolder;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;
import com.pelsavik.optimum.android.vertical.EcommerceManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements IObservable so callers can register for the moment a post becomes available; a
 * listener registered after setPost has run is not told about that earlier post.
 */
public class PostDetailFragment extends Fragment implements IObservable<PostDetailFragment.Listener> {

    /**
     * Fired from setPost with the post just stored and this fragment, before the view is populated
     * with it.
     */
    public interface Listener {
        void onPostReady(Post post, PostDetailFragment fragment);
    }

    /**
     * Kept free of duplicates by registerListener and walked in insertion order by setPost.
     */
    private ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * Replaced by a new adapter on every populateView call, built from the current post.
     */
    private PostDetailPagerAdapter pagerAdapter;
    /**
     * Set for an iframe content module so onDestroy can destroy it; each such module overwrites
     * it, so it refers to the last one built.
     */
    private ScrollableWebView contentWebView;

    /**
     * Null until setPost runs; populateView and initMapIfNeeded return early while it is null.
     */
    private Post post;
    /**
     * Passed to every startLoadPost call made here; create sets it before setUrl so the first
     * fetch already uses it.
     */
    private boolean tokenRequired;
    /**
     * Source of the post when it is fetched rather than given; a null or empty value means
     * loadPost fetches nothing.
     */
    private String url;

    /**
     * Looked up again in each populateView call and given a fresh adapter by buildPageAdapter.
     */
    private ViewPager pager;

    /**
     * Request code for the login screen opened from the like button; a new value from
     * UniqueIntGenerator on each such tap, matched in onActivityResult, and 0 until the first one.
     */
    private int loginRequestCodeForLike;

    /**
     * Set from the server's liked flag after populateView and after a login, and flipped locally
     * by enableOrDisableLikeButton on each tap.
     */
    private boolean liked = false;

    /**
     * Public no-argument constructor, which the framework needs to recreate fragments; use create
     * to get a configured instance.
     */
    public PostDetailFragment() {}

    /**
     * Helper method to register a listener.
     *
     * @param listener the listener.
     */
    @Override
    public void registerListener(Listener listener) {
        // The contains check keeps a listener from being added twice, so it is notified once per
        // setPost.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Helper method to unregister a listener.
     *
     * @param listener the listener to be unregistered.
     */
    @Override
    public void unregisterListener(Listener listener) {
        // Removal uses equals, the same test registerListener uses to detect duplicates.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Order matters. The listener is registered first so the setPost call below already notifies
     * it, even with a null post. tokenRequired is set before setUrl so the fetch started there
     * uses it. setPost runs before setUrl so a fetched post later replaces the given one. The
     * fragment has no view yet, so populateView inside setPost returns early and rendering waits
     * for onViewCreated.
     */
    public static PostDetailFragment create(Post post, String url, boolean tokenRequired, Listener listener) {

        PostDetailFragment fragment = new PostDetailFragment();
        if (listener != null) {
            fragment.registerListener(listener);
        }
        fragment.setTokenRequired(tokenRequired);
        fragment.setPost(post);
        fragment.setUrl(url);

        return fragment;
    }

    /**
     * Convenience form with no token requirement and no listener.
     */
    public static PostDetailFragment create(Post post, String url) {
        return create(post, url, false, null);
    }

    /**
     * Only inflates the layout; filling happens in onViewCreated, where getView() is no longer
     * null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.post_detail, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When setPost already ran, as it does with create, this call renders the post; otherwise
        // populateView returns early and a later setPost renders it.
        populateView();
    }

    public void setTokenRequired(boolean tokenRequired) {
        this.tokenRequired = tokenRequired;
    }


    /**
     * Notifies listeners before rendering, and renders right away only if the view exists; it is
     * also the end of loadPost's response path.
     */
    public void setPost(Post post) {
        this.post = post;
        for(Listener listener : listeners) {
            listener.onPostReady(post, this);
        }
        populateView();
    }

    public void setUrl(String url) {
        this.url = url;
        // Every call starts a new fetch; with a null or empty url, loadPost does nothing.
        loadPost();
    }

    /**
     * Fetches the post JSON through OptimumProxy and hands the parsed Post to setPost. If the
     * response is null or Post.create returns null, the hosting activity is finished instead, as
     * long as the fragment is still attached.
     */
    private void loadPost(){
    if (url != null && !url.isEmpty()) {
        // Captured because inside the anonymous callback "this" refers to the callback, not the
        // fragment.
        final PostDetailFragment fragment = this;
        OptimumProxy optimumProxy = OptimumApplication.getInstance().getOptimumProxy();
        optimumProxy.startLoadPost(getActivity(), url, tokenRequired, new OptimumProxy.JsonResultCallback() {
            @Override
            public void call(JSONObject json) {
                // Logs the raw response, or the text null, at ASSERT priority.
                Log.println(Log.ASSERT, getClass().getSimpleName(), String.valueOf(json));
                if (json != null && json.optString("post_id") != null) {
                    Post post = Post.create(json);
                    if (post == null) {
                        // getActivity returns null once the fragment is detached, so finish is
                        // only attempted while attached.
                        if (fragment.getActivity() != null) fragment.getActivity().finish();
                    } else {
                        fragment.setPost(post);
                    }
                } else {
                    if (fragment.getActivity() != null) fragment.getActivity().finish();
                }
            }
        });
    }
}

    /**
     * Fills every section of the layout from post, showing or hiding each one from the post's
     * data. Containers are emptied before rows are added, so calling it again for a new post
     * replaces the old rows rather than appending to them.
     */
    private void populateView() {
        final View view = getView();
        if (view == null) {
            return;
        }
        if (post == null) {
            return;
        }

        // The map section is handled first and may start a map fragment transaction.
        initMapIfNeeded(view);

        // Inizializza tutte le property del post.
        ImageHolder cover = post.getCover();
        // With no cover, the image view is set to GONE so it takes no space.
        if (cover != null) {
            view.findViewById(R.id.post_detail_cover).setVisibility(View.VISIBLE);
            ((NetworkImageView) view.findViewById(R.id.post_detail_cover)).setImageUrl(cover.getUrl(), OptimumProxy.getInstance().getImageLoader());
        } else {
            view.findViewById(R.id.post_detail_cover).setVisibility(View.GONE);
        }


        ((TextView) view.findViewById(R.id.post_detail_title)).setText(post.getDetailTitle());

        // An empty subtitle hides its view so no blank line is left under the title.
        if (post.getDetailSubtitle().isEmpty()) {
            view.findViewById(R.id.post_detail_subtitle).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.post_detail_subtitle).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.post_detail_subtitle)).setText(post.getDetailSubtitle());
        }


        // The whole header is hidden only when logo, title and subtitle are all missing; otherwise
        // each part is shown or hidden on its own.
        if (post.getHeaderLogo() == null && post.getHeaderTitle().isEmpty() && post.getHeaderSubtitle().isEmpty()) {
            view.findViewById(R.id.post_detail_header).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.post_detail_header).setVisibility(View.VISIBLE);

            if (post.getHeaderLogo() != null) {
                ((NetworkImageView) view.findViewById(R.id.post_detail_header_logo)).setImageUrl(post.getHeaderLogo().getUrl(), OptimumProxy.getInstance().getImageLoader());
                view.findViewById(R.id.post_detail_header_logo).setVisibility(View.VISIBLE);
            } else {
                // aumento il margine tra il titolo e il logo.
                view.findViewById(R.id.post_detail_header_logo).setVisibility(View.GONE);

                // Converts 10dp to pixels. For example, at a density of 2.0 this gives 20 px, so
                // the titles get 40 px of left padding and 20 px at top and bottom.
                final int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

                view.findViewById(R.id.post_detail_header_titles).setPadding(padding * 2, padding, 0, padding);
            }

            if (!post.getHeaderTitle().isEmpty()) {
                ((TextView) view.findViewById(R.id.post_detail_header_title)).setText(post.getHeaderTitle());
                view.findViewById(R.id.post_detail_header_title).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.post_detail_header_title).setVisibility(View.GONE);
            }
            if (!post.getHeaderSubtitle().isEmpty()) {
                ((TextView) view.findViewById(R.id.post_detail_header_subtitle)).setText(post.getHeaderSubtitle());
                view.findViewById(R.id.post_detail_header_subtitle).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.post_detail_header_subtitle).setVisibility(View.GONE);
            }

        }

        final ImageView likeButton  = (ImageView) view.findViewById(R.id.post_detail_like_button);
        // Everything about liking is skipped when the layout has no like button.
        if (likeButton != null) {
            if (!post.getThisUrl().isEmpty()) {
                final PostDetailFragment fragment = this;
                // Fetches the post's own URL again to learn whether the current user likes it,
                // then sets both the icon and liked from the response's liked flag, defaulting to
                // false.
                OptimumProxy.getInstance().startLoadPost(getActivity(), post.getThisUrl(), tokenRequired, new OptimumProxy.JsonResultCallback() {
                    @Override
                    public void call(JSONObject currentPost) {
                        // isAdded guards the getResources calls, which need an attached fragment
                        // when the response arrives late.
                        if (fragment.isAdded()) {
                            if (currentPost != null) {
                                if (currentPost.optBoolean("liked", false)) {
                                    likeButton.setImageDrawable(getResources().getDrawable(R.drawable.o_like_filled));
                                    fragment.liked = true;
                                } else {
                                    likeButton.setImageDrawable(getResources().getDrawable(R.drawable.o_like));
                                    fragment.liked = false;
                                }
                            }
                        }
                    }
                });
            }

            final PostDetailFragment fragment = this;

            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the user is not logged in, the tap opens the login screen with a new
                    // request code and leaves the like state alone; onActivityResult continues
                    // from there. When logged in, the tap toggles the like directly.
                    if (!Subscriber.getInstance().isLogged()) {
                        LoginActivityIntent intent = new LoginActivityIntent(fragment.getActivity());
                        fragment.loginRequestCodeForLike = UniqueIntGenerator.getInstance().getUniqueId();
                        fragment.startActivityForResult(intent, fragment.loginRequestCodeForLike);
                    } else {
                        enableOrDisableLikeButton();
                    }
                }
            });
            RelativeLayout likeButtonContainer = (RelativeLayout) view.findViewById(R.id.post_detail_like_button_container);
            // The surrounding container forwards its taps to the button, so the larger area runs
            // the same logic.
            likeButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeButton.performClick();
                }
            });
        }


        // The pager gets a new adapter on each render; buildPageAdapter also decides whether it is
        // shown.
        pager = (ViewPager) view.findViewById(R.id.post_detail_pager);
        buildPageAdapter();

        // Each InfoHolder becomes one inflated row with a type label and a value, full width,
        // stacked in list order. The container is emptied first so repeated renders do not
        // duplicate rows.
        if (post.getInfo().size() <= 0) {
            view.findViewById(R.id.post_detail_info).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.post_detail_info).setVisibility(View.VISIBLE);
            ViewGroup infoContainer = (ViewGroup) view.findViewById(R.id.post_detail_info_container);
            infoContainer.setVisibility(View.VISIBLE);
            infoContainer.removeAllViews();
            LayoutInflater inflater = getActivity().getLayoutInflater();
            for(InfoHolder info : post.getInfo()) {

                // Inflated with a null parent, so the row's size comes from the MarginLayoutParams
                // passed to addView below.
                final View viewInfoItem = inflater.inflate(R.layout.post_info_item, null);
                ((TextView) viewInfoItem.findViewById(R.id.post_info_item_type)).setText(info.getType(getResources()));
                ((TextView) viewInfoItem.findViewById(R.id.post_info_item_value)).setText(info.getValue());

                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                infoContainer.addView(viewInfoItem, lp);
            }
        }

        // Each content item is itself a Post. A cover image takes precedence over the description.
        // Otherwise, a description containing an iframe tag goes to a JavaScript-enabled web view,
        // and any other description is shown as plain text.
        if (post.getContents().size() <= 0) {
            view.findViewById(R.id.post_detail_contents).setVisibility(View.GONE);
        } else {
            ViewGroup contentsContainer = (ViewGroup) view.findViewById(R.id.post_detail_contents);
            contentsContainer.setVisibility(View.VISIBLE);
            contentsContainer.removeAllViews();
            LayoutInflater inflater = getActivity().getLayoutInflater();
            for(Post content : post.getContents()) {
                final LinearLayout viewContentItem = (LinearLayout) inflater.inflate(R.layout.post_content_item, null);
                ((TextView) viewContentItem.findViewById(R.id.post_content_item_title)).setText(content.getTitle());

                // Le descrizioni con iframe vengono mostrate in una WebView.
                if (content.getCover() != null) {
                    viewContentItem.findViewById(R.id.post_content_item_description).setVisibility(View.GONE);
                    viewContentItem.findViewById(R.id.post_content_item_divider).setVisibility(View.GONE);

                    NetworkImageView contentImage = (NetworkImageView) viewContentItem.findViewById(R.id.post_content_item_image);
                    contentImage.setVisibility(View.VISIBLE);
                    contentImage.setImageUrl(content.getCover().getUrl(), OptimumProxy.getInstance().getImageLoader());
                }
                else {
                    // Lower-casing first makes the test match <IFRAME as well as <iframe.
                    if (content.getDescription().toLowerCase().contains("<iframe")) {

                        viewContentItem.findViewById(R.id.post_content_item_description).setVisibility(View.GONE);
                        viewContentItem.findViewById(R.id.post_content_item_divider).setVisibility(View.GONE);

                        contentWebView = (ScrollableWebView) viewContentItem.findViewById(R.id.post_content_item_webview);
                        contentWebView.setVisibility(View.VISIBLE);

                        contentWebView.setVerticalScrollBarEnabled(true);
                        contentWebView.getSettings().setJavaScriptEnabled(true);
                        // loadData renders the description HTML directly, with no base URL.
                        contentWebView.loadData(content.getDescription(), "text/html; charset=utf-8", "UTF-8");

                    } else {
                        ((TextView) viewContentItem.findViewById(R.id.post_content_item_description)).setText(content.getDescription());
                    }
                }

                // Each module gets a bottom margin from post_detail_module_marginBottom to space
                // it from the next one.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.post_detail_module_marginBottom));
                contentsContainer.addView(viewContentItem, lp);


                // disegna diversamente per far vedere quali contenuti sono evidenzati.
                if (content.isInEvidenza()) {
                    // Highlighted items get an accent-coloured title and frame with panel-coloured
                    // title text, and their divider is hidden.
                    viewContentItem.findViewById(R.id.post_content_item_title).setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    ((TextView) viewContentItem.findViewById(R.id.post_content_item_title)).setTextColor(getResources().getColor(R.color.colorPanelBackground));
                    viewContentItem.findViewById(R.id.post_content_item_frame).setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    viewContentItem.findViewById(R.id.post_content_item_divider).setVisibility(View.GONE);
                }
            }
        }

        // Each attachment becomes a tappable HTML link plus an icon chosen from its URL. A URL
        // containing http first gets the external-link icon. A video host (youtube.com, youtu.be
        // or vimeo.com) then overrides it with the video icon; for example, an https youtu.be link
        // ends with the video icon. A URL containing pdf triggers a server check that either shows
        // the PDF icon or hides the icon.
        if (post.getAttachments().size() <= 0) {
            view.findViewById(R.id.post_detail_attachments).setVisibility(View.GONE);
        } else {
            ViewGroup attachmentsContainer = (ViewGroup) view.findViewById(R.id.post_detail_attachments_container);
            attachmentsContainer.setVisibility(View.VISIBLE);
            attachmentsContainer.removeAllViews();
            LayoutInflater inflater = getActivity().getLayoutInflater();
            for(final Post.Attachment attachment : post.getAttachments()) {
                final LinearLayout attachmentItem = (LinearLayout) inflater.inflate(R.layout.post_attachment_item, null);
                // Label and URL are joined into an anchor tag; Html.fromHtml turns it into a link
                // span, and LinkMovementMethod makes that span respond to taps.
                String anchor = "<a href=\"" + attachment.getUrl() + "\">" + attachment.getLabel() + "</a>\n";

                final TextView anchorView = (TextView)attachmentItem.findViewById(R.id.post_attachment_item_anchor);
                anchorView.setText(Html.fromHtml(anchor));
                anchorView.setMovementMethod(LinkMovementMethod.getInstance());

                final ImageView image = (ImageView) attachmentItem.findViewById(R.id.post_attachment_item_image);
                // SRC_ATOP tints whichever icon ends up here with textColorPrimaryDark while
                // keeping its shape.
                image.setColorFilter(getResources().getColor(R.color.textColorPrimaryDark), android.graphics.PorterDuff.Mode.SRC_ATOP);
                if (attachment.getUrl().toLowerCase().contains("http") || attachment.getUrl().toLowerCase().contains("https"))
                    image.setImageDrawable(getResources().getDrawable(R.drawable.o_external_link));
                if (attachment.getUrl().toLowerCase().contains("youtube.com") || attachment.getUrl().toLowerCase().contains("vimeo.com") || attachment.getUrl().toLowerCase().contains("youtu.be")) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.o_video_camera));
                } else if (attachment.getUrl().toLowerCase().contains("pdf")) {

                    final PostDetailFragment fragment = this;

                    // isPDF answers through a callback, so the result is applied on the UI thread
                    // and only while the fragment is still attached; a false result hides the
                    // icon.
                    OptimumProxy.getInstance().isPDF(attachment.getUrl(), new Callback<Boolean>() {
                        @Override
                        public void call(final Boolean isPDF) {
                            if (fragment.isAdded()) {
                                fragment.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isPDF)
                                            image.setImageDrawable(getResources().getDrawable(R.drawable.o_pdf));
                                        else
                                            image.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    });
                }

                // A tap on the icon is forwarded as a click on the anchor text view.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        anchorView.performClick();
                    }
                });

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Here the margin goes on top, spacing each attachment from the one above it.
                lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.post_detail_module_marginBottom), 0, 0);
                attachmentsContainer.addView(attachmentItem, lp);


            }
        }


        // Gestisci il prezzo.
        EcommerceManager ecommerceManager = OptimumApplication.getInstance().getEcommerceManager();
        Float price = post.getPrice();
        Float calculatedPrice = post.getCalculatedPrice();
        // Prices show only when the ecommerce manager allows it and both the price and the
        // calculated price exist; otherwise both price views are hidden.
        if( ecommerceManager.showPrice() && price!=null && calculatedPrice!=null ) {
            TextView priceView = (TextView) view.findViewById(R.id.post_detail_price);
            TextView calculatedPriceView = (TextView) view.findViewById(R.id.post_detail_calculated_price);
            // Float.equals compares values. With 10.0 and 10.0, only the calculated price is
            // shown. With 12.0 and 10.0, both are shown, and the first may be struck through when
            // strikePrice says so.
            if (price.equals(calculatedPrice)) {
                priceView.setVisibility(View.GONE);
                calculatedPriceView.setVisibility(View.VISIBLE);
                calculatedPriceView.setText(ecommerceManager.formatSecondPrice(calculatedPrice, price));
            } else {
                priceView.setVisibility(View.VISIBLE);
                calculatedPriceView.setVisibility(View.VISIBLE);
                priceView.setText(ecommerceManager.formatPrice(price, calculatedPrice));
                if (ecommerceManager.strikePrice())
                    priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                calculatedPriceView.setText(ecommerceManager.formatSecondPrice(calculatedPrice, price));
            }

            // Nascondine uno dei 2 nel caso fosse 0.
            if (price == 0.0F) {
                // The comparison unboxes the Float, so a zero price hides its view even after the
                // branch above showed it.
                priceView.setVisibility(View.GONE);
            }

            // Nascondine uno dei 2 nel caso fosse 0.
            if (calculatedPrice == 0.0F) {
                // If both values are 0, neither price view remains visible.
                calculatedPriceView.setVisibility(View.GONE);
            }

        }
        else {
            view.findViewById(R.id.post_detail_price).setVisibility(View.GONE);
            view.findViewById(R.id.post_detail_calculated_price).setVisibility(View.GONE);

        }
    }

    /**
     * Dopo il login, aggiorna lo stato del like del post.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful result for the like button's login request, and only if the
        // user is now logged in and the view exists. The like state is then re-read from the
        // server rather than toggled, so the tap that led to the login does not itself like the
        // post.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == loginRequestCodeForLike) {

                if (Subscriber.getInstance().isLogged()) {
                    if (getView() != null) {
                        final ImageView likeButton  = (ImageView) getView().findViewById(R.id.post_detail_like_button);
                        if (!post.getThisUrl().isEmpty()) {
                            final PostDetailFragment fragment = this;
                            OptimumProxy.getInstance().startLoadPost(getActivity(), post.getThisUrl(), tokenRequired, new OptimumProxy.JsonResultCallback() {
                                @Override
                                public void call(JSONObject currentPost) {
                                    if (currentPost != null && fragment.isAdded()) {
                                        if (currentPost.optBoolean("liked", false)) {
                                            likeButton.setImageDrawable(getResources().getDrawable(R.drawable.o_like_filled));
                                            fragment.liked = true;
                                        } else {
                                            likeButton.setImageDrawable(getResources().getDrawable(R.drawable.o_like));
                                            fragment.liked = false;
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }


    /**
     * Flips the icon and liked at once, then re-reads the post from the server. The server's liked
     * flag, not the local one, decides whether unlike_url or like_url is posted through
     * startSubscriberRequest, and the icon is set to the state that request produces. For example,
     * if the server says liked is true, the icon becomes the empty heart and unlike_url is posted.
     */
    private void enableOrDisableLikeButton() {
        if (getView() != null) {
            final ImageView likeButton = (ImageView) getView().findViewById(R.id.post_detail_like_button);

            if (liked) {
                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.o_like));
                liked = false;
            } else {
                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.o_like_filled));
                liked = true;
            }

            if (!post.getThisUrl().isEmpty()) {
                OptimumProxy.getInstance().startLoadPost(getActivity(), post.getThisUrl(), tokenRequired, new OptimumProxy.JsonResultCallback() {
                    @Override
                    public void call(JSONObject currentPost) {
                        if (currentPost != null) {

                            String url;
                            boolean currentState;
                            if (currentPost.optBoolean("liked", false)) {
                                // The response may arrive after the fragment is detached, so the
                                // icon is changed only while it is added; the request below is
                                // sent either way.
                                if (PostDetailFragment.this.isAdded()) {
                                    likeButton.setImageDrawable(getResources().getDrawable(R.drawable.o_like));
                                }
                                url = currentPost.optString("unlike_url");
                                currentState = true;
                            }
                            else {
                                if (PostDetailFragment.this.isAdded()) {
                                    likeButton.setImageDrawable(getResources().getDrawable(R.drawable.o_like_filled));
                                }
                                url = currentPost.optString("like_url");
                                currentState = false;
                            }
                            // Keeps the pre-request state in a final variable so the inner
                            // response callback can read it.
                            final boolean z = currentState;

                            OptimumProxy.getInstance().startSubscriberRequest(getActivity(), url, new OptimumProxy.JsonResultCallback() {
                                @Override
                                public void call(JSONObject post) {
                                    if (post.optBoolean("liked") == !z) {
                                    }
                                }
                            }, Request.Method.POST, null);
                        }
                    }
                });

            }
        }
    }

    private void buildPageAdapter() {
        // Uses this fragment's child fragment manager, and hides the pager when the post yields
        // no pages, showing it otherwise.
        pagerAdapter = new PostDetailPagerAdapter(getChildFragmentManager(), getResources(), post);
        pager.setAdapter(pagerAdapter);
        // With no description and no gallery images the adapter has zero pages, and the pager is
        // removed from the layout.
        if (pagerAdapter.getCount() <= 0) {
            pager.setVisibility(View.GONE);
        } else {
            pager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the map section only when the post has a position. The address subtitle is hidden when
     * the address is empty, and the directions button opens driving directions.
     */
    private void initMapIfNeeded(final View view) {
        if (view == null) {
            return;
        }
        if (post == null) {
            return;
        }

        if (post.getPosition() == null) {
            view.findViewById(R.id.post_detail_map).setVisibility(View.GONE);
        } else {

            View mapContainer = view.findViewById(R.id.post_detail_map);
            if (post.getAddress().isEmpty()) {
                view.findViewById(R.id.post_detail_map_subtitle).setVisibility(View.GONE);
            } else {
                ((TextView)view.findViewById(R.id.post_detail_map_subtitle)).setText(post.getAddress());
            }

            mapContainer.setVisibility(View.VISIBLE);
            loadGoogleMapFragment();

            ImageView getDirectionsButton = (ImageView)view.findViewById(R.id.post_detail_map_get_directions_button);
            getDirectionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the destination from the position. For example, latitude 45.5 and
                    // longitude 9.2 give the query &daddr=45.5,9.2&dirflg=d, where dirflg=d asks
                    // for driving directions.
                    final String desLocation = ("&daddr=" + post.getPosition().getLatitude() + "," + post.getPosition().getLongitude());
                    Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?" + desLocation + "&dirflg=d");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Limited to the Google Maps app package; resolveActivity returns null when no
                    // installed app can handle the intent, and then the tap does nothing.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                }
            });
        }
    }

    /**
     * Creates a new full (non-lite) map fragment centred on the post at zoom 16, with scroll and
     * zoom gestures disabled. Once the map is ready, it adds a marker titled with the header title
     * and subtitle.
     */
    private void loadGoogleMapFragment()
    {
        GoogleMapOptions googleMapOptions = new GoogleMapOptions();

        googleMapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMapOptions.liteMode(false);
        googleMapOptions.zOrderOnTop(true);
        googleMapOptions.scrollGesturesEnabled(false);
        googleMapOptions.zoomGesturesEnabled(false);

        CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(post.getPosition().getLatLng(), 16);
        googleMapOptions.camera(cameraPosition);

        SupportMapFragment mapFragment = SupportMapFragment.newInstance(googleMapOptions);

        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setIndoorEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);

                CameraPosition cameraPosition = googleMap.getCameraPosition();

                MarkerOptions mo = new MarkerOptions();
                mo.position(post.getPosition().getLatLng());
                mo.title(post.getHeaderTitle());
                mo.snippet(post.getHeaderSubtitle());
                googleMap.addMarker(mo);
                // Re-centres on the marker position; moving with newLatLng keeps the zoom of 16
                // set in the options.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(post.getPosition().getLatLng()));
            }
        });

        // The map fragment is placed through the activity's fragment manager in the map container
        // of this layout, replacing any map shown there before.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.post_detail_map_container, mapFragment);
        // commit schedules the transaction, so the map appears once the activity's fragment
        // manager executes it.
        ft.commit();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the content web view, if one was built, when the fragment is destroyed.
        if (contentWebView !=null) {
            contentWebView.destroy();
        }
    }

    /**
     * Builds its page list once, in the constructor: an optional description page first, then an
     * optional gallery page. Titles are kept in a parallel list, so index i of fragments matches
     * index i of titles. getItem hands back these pre-built instances rather than creating new
     * ones.
     */
    public class PostDetailPagerAdapter extends FragmentStatePagerAdapter {

        private Resources res;
        private Post post;
        private ArrayList<Fragment> fragments;
        private ArrayList<String> titles;

        public PostDetailPagerAdapter(FragmentManager fm, Resources res, Post post) {
            super(fm);
            this.res = res;
            this.post = post;

            this.fragments = new ArrayList<>();
            this.titles = new ArrayList<>();

            // Aggiungo il Fragment per la Descrizione.
            if (!this.post.getDescription().isEmpty()) {
                // The extra true argument is passed only when the post has no info, contents,
                // position or attachments.
                if (this.post.getInfo().size() <= 0 && this.post.getContents().size() <= 0 && this.post.getPosition() == null && this.post.getAttachments().size() <= 0) {
                    fragments.add(DescriptionFragment.createInstance(this.post.getTitle(), this.post.getDescription(), true));
                }
                else {
                    fragments.add(DescriptionFragment.createInstance(this.post.getTitle(), this.post.getDescription()));
                }

                // The tab title is upper-cased using the locale of the current configuration.
                titles.add(this.res.getString(R.string.descrizione).toUpperCase(this.res.getConfiguration().locale));
            }

            // Aggiungo il Fragment per la Gallery.
            if (this.post.getGallery() != null && this.post.getGallery().getImages().size() > 0) {
                fragments.add(GalleryThumbsFragment.createInstance(this.post.getGallery()));

                titles.add(this.res.getString(R.string.foto).toUpperCase(this.res.getConfiguration().locale));
            }

        }

        @Override
        public Fragment getItem(int position) {
            // Positions run from 0 to getCount() minus 1, matching the order in which pages were
            // added above.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same index as getItem, because titles and fragments were filled together.
            return titles.get(position);
        }
    }
}
