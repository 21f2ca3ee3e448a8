/*
 * Shows a gallery's images as a grid of square thumbnails and opens a full-screen slideshow at the
 * tapped image. The grid and its adapter are made in onCreateView. populateAdapter, called from
 * both setGallery and onViewCreated, fills the adapter once both the gallery and the grid exist. A
 * tap builds a Configuration with autoplay off, separate titles, centre-inside scaling and the
 * tapped position as its start index, and passes it with the gallery to a FullScreenGalleryIntent.
 */
package com.pelsavik.optimum.android.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelsavik.android.view.GridView;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.FullScreenGalleryIntent;
import com.pelsavik.optimum.android.helper.images.ImageHolder;
import com.pelsavik.optimum.android.helper.posts.Gallery;

import java.util.ArrayList;

public class GalleryThumbsFragment extends Fragment {
    private Gallery gallery = null;
    
    private GridView        gridView        = null;
    private ImageAdapter    gridAdapter     = null;
    
    public static GalleryThumbsFragment createInstance (Gallery gallery) {
        GalleryThumbsFragment fragment = new GalleryThumbsFragment ();
        // The view does not exist yet, so this fill is put off until onViewCreated.
        fragment.setGallery (gallery);
        return fragment;
    }
    
    @Override
    @Nullable
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the grid itself, so it is both the view returned and the list that
        // is filled.
        gridView = (GridView) inflater.inflate (R.layout.gallery_thumbs, container, false);
        
        gridAdapter = new ImageAdapter (getActivity ());
        gridView.setAdapter (gridAdapter);
    
        final GalleryThumbsFragment fragment = this;
        gridView.setOnItemClickListener (new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // Each tap gets a fresh Configuration; with autoplay off the slideshow starts no
                // timer, so the default loop count is never used.
                GallerySlideshowFragment.Configuration cfg = GallerySlideshowFragment.Configuration.create ();
                cfg.setAutoplay (false);
                cfg.setCombineTitles (false);
                cfg.setScaleType (ImageView.ScaleType.CENTER_INSIDE);
                cfg.setImageIndex (position);
    
                // The gallery is read at tap time, so it is whichever one setGallery last stored.
                FullScreenGalleryIntent intent = new FullScreenGalleryIntent (fragment.getActivity (), fragment.gallery, cfg);
    
                fragment.getActivity ().startActivity (intent);
            }
        });
        
        return gridView;
    }
    
    @Override
    public void onViewCreated (View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated (view, savedInstanceState);
        
        populateAdapter ();
    }
    
    private void populateAdapter () {
        if (gallery != null && gridView != null && gridAdapter != null) {
            final GalleryThumbsFragment fragment = this;
            // The image list is read on a pool thread and applied in onPostExecute.
            new AsyncTask<Void, Void, ArrayList<ImageHolder>> () {
                @Override
                protected ArrayList<ImageHolder> doInBackground (Void... params) {
                    return fragment.gallery.getImages ();
                }
                
                @Override
                protected void onPostExecute (ArrayList<ImageHolder> images) {
                    super.onPostExecute (images);
                    // The list is refilled on the UI thread, where the grid reads it.
                    fragment.gridAdapter.clear ();
                    fragment.gridAdapter.addAll (images);
                    // An explicit notify is required, since the adapter keeps notify-on-change off
                    // and addAll alone does not refresh the grid.
                    fragment.gridAdapter.notifyDataSetChanged ();
                }
            }.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    public void setGallery (Gallery gallery) {
        this.gallery = gallery;
        
        populateAdapter ();
    }
    
    /**
     * Keeps notify-on-change off permanently, so only explicit notifyDataSetChanged calls update
     * the grid.
     */
    private class ImageAdapter extends ArrayAdapter<ImageHolder> {
        
        public ImageAdapter (Context context) {
            // Resource 0 is given because getView is overridden and builds its own views.
            super (context, 0);
            
            setNotifyOnChange (false);
        }
        
        @Override
        public void setNotifyOnChange (boolean notifyOnChange) {
            // The argument is ignored and the flag is always set to false.
            super.setNotifyOnChange (false);
        }
        
        @Override
        public void notifyDataSetChanged () {
            super.notifyDataSetChanged ();
            // ArrayAdapter turns notify-on-change back on inside notifyDataSetChanged, so it is
            // switched off again here.
            setNotifyOnChange (false);
        }
        
        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            // Builds a new view for every call without reusing convertView, so each thumbnail
            // starts a fresh image request.
            NetworkImageView ni = new NetworkImageView (getContext ());
            float dimension = getContext ().getResources ().getDimension (R.dimen.thumb_size);
            // thumb_size is read as a float and truncated to whole pixels for a square cell.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams ((int)dimension, (int)dimension);
            ni.setLayoutParams (lp);
            ni.setScaleType (ImageView.ScaleType.CENTER_CROP);
            // The placeholder drawable shows until the network image arrives.
            ni.setImageResource (R.drawable.image_loader);
            ni.setImageUrl (getItem (position).getUrl ("290X290Fcropped.jpg"), OptimumProxy.getInstance ().getImageLoader ());
            return ni;
        }
    }
}
