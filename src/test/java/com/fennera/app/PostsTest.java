/*
 * Robolectric tests that go from the Home menu into the post screens and check what they show
 * against the server's posts. They cover the dated events list, a post's detail (info rows,
 * attachments, thumbnails, likes, sharing) and the news mosaic with search, sorting and tag
 * filters. Each test reaches its screen through open, which starts the app, taps a Home row and
 * takes the activity that row started. Content loads asynchronously, so tests poll with waitUntil
 * before asserting. Tests that change server posts do it under the lock on server.state() and
 * restore the old value in a finally block, so later tests see the original data.
 */
package com.fennera.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.ElencoPostsActivity;
import com.pelsavik.optimum.android.activity.FullDescriptionActivity;
import com.pelsavik.optimum.android.activity.FullScreenGalleryActivity;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.activity.LoginActivity;
import com.pelsavik.optimum.android.activity.MosaicActivity;
import com.pelsavik.optimum.android.activity.PostDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostsTest extends AppTestCase {

    @Test
    public void tableListsPostsByDateAndOpensTheOneTapped() {
        // open hands back the screen before its rows have loaded, so the test waits until the menu
        // holds at least one title before comparing the whole list.
        final ElencoPostsActivity events = open("Events", ElencoPostsActivity.class);
        waitUntil("the events list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menuTitles(events).size() > 0;
            }
        });
        // Date headings are rows of their own, each followed by that day's posts, with the newest
        // day first; the middle day holds two posts, so it heads two rows.
        assertEquals(Arrays.asList("06 June 2026", "Cheese festival", "16 May 2026", "Cheese tasting", "Saturday market",
                "25 April 2026", "Cheese contest: results"), menuTitles(events));

        clickMenu(events, "Saturday market");
        // Frames are drawn so that whatever the tap set moving runs on before the content pane is
        // read.
        drawFrames(events);
        waitUntil("the tapped event", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(events.findViewById(R.id.elenco_sedi_content)).contains("Saturday market");
            }
        });
    }

    @Test
    public void detailShowsTitleInfoRowsAndAttachmentKinds() {
        final PostDetailActivity detail = openAboutUs();

        List<String> info = texts(detail.findViewById(R.id.post_detail_info_container));
        // Info rows come as label and value pairs: phone, email, then one url label for each link,
        // so the url label appears twice with a different value after each.
        assertEquals(Arrays.asList(detail.getString(R.string.post_detail_info_phone), "+39 0123 456789",
                detail.getString(R.string.post_detail_info_email), "info@fennera.example",
                detail.getString(R.string.post_detail_info_url), "https://fennera.example",
                detail.getString(R.string.post_detail_info_url), "https://fennera.example/bottega"), info);
        // The first attachment only gets its PDF icon once a check finishes, so the test waits for
        // it; attachmentIcons reports a hidden icon as 0, so an unfinished row would not match.
        waitUntil("the PDF check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return attachmentIcons(detail).get(0) == R.drawable.o_pdf;
            }
        });
        // The three attachments keep the post's order: a PDF, an external link and a video.
        assertEquals(Arrays.asList(R.drawable.o_pdf, R.drawable.o_external_link, R.drawable.o_video_camera), attachmentIcons(detail));
    }

    @Test
    public void resultsShowAsTableAndShareTheirLink() throws Exception {
        // Here the results are the newest event, so the screen shows their table before anything is tapped.
        JsonObject results = serverPost(24);
        // Keeps the original date so the finally block can put it back.
        String held;
        synchronized (server.state()) {
            held = results.get("da_data").getAsString();
            results.addProperty("da_data", "2026-07-04 15:00:00");
        }
        try {
            final ElencoPostsActivity events = open("Events", ElencoPostsActivity.class);
            waitUntil("the results table shown first", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    WebView table = firstOf(events.findViewById(R.id.elenco_sedi_content), WebView.class);
                    // The results table is a WebView filled through loadDataWithBaseURL, so the
                    // last data it was given must name an entry of the results.
                    return table != null && shadowOf(table).getLastLoadDataWithBaseURL().data.contains("Alpe Rossa");
                }
            });
            // The share dialog lists only apps that accept ACTION_SEND, so a messaging app is
            // installed before the share button is tapped.
            addShareTarget("com.whatsapp");
            // The shared text is a link that carries the results post id, 24.
            assertEquals("https://cdn.app.example/assets/clienti/7/content.php?result=24", sharedLink(events));

            clickMenu(events, "Saturday market");
            drawFrames(events);
            // Once an ordinary event is shown, the share item is hidden.
            assertFalse(actionBarMenu(events).findItem(R.id.elenco_sedi_menu_share).isVisible());
            // The action bar item reopens the menu so the results post can be tapped by name.
            actionBarMenu(events).performIdentifierAction(R.id.elenco_sedi_menu_open_menu, 0);
            drawFrames(events);
            clickMenu(events, "Cheese contest: results");
            drawFrames(events);
            WebView table = firstOf(events.findViewById(R.id.elenco_sedi_content), WebView.class);
            assertTrue(shadowOf(table).getLastLoadDataWithBaseURL().data.contains("Alpe Rossa"));
            // Reached by a tap instead of on opening, the results show the same table and share
            // the same link.
            assertEquals("https://cdn.app.example/assets/clienti/7/content.php?result=24", sharedLink(events));
        } finally {
            // Runs even when an assertion above fails, so the next test sees the original date.
            synchronized (server.state()) {
                results.addProperty("da_data", held);
            }
        }
    }

    /** Taps the share button, which must be shown, and a messaging app; answers the text sent to it. */
    private static String sharedLink(Activity screen) {
        Menu menu = actionBarMenu(screen);
        assertTrue(menu.findItem(R.id.elenco_sedi_menu_share).isVisible());
        menu.performIdentifierAction(R.id.elenco_sedi_menu_share, 0);
        // Position 0 is the first app in the dialog's grid; the package check below confirms which
        // app the tap reached.
        chooseShareTarget(0);
        // The chosen app is started through an intent, which Robolectric records instead of
        // launching.
        Intent sent = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void descriptionOpensFullDescription() {
        PostDetailActivity detail = openAboutUs();
        // The button is read once, then polled until the loaded post makes it visible.
        final View more = detail.findViewById(R.id.description_fragment_more_button);
        waitUntil("the more button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return more.getVisibility() == View.VISIBLE;
            }
        });

        more.performClick();

        // openNext takes the activity the tap started.
        FullDescriptionActivity full = openNext(FullDescriptionActivity.class);
        // The full screen is titled with the post's title and holds its whole description text.
        assertEquals("About us", full.getTitle().toString());
        assertTrue(((TextView) full.findViewById(R.id.full_description_text)).getText().toString()
                .contains("Ask us for advice"));
    }

    @Test
    public void thumbOpensFullScreenGalleryAtThatImage() {
        PostDetailActivity detail = openAboutUs();
        // The thumbnails live in the app's own GridView subclass, found by class in the decor
        // view; its adapter holds three images once the post has loaded.
        final GridView thumbs = firstOf(detail.getWindow().getDecorView(), com.pelsavik.android.view.GridView.class);
        waitUntil("the thumbs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbs.getAdapter().getCount() == 3;
            }
        });

        // performItemClick(view, position, id) with 2 taps the third thumbnail, so the gallery
        // must open on page index 2 of its ViewPager.
        thumbs.performItemClick(thumbs.getAdapter().getView(2, null, thumbs), 2, 2);

        FullScreenGalleryActivity gallery = openNext(FullScreenGalleryActivity.class);
        assertEquals("The shop", gallery.getTitle().toString());
        ViewPager slideshow = (ViewPager) gallery.findViewById(R.id.gallery_slideshow_pager);
        assertEquals(2, slideshow.getCurrentItem());
    }

    @Test
    public void likeThenUnlikeChangesCountAndIcon() {
        PostDetailActivity detail = openAboutUs();
        // Logging in first lets each tap send its like straight to the server.
        logIn("anna@fennera.test", "anna2026");
        View like = detail.findViewById(R.id.post_detail_like_button_container);

        // The server count starts at 12: the like makes it 13 with the filled icon.
        like.performClick();
        waitForLike(detail, 13, R.drawable.o_like_filled);

        // The unlike brings the count back to 12 with the outline icon.
        like.performClick();
        waitForLike(detail, 12, R.drawable.o_like);
    }

    @Test
    public void likeLoggedOutAsksLoginThenShowsServerState() {
        PostDetailActivity detail = openAboutUs();

        // A tap while logged out starts the login screen instead of sending a like.
        detail.findViewById(R.id.post_detail_like_button_container).performClick();

        // The intent the tap started must target LoginActivity.
        Intent login = nextStartedIntent(LoginActivity.class);
        logIn("marco@fennera.test", "marco2026");
        // The login result is handed back as Android would after LoginActivity finishes with
        // RESULT_OK.
        shadowOf(detail).receiveResult(login, Activity.RESULT_OK, null);
        // The count stays 12, so no like was added, yet the icon is filled because the server
        // already counts this user's like.
        waitForLike(detail, 12, R.drawable.o_like_filled);
    }

    @Test
    public void shareSendsTheCoverThroughTheFileProvider() throws Exception {
        // Android keeps the public Download folder in the external storage, where the FileProvider
        // of the manifest looks for it; the host gives them separate folders unless told.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        PostDetailActivity detail = openAboutUs();
        addShareTarget("com.whatsapp");

        // The share dialog appears only once the cover image has arrived, which the loop below
        // waits for.
        actionBarMenu(detail).performIdentifierAction(R.id.post_detail_menu_share, 0);
        waitUntil("the share dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Time passes as on a device: Volley's ImageLoader hands the cover over 100 ms after it arrives.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                // Any shown dialog ends the wait; chooseShareTarget then reads that same latest
                // dialog.
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        chooseShareTarget(0);

        Intent sent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpeg", sent.getType());
        // The cover is sent as a stream Uri with an image/jpeg type, not as text.
        Uri cover = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", cover.getScheme());
        assertEquals("com.fennera.app.provider", cover.getAuthority());
        // read returns -1 only at the end of the stream, so a result of 0 or more proves the
        // provider serves at least one byte of the file.
        assertTrue(app().getContentResolver().openInputStream(cover).read() >= 0);
    }

    @Test
    public void mosaicSearchNarrowsTheCards() {
        MosaicActivity news = openNews();
        // The search box is the action view of the search item in the action bar.
        SearchView search = (SearchView) MenuItemCompat.getActionView(actionBarMenu(news).findItem(R.id.mosaic_menu_search));

        // The query is typed without being submitted, so the cards must narrow as the text
        // changes.
        search.setQuery("cheese", false);

        // Two of the five cards match, in their original order.
        waitForCards(news, Arrays.asList("Spring cheese is here", "Alpine pasture cheeses"));
    }

    @Test
    public void mosaicSortsByName() {
        MosaicActivity news = openNews();
        // The sorting choices are the overflow item's submenu.
        Menu sortings = actionBarMenu(news).findItem(R.id.overflow_menu).getSubMenu();

        // The submenu item with id 1 is chosen; the cards must then come in alphabetical order of
        // title.
        sortings.performIdentifierAction(1, 0);

        waitForCards(news, Arrays.asList("Alpine pasture cheeses", "Closed for stocktaking", "Our own salami",
                "Spring cheese is here", "Summer opening hours"));
    }

    @Test
    public void mosaicTagFilterIsAndAcrossLabelsOrWithinOne() {
        MosaicActivity news = openNews();
        // The filter selection item opens the filter view, whose rows hold tag values.
        actionBarMenu(news).findItem(R.id.overflow_menu).getSubMenu().performIdentifierAction(R.id.action_filter_selection, 0);
        View filters = news.findViewById(R.id.mosaic_menu_container);

        // One tag gives its two cards.
        clickFilter(filters, "formaggi");
        waitForCards(news, Arrays.asList("Spring cheese is here", "Alpine pasture cheeses"));
        // A second tag of the same label widens the set to three cards, an OR within the label.
        clickFilter(filters, "salumi");
        waitForCards(news, Arrays.asList("Spring cheese is here", "Our own salami", "Alpine pasture cheeses"));
        // A tag of another label narrows it to the one card that carries both, an AND across
        // labels.
        clickFilter(filters, "estate");
        waitForCards(news, Arrays.asList("Alpine pasture cheeses"));
    }

    private MosaicActivity openNews() {
        final MosaicActivity news = open("News", MosaicActivity.class);
        waitUntil("the cards", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Five is the whole set of news cards; the sort and filter tests compare against
                // it.
                return news.isActivityVisible() && cardTitles(news).size() == 5;
            }
        });
        return news;
    }

    /** The menu the action bar shows (the options menu the activity filled). */
    private static Menu actionBarMenu(Activity activity) {
        // The first ActionMenuView in the window is the action bar's, whose menu holds the
        // activity's options items.
        return firstOf(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    /** Taps the row of the filter drawer that shows that tag value. */
    private static void clickFilter(View filters, String value) {
        TextView label = null;
        // Scans every TextView under the filter view; if more than one matches, the last one found
        // is tapped.
        for (TextView view : allOf(filters, TextView.class)) {
            if (view.getId() == R.id.single_filter_item_textview && view.getText().toString().equals(value)) {
                label = view;
            }
        }
        ((View) label.getParent()).performClick();
        // Idling the main looper runs the work the click posted before the caller checks the
        // cards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects matches depth first, each view before its children and children in index order; the
     * list is empty when nothing matches.
     */
    private static <T extends View> List<T> allOf(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(allOf(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The titles of the cards the mosaic's grid holds, in order. */
    private static List<String> cardTitles(Activity activity) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.mosaic_fragment_list);
        List<String> titles = new ArrayList<>();
        // Before the grid or its adapter exists the list is empty, so a waitUntil poll can call
        // this at any time.
        if (grid == null || grid.getAdapter() == null) {
            return titles;
        }
        RecyclerView.Adapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into a fresh holder, so cards that are not laid out on screen
            // are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.card_caption)).getText().toString());
        }
        return titles;
    }

    private static void waitForCards(final Activity activity, final List<String> expected) {
        // The expected titles go into the wait's message, so a timeout shows which list was
        // missing.
        waitUntil("the cards " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cardTitles(activity).equals(expected);
            }
        });
    }

    private static void waitForLike(final Activity activity, final int count, final int icon) {
        final ImageView button = (ImageView) activity.findViewById(R.id.post_detail_like_button);
        waitUntil("like count " + count + " and its icon", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes only when both the server's count and the button's icon resource have
                // caught up.
                return aboutUsLikes() == count && shadowOf(button.getDrawable()).getCreatedFromResId() == icon;
            }
        });
    }

    /** The like_count the server holds for About us (post 1). */
    private static int aboutUsLikes() {
        // Read under the server's lock, so a half-made change is not seen.
        synchronized (server.state()) {
            return serverPost(1).get("like_count").getAsInt();
        }
    }

    /** Installs an app that receives ACTION_SEND of any type, as a messaging app does. */
    private static void addShareTarget(String packageName) throws Exception {
        // The activity is named after the package plus .Share, so each package gets its own
        // target.
        ComponentName target = new ComponentName(packageName, packageName + ".Share");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Matches any MIME type, so both the text link and the image/jpeg cover offer this app.
        filter.addDataType("*/*");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    /** Taps an app in the share dialog's grid. */
    private static void chooseShareTarget(int position) {
        // Taps in the dialog shown most recently, which is the share dialog the caller just
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = firstOf(dialog.getWindow().getDecorView(), GridView.class);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // Idling lets the tap's started intent be recorded before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens About us from Home and waits for its post. */
    private PostDetailActivity openAboutUs() {
        final PostDetailActivity detail = open("About us", PostDetailActivity.class);
        waitUntil("the post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen is ready once its title view shows the post's title.
                return "About us".equals(((TextView) detail.findViewById(R.id.post_detail_title)).getText().toString());
            }
        });
        return detail;
    }

    private static List<Integer> attachmentIcons(Activity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.post_detail_attachments_container);
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            ImageView icon = (ImageView) container.getChildAt(i).findViewById(R.id.post_attachment_item_image);
            // A hidden icon reports 0; a visible one reports the drawable resource it was made
            // from.
            icons.add(icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0);
        }
        return icons;
    }

    /** Starts the app, taps the Home menu row and opens the screen it starts. */
    private static <T extends Activity> T open(String menuTitle, Class<T> screen) {
        HomeActivity home = startApp();
        clickMenu(home, menuTitle);
        // Android pauses Home when the screen it starts comes to the front (this stops its slideshow).
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // openNext takes the activity that tapping the row started.
        return openNext(screen);
    }
}
