/*
 * Shows either some given html or a web page in a WebView, with a loader view visible while a page
 * loads. The factory stores url and html in the arguments, and onViewCreated reads them back, sets
 * up the WebView and installs a client that shows the loader when a page starts and hides it when
 * the page finishes, before starting the load. The fragment's resume, pause and view-destroy
 * callbacks are passed on to the WebView. The view fields are then cleared, so later calls that
 * check them do nothing.
 */
package com.pelsavik.optimum.android.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavik.optimum.android.R;

/**
 * A WebView with a loader. It shows the page at the given url or, when html is given, that html
 * (relative links are resolved against the url, if any).
 */
public class WebViewFragment extends Fragment {

    private static final String ARG_URL = WebViewFragment.class.getName() + ".URL";
    private static final String ARG_HTML = WebViewFragment.class.getName() + ".HTML";

    private WebView webView;
    private View loader;

    public static WebViewFragment create(String url) {
        return create(url, null);
    }

    /**
     * Both arguments travel in the fragment arguments, so a recreated fragment shows the same
     * content.
     */
    public static WebViewFragment create(String url, String html) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_HTML, html);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview_fragment, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = (WebView) view.findViewById(R.id.webview_fragment_webview);
        loader = view.findViewById(R.id.webview_fragment_loader);

        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final String url = args.getString(ARG_URL);
        final String html = args.getString(ARG_HTML);
        // Any non-null html wins over the url, which then serves only as the base URL for that
        // html.
        final boolean showsHtml = html != null;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        final WebViewFragment fragment = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // A web page keeps its navigation inside the view; links in given html (results,
                // pdf files) open in the app that handles them.
                if (!showsHtml || link == null || link.startsWith("about:")) {
                    // Returning false lets the WebView load the link itself, so a page shown by
                    // url navigates in place. Null links and about: links stay inside the view
                    // even when html is shown.
                    return false;
                }
                try {
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException e) {
                    Log.e(fragment.getClass().getSimpleName(), e.getMessage(), e);
                }
                // True tells the WebView the link is handled, so it never navigates away from the
                // given html. This holds even when no app could open the link and only the error
                // was logged.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String link, Bitmap favicon) {
                super.onPageStarted(view, link, favicon);
                // The loader stays visible until onPageFinished; a page that starts several times
                // is hidden again by each finish.
                fragment.setLoaderVisible(true);
            }

            @Override
            public void onPageFinished(WebView view, String link) {
                super.onPageFinished(view, link);
                fragment.setLoaderVisible(false);
            }
        });

        if (showsHtml) {
            // The loader is shown before the load starts, since onPageStarted only arrives once
            // loading is under way. A null history URL is passed for the loaded data.
            setLoaderVisible(true);
            webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
        } else if (url != null && !url.isEmpty()) {
            setLoaderVisible(true);
            webView.loadUrl(url);
        } else {
            // Nothing to show.
            setLoaderVisible(false);
        }
    }

    /**
     * The null check makes calls after onDestroyView, which clears loader, do nothing.
     */
    private void setLoaderVisible(boolean visible) {
        if (loader != null) {
            loader.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            // The WebView is paused before the fragment itself, mirroring onResume, which resumes
            // it after super.
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Any load still running is stopped before the WebView is destroyed. The fields are
            // nulled so onResume, onPause and setLoaderVisible skip the released views.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        loader = null;
        super.onDestroyView();
    }
}
