/*
 * Shows one gallery image with an optional caption, as a page of the slideshow pager. The image
 * holder and display options are set before the view exists, and the views are found after.
 * populateViews runs from both setImageHolder and onViewCreated and fills only views already
 * found, so whichever comes second completes the page. With merged titles the caption is the
 * gallery title and the image title joined by a bullet; each part is dropped when it is null,
 * empty or the text "null".
 */
package com.pelsavik.optimum.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.images.ImageHolder;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class GallerySlideshowPageFragment extends Fragment {
    private boolean                 mergeTitles = true;
    private boolean                 showTitle = true;
    private ImageHolder             imageHolder = null;
    private NetworkImageView        imageView = null;
    private TextView                titleView = null;
    private ImageView.ScaleType     scaleType = ImageView.ScaleType.CENTER_CROP;
    
    public static GallerySlideshowPageFragment createInstance (
        ImageHolder         imageHolder,
        ImageView.ScaleType scaleType,
        boolean             mergeTitles,
        boolean             showTitle
    ) {
        GallerySlideshowPageFragment fragment   = new GallerySlideshowPageFragment ();
        fragment.setMergeTitles (mergeTitles);
        fragment.setShowTitle (showTitle);
        fragment.setScaleType (scaleType);
        // The holder is set last because setImageHolder fills any existing views with the options
        // set just before.
        fragment.setImageHolder (imageHolder);
        return fragment;
    }
    
    public void setImageHolder (ImageHolder imageHolder) {
        this.imageHolder = imageHolder;
        
        populateViews ();
    }

    @Override
    @Nullable
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate (R.layout.gallery_slideshow_page, container, false);
        
        return view;
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    
        imageView = (NetworkImageView) view.findViewById (R.id.gallery_slideshow_page_image);
        titleView = (TextView) view.findViewById (R.id.gallery_slideshow_page_title);
    
        populateViews ();
    }
    
    /**
     * Does nothing without a holder; each view is filled only once it has been looked up.
     */
    private void populateViews () {
        if (imageHolder != null) {
            if (imageView != null) {
                // The scale type is applied after the URL, from whatever setScaleType last stored.
                imageView.setImageUrl (imageHolder.getUrl (), OptimumProxy.getInstance ().getImageLoader ());
                imageView.setScaleType (scaleType);
            }
        
            if (titleView != null) {
                if (showTitle) {
                    String title = imageHolder.getTitolo ();
                
                    // Gallery "Trip" with image "Beach" gives "Trip • Beach"; with only the
                    // gallery title it gives "Trip"; with neither it gives an empty string, which
                    // hides the view.
                    if (mergeTitles) {
                        ArrayList<String> titleParts = new ArrayList<> ();
                    
                        if (imageHolder.getGalleryTitle () != null                  &&
                            !imageHolder.getGalleryTitle ().isEmpty ()              &&
                            !imageHolder.getGalleryTitle ().equalsIgnoreCase ("null")
                            ) {
                            titleParts.add (imageHolder.getGalleryTitle ());
                        }
                    
                        if (title != null       &&
                            !title.isEmpty ()   &&
                            !title.equalsIgnoreCase ("null")
                            ) {
                            titleParts.add (title);
                        }
                    
                        title = StringUtils.join (titleParts, " \u2022 ");
                    }
                
                    titleView.setText (title);
                
                    // This check also covers unmerged titles, which are set unfiltered, so a raw
                    // "null" title is hidden rather than shown.
                    if (title != null && !title.isEmpty () && !title.equalsIgnoreCase ("null")) {
                        titleView.setVisibility (View.VISIBLE);
                    } else {
                        titleView.setVisibility (View.GONE);
                    }
                } else {
                    // With titles off the view is hidden whatever the holder contains.
                    titleView.setVisibility (View.GONE);
                }
            }
        }
    }
    
    public void setMergeTitles (boolean mergeTitles) {
        this.mergeTitles = mergeTitles;
    }
    
    public void setShowTitle (boolean showTitle) {
        this.showTitle = showTitle;
    }
    
    public void setScaleType (ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }
}
