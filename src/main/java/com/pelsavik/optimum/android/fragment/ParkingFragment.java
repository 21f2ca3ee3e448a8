/*
 * Shows a parking menu of four text buttons that open other screens. The archive and actives
 * buttons open the same archive screen with the finished or active filter, and the plates button
 * opens the plate list; each of these screens is titled with the tapped button's label. The create
 * button starts the park screen for a result, which arrives in two parts: the screen returns
 * RESULT_OK with the matching request code, and the payload is popped from the application under
 * that code. A PostPark payload then opens the new-parking screen on its URL, titled with the
 * create button's label. The allowed payment list given to create is passed on to the archive and
 * new-parking screens.
 */
package com.pelsavik.optimum.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.NewParkingIntent;
import com.pelsavik.optimum.android.events.ParkIntent;
import com.pelsavik.optimum.android.events.ParkingArchiveIntent;
import com.pelsavik.optimum.android.events.ParkingPlatesIntent;
import com.pelsavik.optimum.android.events.SediIntent;
import com.pelsavik.optimum.android.helper.posts.PostPark;

import java.util.ArrayList;

public class ParkingFragment extends Fragment {


    private TextView createButton;
    private TextView activesButton;
    private TextView archiveButton;
    private TextView platesButton;
    /**
     * Request code of the pending park screen; null when none is pending, so a stray or repeated
     * result is ignored.
     */
    private Integer requestCodeForPark;
    /**
     * Never null: it starts empty, and create only replaces it with a non-null list.
     */
    private ArrayList<ParkingBuilderFragment.Payments> allowedPayments;

    public ParkingFragment() {
        allowedPayments=new ArrayList<ParkingBuilderFragment.Payments>();
    }

    /**
     * Factory to use instead of the constructor; a null list keeps the default empty one, so the
     * screens opened later always receive a list.
     */
    public static ParkingFragment create(ArrayList<ParkingBuilderFragment.Payments> allowedPayments){
        ParkingFragment fragm=new ParkingFragment();
        if(allowedPayments!=null)
            fragm.allowedPayments=allowedPayments;
        return fragm;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parkingView = inflater.inflate(R.layout.parking_fragment, container, false);
        return parkingView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Captured so the anonymous listeners below can call this fragment's private handlers.
        ParkingFragment fragment = this;

        createButton = (TextView) view.findViewById(R.id.parking_fragment_new);
        createButton.setClickable(true);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onCreateClick();
            }
        });

        activesButton = (TextView)view.findViewById(R.id.parking_fragment_actives);
        activesButton.setClickable(true);
        activesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onActivesClick();
            }
        });

        archiveButton = (TextView)view.findViewById(R.id.parking_fragment_archive);
        archiveButton.setClickable(true);
        archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onArchiveClick();
            }
        });

        platesButton = (TextView) view.findViewById(R.id.parking_fragment_plates);
        platesButton.setClickable(true);
        platesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onPlatesClick();
            }
        });
    }

    private void onArchiveClick() {
        ParkingArchiveIntent intent = new ParkingArchiveIntent(getActivity(), archiveButton.getText().toString(), ParkingArchiveIntent.Filter.FINISHED,allowedPayments);
        getActivity().startActivity(intent);
    }

    private void onActivesClick() {
        ParkingArchiveIntent intent = new ParkingArchiveIntent(getActivity(), activesButton.getText().toString(), ParkingArchiveIntent.Filter.ACTIVES,allowedPayments);
        getActivity().startActivity(intent);
    }

    private void onCreateClick() {
        // A fresh id from the application ties this request to its result, and it doubles as the
        // key under which the result payload is stored.
        requestCodeForPark = OptimumApplication.getInstance().getUniqueId();
        Intent intent = new ParkIntent(getActivity(), getActivity().getTitle().toString(), false, true);
        intent.putExtra(SediIntent.EXTRA_REQUEST_CODE, requestCodeForPark);
        // Started from the fragment rather than the activity, so the result is delivered to this
        // fragment's onActivityResult.
        startActivityForResult(intent, requestCodeForPark);
    }

    private void onPlatesClick() {
        ParkingPlatesIntent intent = new ParkingPlatesIntent(getActivity(), platesButton.getText().toString());
        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the code issued in onCreateClick is accepted; results for
        // other requests fall through.
        if (resultCode == Activity.RESULT_OK && requestCodeForPark != null && requestCode == requestCodeForPark) {
            // Popping removes the payload, and the code is cleared right after, so the same result
            // cannot open the new-parking screen twice; a null payload opens nothing.
            PostPark park = (PostPark) OptimumApplication.getInstance().popActivityResult(requestCodeForPark);
            requestCodeForPark = null;
            if (park != null) {
                NewParkingIntent intent = new NewParkingIntent(getActivity(), createButton.getText().toString(), park.getThisUrl(), null,allowedPayments);
                startActivity(intent);
            }
        }
    }
}
