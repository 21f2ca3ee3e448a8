/*
 * Home-screen slideshow settings: titles are not combined, pages change with FadePageTransformer,
 * and a click does not open the drawer.
 */
package com.pelsavik.optimum.android.vertical;

import android.support.v4.view.ViewPager;

import com.pelsavik.android.animation.FadePageTransformer;
import com.pelsavik.optimum.android.fragment.GallerySlideshowFragment;

public class HomeGalleryConfiguration extends GallerySlideshowFragment.Configuration {
    public HomeGalleryConfiguration()
    {
        super();
        setCombineTitles(false);
    }

    public ViewPager.PageTransformer getPageTransformer(){
        return new FadePageTransformer();
    }

    public boolean openDrawerOnClick() { return false; }
}
