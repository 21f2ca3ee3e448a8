package com.pelsavik.optimum.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.FullDescriptionIntent;

/**
 * Pager page with an HTML description. When the description is the only content of the detail it
 * is shown whole; otherwise only its first lines are shown, with a button that opens the full
 * text in FullDescriptionActivity.
 */
public class DescriptionFragment extends Fragment {

    private static final String ARG_TITLE = DescriptionFragment.class.getName() + ".TITLE";
    private static final String ARG_DESCRIPTION = DescriptionFragment.class.getName() + ".DESCRIPTION";
    private static final String ARG_ONLY_CONTENT = DescriptionFragment.class.getName() + ".ONLY_CONTENT";

    /**
     * Lines shown before the "read more" button when the description is not the only content.
     */
    private static final int PREVIEW_LINES = 6;

    public static DescriptionFragment createInstance(String title, String description) {
        return createInstance(title, description, false);
    }

    /**
     * @param onlyContent true when the description is all the detail has, so it is shown whole.
     */
    public static DescriptionFragment createInstance(String title, String description, boolean onlyContent) {
        DescriptionFragment fragment = new DescriptionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title == null ? "" : title);
        args.putString(ARG_DESCRIPTION, description == null ? "" : description);
        args.putBoolean(ARG_ONLY_CONTENT, onlyContent);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.description_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final String title = args.getString(ARG_TITLE, "");
        final String description = args.getString(ARG_DESCRIPTION, "");
        boolean onlyContent = args.getBoolean(ARG_ONLY_CONTENT, false);

        final TextView textView = (TextView) view.findViewById(R.id.description_fragment_text);
        final View moreButton = view.findViewById(R.id.description_fragment_more_button);

        textView.setText(Html.fromHtml(description));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        if (onlyContent) {
            moreButton.setVisibility(View.GONE);
        } else {
            textView.setMaxLines(PREVIEW_LINES);
            moreButton.setVisibility(View.GONE);
            // The button is shown only once the text is laid out and turns out to be cut.
            textView.post(new Runnable() {
                @Override
                public void run() {
                    if (textView.getLineCount() > PREVIEW_LINES) {
                        moreButton.setVisibility(View.VISIBLE);
                    }
                }
            });
            final DescriptionFragment fragment = this;
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment.getActivity() != null) {
                        fragment.startActivity(new FullDescriptionIntent(fragment.getActivity(), title, description));
                    }
                }
            });
        }
    }
}
