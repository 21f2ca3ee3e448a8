// Stand-in for the Facebook SDK's ShareDialog, because Facebook's share service (whose SDK calls
// Facebook's servers) is not rebuilt here. There is no Facebook app or web dialog to share through:
// canShow answers false for every kind of content, and show does nothing visible (it logs the
// content).
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private static final String TAG = "ShareDialog";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return false;
    }

    public void show(ShareLinkContent content) {
        Log.i(TAG, "Facebook sharing is not available here; not shared from "
                + activity.getClass().getSimpleName() + ": " + content);
    }
}
