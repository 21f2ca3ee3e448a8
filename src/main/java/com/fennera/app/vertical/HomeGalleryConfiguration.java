/*
 * Makes a click in the home gallery open the drawer.
 */
package com.fennera.app.vertical;

public class HomeGalleryConfiguration extends com.pelsavik.optimum.android.vertical.HomeGalleryConfiguration {

    @Override
    public  boolean openDrawerOnClick() {
        return true;
    }

}
