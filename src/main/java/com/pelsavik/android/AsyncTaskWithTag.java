package com.pelsavik.android;

import android.os.AsyncTask;

/**
 * An AsyncTask that carries one object chosen at creation, readable from any thread through
 * getTag(), also after the task was cancelled.
 */
public abstract class AsyncTaskWithTag<Tag, Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final Tag tag;

    public AsyncTaskWithTag(Tag tag) {
        super();
        this.tag = tag;
    }

    public Tag getTag() {
        return tag;
    }
}
