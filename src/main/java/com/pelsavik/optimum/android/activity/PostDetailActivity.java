/*
 * Shows one post through PostDetailFragment and adds a share action that can post it to chosen
 * apps. onCreate reads the title, an optional JSON post and a URL from the intent and builds the
 * fragment. The fragment's listener stores the loaded post, which sharing needs. On the first
 * share tap no share intent exists yet, so prepareShareIntent asks for storage permission if
 * needed. It then downloads the cover, saves it as a JPEG in Downloads, exposes it through
 * FileProvider and builds an ACTION_SEND intent, and on success the tap is replayed. With an
 * intent ready, a dialog lists only the apps whose package names match the configured filters.
 * Facebook goes through the Facebook share dialog as a link, and every other app gets a copy of
 * the intent aimed at its package.
 */
package com.pelsavik.optimum.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.pelsavik.android.Utils;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.PostContentIntent;
import com.pelsavik.optimum.android.fragment.PostDetailFragment;
import com.pelsavik.optimum.android.helper.posts.Post;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PostDetailActivity extends AppCompatActivity {

    /**
     * Carries the cover's remote URL inside the share intent, because shareOnFacebook sends a link
     * with an image URL rather than the saved local file.
     */
    private static final String SHARE_INTENT_EXTRA_IMAGE_URL = "PostDetailActivity.SHARE_INTENT_EXTRA_IMAGE_URL";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.post_detail_menu, menu);
        // Kept so the preparation callback can replay the share tap with this same item.
        shareItem = menu.findItem(R.id.post_detail_menu_share);
        shareItem.getIcon().setColorFilter(getResources().getColor(R.color.actionBarTextColorPrimary), PorterDuff.Mode.SRC_ATOP);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean toReturn = false;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            toReturn = true;
        } else if (itemId == R.id.post_detail_menu_share) {
            // Preparing is lazy. The callback runs only after a cover load attempt, so with no
            // post, no cover, or a pending permission request nothing more happens on this tap.
            if (shareIntent == null) {
                Log.println(Log.ASSERT, getClass().getSimpleName(), "shareIntent is null");
                final PostDetailActivity activity = this;
                prepareShareIntent(post, new com.pelsavik.android.Callback<Boolean>() {
                    @Override
                    public void call(Boolean obj) {
                        if (obj) {
                            // shareIntent is set by now, so the replayed call takes the dialog
                            // branch.
                            activity.onOptionsItemSelected(activity.shareItem);
                            Log.println(Log.ASSERT, getClass().getSimpleName(), "autoclick on shareButton!");
                        } else {
                            // On failure it tries once more without a callback; if that succeeds,
                            // the next tap finds the intent ready.
                            activity.prepareShareIntent(activity.post, null);
                        }
                    }
                });
                toReturn = true;
            } else {
                final PostDetailActivity activity = this;
                final ArrayList<ShareItem> items = new ArrayList<>();
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
                final List<ResolveInfo> filteredResInfo = new ArrayList<>();

                // Matching is a case-insensitive substring test on the package name. The break
                // adds each app at most once, which keeps filteredResInfo and items index-aligned,
                // so a grid position picks the same app in both.
                List<String> shareToAppFilters = Arrays.asList(getResources().getStringArray(R.array.share_to_application_filters));
                //Rimuovo le app non di nostro interesse
                for (ResolveInfo resolveInfo : resInfo) {
                    for (String filter : shareToAppFilters) {
                        if (resolveInfo.activityInfo.packageName.toLowerCase().contains(filter.toLowerCase())) {
                            filteredResInfo.add(resolveInfo);
                            items.add(new ShareItem(resolveInfo.loadLabel(getPackageManager()).toString(), resolveInfo.loadIcon(getPackageManager())));
                            break;
                        }
                    }
                }
                ArrayAdapter<ShareItem> adapter = new ArrayAdapter<ShareItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, items) {
                    @Override
                    @NonNull
                    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                        // The superclass fills text1 with ShareItem's default toString, so the
                        // title and icon are set again below.
                        View v = super.getView(position, convertView, parent);
                        TextView shareItemTitle = (TextView) v.findViewById(android.R.id.text1);
                        shareItemTitle.setText(items.get(position).getTitle());
                        shareItemTitle.setTextColor(activity.getResources().getColor(R.color.textColorPrimaryDark));
                        shareItemTitle.setTextAppearance(activity, android.R.style.TextAppearance_DeviceDefault);
                        shareItemTitle.setGravity(Gravity.CENTER);
                        shareItemTitle.setCompoundDrawablesWithIntrinsicBounds(null, items.get(position).getIcon(), null, null);
                        int padding_in_dp = 5;
                        final float scale = getResources().getDisplayMetrics().density;
                        // Converts 5dp to pixels, rounding to nearest: at density 1.5, 7.5 + 0.5
                        // gives 8px.
                        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
                        shareItemTitle.setCompoundDrawablePadding(padding_in_px);
                        return v;
                    }
                };

                View view;

                // With no matching app, the dialog shows a message instead of an empty grid.
                if (filteredResInfo.size() > 0) {
                    GridView button = new GridView(this);

                    button.setPadding(0, Utils.convertDpToPixel(50, this), 0, Utils.convertDpToPixel(50, this));
                    button.setNumColumns(getResources().getInteger(R.integer.share_dialog_columns));
                    button.setVerticalSpacing(Utils.convertDpToPixel(40, this));
                    button.setAdapter(adapter);

                    button.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ResolveInfo resolveInfo = filteredResInfo.get(position);
                            // Any package whose name contains "facebook" goes through the SDK
                            // dialog. It reads only the extras of shareIntent, not the saved file.
                            if (resolveInfo.activityInfo.packageName.toLowerCase().contains("facebook")) {
                                activity.shareOnFacebook(activity.shareIntent);
                            } else {
                                // A copy is targeted so setPackage does not change the shared
                                // shareIntent that later taps reuse.
                                Intent intent = new Intent(activity.shareIntent);
                                intent.setPackage(resolveInfo.activityInfo.packageName);
                                activity.startActivity(intent);
                            }
                        }
                    });

                    view = button;
                } else {
                    TextView textView = new TextView(this);
                    textView.setText(getString(R.string.no_compatible_app_for_share));
                    textView.setTextColor(getResources().getColor(R.color.textColorPrimaryDark));
                    textView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault);
                    textView.setGravity(Gravity.CENTER);
                    textView.setPadding(0, Utils.convertDpToPixel(50, this), 0, Utils.convertDpToPixel(50, this));
                    view = textView;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.share));
                builder.setView(view);
                AlertDialog alert = builder.create();
                alert.show();
                toReturn = true;
            }
        } else {
            toReturn = super.onOptionsItemSelected(item);
        }

        return toReturn;
    }

    /**
     * Shares a link only when the SDK says its dialog can show link content; otherwise the call
     * does nothing. A missing title falls back to the app name, and a missing description or image
     * URL becomes an empty string. The link always points to the url_to_share resource.
     */
    private void shareOnFacebook(Intent intent) {

        Log.println(Log.ASSERT, this.getClass().getSimpleName(), "Inside com.facebook.katana share intent");
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            String title = intent.getStringExtra(Intent.EXTRA_TITLE);
            if (title == null || title.isEmpty()) {
                title = getResources().getString(R.string.app_name);
            }
            String description = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (description == null || description.isEmpty())
                description = "";
            String imageUrl = intent.getStringExtra(SHARE_INTENT_EXTRA_IMAGE_URL);
            if (imageUrl == null || imageUrl.isEmpty())
                imageUrl = "";
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(description)
                    .setImageUrl(Uri.parse(imageUrl))
                    .setContentUrl(Uri.parse(getResources().getString(R.string.url_to_share)))
                    .build();

            shareDialog.show(linkContent);
        }
    }

    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Set in onCreateOptionsMenu and replayed by the share preparation callback.
     */
    MenuItem shareItem;

    private PostDetailFragment fragment;
    /**
     * Null until the fragment reports a ready post; prepareShareIntent does nothing while it is
     * null.
     */
    private Post post;

    /**
     * Null until a preparation succeeds, and it picks which branch a share tap takes.
     */
    private Intent shareIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The SDK is initialised before the ShareDialog is built below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        final PostDetailActivity activity = this;

        Intent data = getIntent();

        // An empty or missing title keeps the activity's default title.
        String title = data.getExtras().getString(Intent.EXTRA_TITLE, "");
        if (!title.isEmpty())
            setTitle(title);
        Post post = null;

        String key = PostContentIntent.EXTRA_JSON;
        String json = data.getExtras().getString(key, "");
        // Only the first post of the JSON list is used; missing or empty JSON passes a null post
        // and leaves the fragment with the URL and token flag.
        if (!json.isEmpty()) {
            ArrayList<Post> posts = Post.createList(json);
            if (posts.size() > 0)
                post = posts.get(0);
        }
        String url = data.getExtras().getString(PostContentIntent.EXTRA_URL, "");
        boolean tokenRequired = data.getExtras().getBoolean(PostContentIntent.EXTRA_TOKEN_REQUIRED, false);

        // The listener is the only place this.post is set, and the local post above is never
        // stored in the field.
        fragment = PostDetailFragment.create(post, url, tokenRequired, new PostDetailFragment.Listener() {
            @Override
            public void onPostReady(Post post, PostDetailFragment fragment) {
                activity.post = post;
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment keeps its post and listener in fields, so a restored one is replaced before it
        // gets a view.
        ft.replace(R.id.fragment_container, fragment);
        ft.commitNow();
    }

    /**
     * Holds the code of the latest permission request, so onRequestPermissionsResult can recognise
     * its own answer.
     */
    private int writeExternalStorageRequestCode;

    /**
     * Builds shareIntent from the post's cover and reports true or false to the optional callback.
     * A missing permission only starts a request and drops the callback; the grant handler then
     * prepares again without one.
     */
    private void prepareShareIntent(final Post post, final com.pelsavik.android.Callback<Boolean> onPreparedCallback) {
        if (post != null) {
            ArrayList<String> permissionsRequested = new ArrayList<>();
            for (String requiredPermission : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
                if (ActivityCompat.checkSelfPermission(this, requiredPermission) != PackageManager.PERMISSION_GRANTED)
                    permissionsRequested.add(requiredPermission);
            }
            if (permissionsRequested.size() > 0) {
                // Each request gets a fresh id from the application.
                writeExternalStorageRequestCode = OptimumApplication.getInstance().getUniqueId();
                ActivityCompat.requestPermissions(this, permissionsRequested.toArray(new String[permissionsRequested.size()]), writeExternalStorageRequestCode);
            } else {

                // Permission has already been granted
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // A post without a cover yields no intent and no callback call.
                if (post.getCover() != null) {
                    ImageLoader mImageLoader = OptimumProxy.getInstance().getImageLoader();
                    final String imageUrl = post.getCover().getUrl("400X.jpg");
                    Log.println(Log.ASSERT, this.getClass().getSimpleName(), "imageUrl: " + imageUrl);
                    final PostDetailActivity activity = this;
                    // Volley's ImageLoader may call onResponse right away with a null bitmap
                    // before the real image arrives, so only a call with a bitmap builds the
                    // intent.
                    mImageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap bitmap = response.getBitmap();
                            Log.println(Log.ASSERT, getClass().getSimpleName(), "bitmap is null: " + (bitmap == null));
                            if (bitmap != null) {
                                String title = post.getTitle();
                                if (title.isEmpty())
                                    title = getResources().getString(R.string.app_name);
                                String description = post.getDescription();
                                Uri uri = null;
                                try {
                                    // The name has one-second resolution, so two saves within the
                                    // same second write the same file.
                                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                    File file = new File(Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DOWNLOADS), "IMG_" + timeStamp + ".jpg");
                                    // Makes sure Downloads exists; the result is not checked.
                                    file.getParentFile().mkdirs();

                                    FileOutputStream fos = new FileOutputStream(file);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.close();
                                    // The authority must match the FileProvider declared for this
                                    // package with the ".provider" suffix, or getUriForFile
                                    // throws.
                                    uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider",
                                            file);
                                    // Lets the saved image show up in media apps.
                                    MediaScannerConnection.scanFile(activity,
                                            new String[]{file.getAbsolutePath()}, null, null);

                                } catch (IOException e) {
                                    // An I/O failure reports false and leaves any earlier
                                    // shareIntent in place.
                                    e.printStackTrace();
                                    if (onPreparedCallback != null)
                                        onPreparedCallback.call(false);
                                    return;
                                }
                                intent.setType("image/jpeg");
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                intent.putExtra(Intent.EXTRA_TITLE, title);
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                                intent.putExtra(SHARE_INTENT_EXTRA_IMAGE_URL, imageUrl);
                                // Stored before the callback runs, so a replayed tap finds it.
                                activity.shareIntent = intent;
                                if (onPreparedCallback != null)
                                    onPreparedCallback.call(true);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.println(Log.ASSERT, getClass().getSimpleName(), "Error on getting image");
                            if (onPreparedCallback != null)
                                onPreparedCallback.call(false);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every permission in the answer must be granted; an empty answer counts as granted, and
        // prepareShareIntent then checks the permission again itself.
        if (requestCode == writeExternalStorageRequestCode) {
            boolean everythingOk = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    everythingOk = false;
            }
            if (everythingOk) {
                // No callback is passed, so the share dialog does not open by itself; the user
                // taps share again.
                prepareShareIntent(post, null);
            } else {
                OptimumApplication.getInstance().showToast(R.string.all_permission_required);
            }
        }
    }

    /**
     * Pairs an app's label with its icon for one cell of the share grid.
     */
    private class ShareItem {
        public final String title;
        public final Drawable icon;

        ShareItem(String title, Drawable icon) {
            this.title = title;
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public Drawable getIcon() {
            return icon;
        }
    }
}
