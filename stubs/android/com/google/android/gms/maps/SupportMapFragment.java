// Stand-in for the Google Maps Android API's SupportMapFragment: a support-library Fragment showing
// the stand-in map's plain view, because the served Maps SDK (17+) is built on androidx, not on the
// support library this app uses. getMapAsync callbacks run on the main looper once the fragment's
// view exists, never from inside getMapAsync.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private static final String ARG_OPTIONS = "com.google.android.gms.maps.SupportMapFragment.options";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle arguments = new Bundle();
        arguments.putBundle(ARG_OPTIONS, options.toBundle());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            Bundle arguments = getArguments();
            GoogleMapOptions options = GoogleMapOptions.fromBundle(arguments == null ? null : arguments.getBundle(ARG_OPTIONS));
            map = new GoogleMap(options.getCamera(), handler);
        }
        MapView view = new MapView(inflater.getContext(), map);
        map.attach(view);
        deliverPendingCallbacks();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (map != null) {
            map.detach();
        }
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (map != null) {
            deliverPendingCallbacks();
        }
    }

    private void deliverPendingCallbacks() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
                map.onReadyCallbacksDelivered();
            }
        });
    }
}
