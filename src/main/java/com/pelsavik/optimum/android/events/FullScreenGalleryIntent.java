/*
 * Builds an explicit intent that opens FullScreenGalleryActivity, passing a gallery and its
 * slideshow configuration in serialized form.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.FullScreenGalleryActivity;
import com.pelsavik.optimum.android.fragment.GallerySlideshowFragment;
import com.pelsavik.optimum.android.helper.posts.Gallery;

public class FullScreenGalleryIntent extends Intent {

    static public final String ACTION_NAME = FullScreenGalleryIntent.class.getName();
    public static final String EXTRA_GALLERY = ACTION_NAME + ".GALLERY";
    public static final String EXTRA_GALLERY_CONFIGURATION = ACTION_NAME + ".GALLERY_CONFIGURATION";

    public FullScreenGalleryIntent(Context context, Gallery gallery, GallerySlideshowFragment.Configuration configuration) {

        super(ACTION_NAME);

        // Both arguments are serialized with no null check, so neither may be null; the receiver
        // reads them back through these two keys.
        this.putExtra(EXTRA_GALLERY, gallery.serialize());
        this.putExtra(EXTRA_GALLERY_CONFIGURATION, configuration.serialize());

        this.setClass(context, FullScreenGalleryActivity.class);

    }

}
