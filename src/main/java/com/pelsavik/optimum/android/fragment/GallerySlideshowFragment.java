/*
 * Shows a gallery's images as a paged slideshow that can advance by itself. A gallery comes either
 * directly through setGallery, or by code through setGalleryCode, which starts an asynchronous
 * load whose callback stores the parsed gallery. In both cases buildPageAdapter attaches a
 * GalleryPagerAdapter once the pager, the gallery and an activity all exist. showGallery then
 * starts a timer that moves to the next page on a fixed schedule, if autoplay is on and there is
 * more than one page. Configuration holds the options read by the adapter, the page fragments and
 * the timer, and the gallery is kept across recreation in the saved instance state.
 */
package com.pelsavik.optimum.android.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelsavik.android.view.ViewPager;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.images.ImageHolder;
import com.pelsavik.optimum.android.helper.posts.Gallery;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GallerySlideshowFragment extends Fragment {
    /**
     * An empty code means there is nothing to load, and loadGallery skips it.
     */
    private String                       galleryCode         = "";
    private Gallery                      gallery             = null;
    private ViewPager                    pager               = null;
    private FragmentStatePagerAdapter    pagerAdapter        = null;
    private Timer                        timer               = null;
    /**
     * Starts with the defaults from create; factories that take a Configuration replace it.
     */
    private Configuration                configuration       = Configuration.create ();
    
    /**
     * The fragment has no activity yet, so setGalleryCode's load does nothing here; the real load
     * starts from onActivityCreated.
     */
    public static GallerySlideshowFragment createInstance (String galleryCode) {
        GallerySlideshowFragment fragment = new GallerySlideshowFragment ();
        fragment.setGalleryCode (galleryCode);
        return fragment;
    }

    public static GallerySlideshowFragment createInstance (String galleryCode, Configuration cfg) {
        GallerySlideshowFragment fragment = new GallerySlideshowFragment ();
        fragment.setGalleryCode (galleryCode);
        fragment.setConfiguration (cfg);
        return fragment;
    }
    
    /**
     * buildPageAdapter finds no pager yet, so the adapter is built later in onViewCreated.
     */
    public static GallerySlideshowFragment createInstance (Gallery gallery, Configuration cfg) {
        GallerySlideshowFragment fragment = new GallerySlideshowFragment ();
        fragment.setGallery(gallery);
        fragment.setConfiguration (cfg);
        return fragment;
    }

    public static GallerySlideshowFragment createInstance (String galleryCode, Configuration cfg, JSONObject payload) {
        GallerySlideshowFragment fragment = new GallerySlideshowFragment ();
        fragment.setGalleryCode (galleryCode);
        fragment.setConfiguration (cfg);
        // The payload is parsed after setConfiguration, but into the same object the fragment now
        // holds, so its loop and title options still apply; a null payload leaves cfg unchanged.
        cfg.parsePayload (payload);
        return fragment;
    }

    /**
     * An adapter that already exists keeps the old object until buildPageAdapter runs again.
     */
    public void setConfiguration (Configuration cfg) {
        this.configuration = cfg;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    @Nullable
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate (R.layout.gallery_slideshow, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The pager must be found before buildPageAdapter, which builds nothing while it is null.
        pager = (ViewPager) view.findViewById (R.id.gallery_slideshow_pager);
        
        buildPageAdapter ();
    }

    @Override
    public void onActivityCreated (@Nullable Bundle savedInstanceState) {
        super.onActivityCreated (savedInstanceState);
    
        // This is the first point where getActivity is non-null, so a code set by a factory starts
        // loading here.
        loadGallery ();
    }

    @Override
    public void onViewStateRestored (@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored (savedInstanceState);
    
        // On recreation the saved gallery replaces the one held and the adapter is rebuilt for it;
        // if nothing was saved, the empty default is passed to Gallery.deserialize.
        if (savedInstanceState != null) {
            gallery = Gallery.deserialize (savedInstanceState.getString ("gallery", ""));
            buildPageAdapter ();
        }
        
        // On a first creation with a gallery given up front, autoplay starts here, because
        // onViewCreated has already built the adapter.
        showGallery ();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
    
        // A gallery that has not arrived yet is not saved, so a restore then gets the default
        // string.
        if (gallery != null) {
            outState.putString ("gallery", gallery.serialize ());
        }
    }
    
    @Override
    public void onPause () {
        super.onPause ();
    
        // Nothing in this class restarts the timer on resume; autoplay starts again only when
        // showGallery runs, from a view-state restore or a load callback.
        if (timer != null) {
            timer.cancel ();
            timer = null;
        }
    }

    private void showGallery () {
        // Without an adapter there are no pages to count; without an activity there is no UI
        // thread to post to.
        if (pager       != null &&
            pagerAdapter != null &&
            getActivity () != null) {
    
            final GallerySlideshowFragment fragment = this;
            // Posting to the UI thread lets this run from the load callback as well as from
            // lifecycle methods.
            getActivity ().runOnUiThread (new Runnable () {
                @Override
                public void run () {
                    if (fragment.configuration.autoplay () && fragment.pagerAdapter.getCount () > 1) {
                        fragment.pager.setScrollDurationFactor (20);
                        fragment.startSlideTimer ();
                    }
                }
            });
            
        }
    }
    
    private void stopSlideTimer () {
        if (timer != null) {
            timer.cancel ();
            timer = null;
        }
    }
    
    /**
     * A loop count of 0 turns the timer off, -1 lets it run without limit, and any other count
     * stops it after that many returns to the first page.
     */
    private void startSlideTimer () {
        if (configuration.howManyLoops () != 0) {
            // Cancels any earlier timer so that only one advances the pager.
            stopSlideTimer ();
            
            final GallerySlideshowFragment fragment = this;
            // Held in an array so the anonymous task can increment it; each timer gets its own
            // counter.
            final int[] totalLoops = {0};
            
            timer = new Timer ();
            timer.schedule (new TimerTask () {
                @Override
                public void run () {
                    int nextPage = fragment.pager.getCurrentItem () + 1;
    
                    // With 3 pages and one loop: 0→1 at 5 s, 1→2 at 13 s, and at 21 s the next
                    // page wraps to 0 with the count at 1, so the timer is stopped but this tick
                    // still moves back to the first page.
                    if (nextPage >= fragment.pagerAdapter.getCount ()) {
                        nextPage = 0;
                        totalLoops[0]++;
                        
                        if (
                            totalLoops[0] >= fragment.configuration.howManyLoops () &&
                                fragment.configuration.howManyLoops () != -1
                            ) {
                            fragment.stopSlideTimer ();
                        }
                    }
                    
                    final int fNextPage = nextPage;
                    
                    // The Timer runs on its own thread, so the page change is posted to the UI
                    // thread; a detached fragment skips the move, but the timer keeps running.
                    if (fragment.getActivity () != null) {
                        fragment.getActivity ().runOnUiThread (new Runnable () {
                            @Override
                            public void run () {
                                fragment.pager.setCurrentItem (fNextPage, true);
                            }
                        });
                        
                    }
                    
                }
            }, 5000, 8000);
        }
    }
    
    private void loadGallery () {
        if (!galleryCode.isEmpty () && getActivity () != null) {
            final GallerySlideshowFragment fragment = this;
            new AsyncTask<Void, Void, Void> () {
                @Override
                protected Void doInBackground (Void... params) {
                    // The background task only starts the request; the gallery is set and the
                    // pager built and started when the callback delivers the JSON.
                    OptimumProxy.getInstance ().startLoadGallery (getActivity (), galleryCode, new OptimumProxy.JsonResultCallback () {
                        @Override
                        public void call (JSONObject json) {
                            fragment.gallery = new Gallery (json);
    
                            fragment.buildPageAdapter ();
                            fragment.showGallery ();
                        }
                    });
                    return null;
                }
            }.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    private void buildPageAdapter () {
        // This needs both the view and the gallery, so it runs from setGallery (possibly before
        // the view exists) and again from onViewCreated and the load callback. A load that
        // answers once the fragment is detached builds nothing, as its pages need its manager.
        if (pager != null && gallery != null && getActivity () != null) {
            // Each build makes a new adapter on the child fragment manager, as the pages are
            // nested fragments, and replaces any earlier one.
            pagerAdapter = new GalleryPagerAdapter (getChildFragmentManager (), gallery, configuration);
            pager.setAdapter (pagerAdapter);
            
            // The base Configuration returns null, so only a subclass that overrides
            // getPageTransformer reaches this branch.
            if (configuration.getPageTransformer () != null) {
                pager.setPageTransformer (true, configuration.getPageTransformer ());
            }
            
            // An out-of-range start index is ignored: with 3 images, an index of 5 leaves the
            // pager where the new adapter puts it.
            if (configuration.getImageIndex () < pagerAdapter.getCount ()) {
                pager.setCurrentItem (configuration.getImageIndex (), true);
            }
        }
    }
    
    public void setGalleryCode (String galleryCode) {
        this.galleryCode = galleryCode;
        
        loadGallery ();
    }

    public void setGallery (Gallery gallery) {
        this.gallery = gallery;
        
        buildPageAdapter ();
    }
    
    /**
     * Builds one page fragment per image on demand, with the options of the Configuration given at
     * construction.
     */
    public class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        private final Gallery gallery;
        private final Configuration config;
        
        public GalleryPagerAdapter (FragmentManager fm, Gallery gallery, Configuration config) {
            super (fm);
            this.gallery = gallery;
            this.config = config;
        }
        
        @Override
        public Fragment getItem (int position) {
            // Positions index the image list directly; getCount bounds them to its size.
            return GallerySlideshowPageFragment.createInstance (
                gallery.getImages ().get (position),
                config.getScaleType (),
                config.combineTitles (),
                config.showTitle ()
            );
        }
        
        @Override
        public int getCount () {
            return gallery.getImages ().size ();
        }
    }
    
    /**
     * Display options with defaults of autoplay, merged and shown titles, one loop, the first
     * image and centre-crop scaling. Instances come from create or deserialize, as the constructor
     * is protected.
     */
    public static class Configuration {
        private boolean              _autoplay      = true;
        private boolean              _combineTitles = true;
        private boolean              _showTitle     = true;
        private int                  _howManyLoops  = 1;
        private int                  _imageIndex    = 0;
        private ImageView.ScaleType  _scaleType     = ImageView.ScaleType.CENTER_CROP;
    
        public static Configuration create () {
            Configuration cfg = new Configuration ();
            return cfg;
        }
    
        protected Configuration () {}
        
        public boolean autoplay ()                          { return _autoplay; }
        public boolean combineTitles ()                     { return _combineTitles; }
        public boolean showTitle ()                         { return _showTitle; }
        public ImageView.ScaleType getScaleType ()          { return _scaleType; }
        public int getImageIndex ()                         { return _imageIndex; }
        public int howManyLoops ()                          { return _howManyLoops; }
    
        public void setAutoplay (boolean _autoplay)         { this._autoplay = _autoplay; }
        public void setCombineTitles (boolean _combineTitles) { this._combineTitles = _combineTitles; }
        public void setShowTitle (boolean _showTitle)       { this._showTitle = _showTitle; }
        public void setHowManyLoops (int _howManyLoops)     { this._howManyLoops = _howManyLoops; }
        public void setScaleType (ImageView.ScaleType _scaleType) { this._scaleType = _scaleType; }
        public void setImageIndex (int index)               { this._imageIndex = index; }
        
        public String serialize () {
            JSONObject json = new JSONObject ();
            
            try {
                json.put ("autoplay", _autoplay);
                json.put ("combineTitles", _combineTitles);
                json.put ("showTitle", _showTitle);
                json.put ("scaleType", _scaleType);
                json.put ("imageIndex", _imageIndex);
                json.put ("howManyLoops", _howManyLoops);
            } catch (JSONException e) {
                StackTraceElement cT = null;
                
                for (StackTraceElement t : e.getStackTrace ()) {
                    if (t.getClassName ().equals (this.getClass ().getName ())) {
                        cT = t;
                        break;
                    }
                }
                
                if (cT == null)
                    Log.e (this.getClass ().getSimpleName (), e.getMessage (), e);
                else
                    Log.e(this.getClass ().getSimpleName (),
                            String.format ("%s [%d]: %s",
                                    cT.getMethodName (),
                                    cT.getLineNumber (),
                                    e.getMessage ()));
            }
            
            return json.toString ();
        }
        
        /**
         * Only the JSONObject constructor can throw here, because the opt calls don't, so
         * unparseable input logs and returns an all-default Configuration.
         */
        public static Configuration deserialize (String serialized) {
            Configuration cfg = new Configuration ();

            try {
                JSONObject json = new JSONObject (serialized);
                
                // Missing keys fall back to the same defaults as the fields.
                cfg.setAutoplay (json.optBoolean ("autoplay", true));
                cfg.setCombineTitles (json.optBoolean ("combineTitles", true));
                cfg.setShowTitle (json.optBoolean ("showTitle", true));
                
                String scaleType = json.optString ("scaleType", "CENTER_CROP");
                cfg.setImageIndex (json.optInt ("imageIndex", 0));
                cfg.setHowManyLoops (json.optInt ("howManyLoops", 1));
    
                // The scale type is matched by its string form, as serialize wrote it; an unknown
                // name keeps the centre-crop default.
                for (ImageView.ScaleType type : ImageView.ScaleType.values ()) {
                    if (type.toString ().equals (scaleType)) {
                        cfg.setScaleType (type);
                        break;
                    }
                }
                
            } catch (JSONException e) {
                StackTraceElement cT = null;
    
                for (StackTraceElement t : e.getStackTrace ()) {
                    if (t.getClassName ().equals (Configuration.class.getName ())) {
                        cT = t;
                        break;
                    }
                }
    
                if (cT == null)
                    Log.e (Configuration.class.getSimpleName (), e.getMessage (), e);
                else
                    Log.e (Configuration.class.getSimpleName (),
                        String.format ("%s [%d]: %s",
                            cT.getMethodName (),
                            cT.getLineNumber (),
                            e.getMessage ()));
            }
            return cfg;
        }
        
        public android.support.v4.view.ViewPager.PageTransformer getPageTransformer() {
            return null;
        }
        
        /**
         * Only the loop count and title visibility are changed. The title is shown only when
         * "showlabels" is exactly 1, so 0 or 2 hide it, and a missing key counts as 1.
         */
        public void parsePayload (JSONObject payload) {
            if (payload != null) {
                int     loops       = payload.optInt ("loop", 1);
                boolean showTitle   = payload.optInt ("showlabels", 1) == 1;

                setHowManyLoops (loops);
                setShowTitle (showTitle);
            }
        }
    }
}
