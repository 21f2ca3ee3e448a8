/*
 * Shows one gallery full screen. The gallery and its slideshow configuration arrive as serialized
 * strings in the intent extras; they are deserialized and handed to the GallerySlideshowFragment
 * declared in the layout. The configuration is set before the gallery, and the screen title is
 * changed only when the gallery has a non-empty title.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.FullScreenGalleryIntent;
import com.pelsavik.optimum.android.fragment.GallerySlideshowFragment;
import com.pelsavik.optimum.android.helper.posts.Gallery;

/**
 * Shows a gallery passed in the intent full screen, delegating
 * the display of the images to a GallerySlideshowFragment.
 */
public class FullScreenGalleryActivity extends AppCompatActivity {

    /**
     * The gallery.
     */
    private Gallery gallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        gallery = Gallery.deserialize(intent.getExtras().getString(FullScreenGalleryIntent.EXTRA_GALLERY, ""));

        // set screen title
        if (!gallery.getTitle().isEmpty()) {
            setTitle(gallery.getTitle());
        }

        setContentView(R.layout.gallery_fullscreen);

        // The fragment comes from the layout, so it can be looked up only after setContentView has
        // run.
        GallerySlideshowFragment galleryFragment = (GallerySlideshowFragment) getSupportFragmentManager().findFragmentById(R.id.gallery_fullscreen_fragment);

        GallerySlideshowFragment.Configuration c = GallerySlideshowFragment.Configuration.deserialize(intent.getExtras().getString(FullScreenGalleryIntent.EXTRA_GALLERY_CONFIGURATION, ""));
        galleryFragment.setConfiguration(c);
        galleryFragment.setGallery(gallery);
    }
}
