/*
 * Shows the HTML text from the intent's description extra, rendered by Html.fromHtml, in a single
 * TextView. When the title extra is missing or empty, the activity keeps its default title. The
 * intent must carry extras, because getExtras() is used without a null check.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.FullDescriptionIntent;

/**
 * Displays a full HTML description passed in the intent,
 * using the passed title, if any, as the screen title.
 */
public class FullDescriptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_description);

        Intent intent = getIntent();
        String activityTitle = intent.getExtras().getString(FullDescriptionIntent.EXTRA_TITLE, "");
        if (!activityTitle.isEmpty()) {
            setTitle(activityTitle);
        }

        String description = intent.getExtras().getString(FullDescriptionIntent.EXTRA_DESC, "");
        ((TextView) findViewById(R.id.full_description_text)).setText(Html.fromHtml(description));
    }
}
