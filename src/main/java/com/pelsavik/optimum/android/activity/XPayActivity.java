/*
 * Shows a payment page in a WebView and turns the page it ends on into an activity result.
 * onCreate parses the JSON from the intent extra, posts it form-encoded to the XPay URL from
 * OptimumProxy, and installs a WebViewClient that rewrites the parking_ok and parking_ko scheme
 * links into the ok and ko URLs. When a page whose URL starts with the ok or ko URL finishes
 * loading, the activity returns RESULT_OK or RESULT_CANCELED and finishes. The undo button asks
 * for confirmation first, and the open dialog is kept in a field so that a result page can dismiss
 * it. Form fields passed as JSON are kept in the private xpay_formdata preferences file.
 */
package com.pelsavik.optimum.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.XPayIntent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class XPayActivity extends BaseAppCompatActivity implements IPrivateActivity {

    private WebView webView;

    /**
     * Static, so one value is shared by every instance; it is null until assigned, and
     * getPrivateToken returns it unchanged.
     */
    public static String PrivateToken;

    private View loader;
    private View undoButton;

    /**
     * Set only while the cancel confirmation is open; both dialog callbacks reset it to null, and
     * onPageFinished dismisses it when a result page arrives first.
     */
    private AlertDialog confirmUndoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        String jsonStr = intentExtra.getString(XPayIntent.EXTRA_JSON, null);
        JSONObject params;
        try {
            // If the extra is not valid JSON the activity closes before any layout is set, so none
            // of the views below are touched.
            params = new JSONObject(jsonStr);
        } catch (JSONException e) {
            finish();
            // finish() only schedules the close, so onCreate must return here.
            return;
        }

        setContentView(R.layout.webview_with_loader_layout);

        loader = findViewById(R.id.main_loader);
        // Stays visible until a page finishes loading, when onPageFinished hides it.
        loader.setVisibility(View.VISIBLE);

        undoButton = findViewById(R.id.webview_with_loader_layout_undo);
        final XPayActivity activity = this;
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first runnable stops the WebView, returns RESULT_CANCELED and finishes; the
                // second only forgets the dialog. Both clear confirmUndoDialog so that a later
                // result page does not dismiss a dialog that is already closed.
                activity.confirmUndoDialog = OptimumApplication.getInstance().shoConfirmDialog(activity, null, R.string.cancelling_payment,
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.confirmUndoDialog = null;
                                activity.webView.stopLoading();
                                Intent returnIntent = new Intent();
                                activity.setResult(Activity.RESULT_CANCELED, returnIntent);
                                activity.finish();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.confirmUndoDialog = null;
                            }
                        }
                );
            }
        });

        webView = (WebView) findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(true);

        webView.setWebChromeClient(new WebChromeClient());

        // Force links and redirects to open in the WebView instead of in a browser
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean toReturn = false;

                if (url.startsWith("apphelloarezzo://parking_ok"))
                {
                    view.loadUrl(OptimumProxy.getInstance().getXPayOkUrl());
                    toReturn = true;
                }
                else if (url.startsWith("apphelloarezzo://parking_ko"))
                {
                    view.loadUrl(OptimumProxy.getInstance().getXPayKoUrl());
                    toReturn = true;
                }

                return toReturn;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                view.requestFocus(130);

                super.onPageFinished(view, url);

                // Runs after each finished page, so the loader is hidden once the first page is
                // done.
                activity.loader.setVisibility(View.GONE);

                // Prefix matching lets the ok and ko pages carry query strings, and ok is tested
                // first. An open cancel dialog is dismissed before finish so it is not left
                // attached to a closing activity.
                if (url.startsWith(OptimumProxy.getInstance().getXPayOkUrl())) {
                    if (activity.confirmUndoDialog != null) {
                        activity.confirmUndoDialog.dismiss();
                    }
                    Intent returnIntent = new Intent();
                    activity.setResult(Activity.RESULT_OK, returnIntent);
                    activity.finish();
                }
                else if (url.startsWith(OptimumProxy.getInstance().getXPayKoUrl())) {
                    if (activity.confirmUndoDialog != null) {
                        activity.confirmUndoDialog.dismiss();
                    }
                    Intent returnIntent = new Intent();
                    activity.setResult(Activity.RESULT_CANCELED, returnIntent);
                    activity.finish();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Load errors are only logged; no result is set and the activity stays open.
                Log.e(getClass().getSimpleName(), "ERROR!: " + String.valueOf(errorCode) + ": " + description);
            }
        });

        // Sending POST to XPay
        try {
            // The body is form-encoded with two fields, and plain_json carries the whole intent
            // JSON URL-encoded; for example {"a":1} is sent as
            // from_android=true&plain_json=%7B%22a%22%3A1%7D.
            String postData = "from_android=true&plain_json=" + URLEncoder.encode(params.toString(), "UTF-8");
            byte[] postDataBytes = postData.getBytes("UTF-8");

            String url = OptimumProxy.getInstance().getXPayurl();
            webView.postUrl(url, postDataBytes);
        } catch (UnsupportedEncodingException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Returns the five saved form fields by their preference keys, with an empty string for any
     * field never saved.
     */
    private HashMap<String, String> readFormData()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("xpay_formdata", MODE_PRIVATE);

        HashMap<String, String> savedData = new HashMap<>();
        savedData.put("card_number", sharedPreferences.getString("card_number", ""));
        savedData.put("name", sharedPreferences.getString("name", ""));
        savedData.put("surname", sharedPreferences.getString("surname", ""));
        savedData.put("month", sharedPreferences.getString("month", ""));
        savedData.put("year", sharedPreferences.getString("year", ""));

        return savedData;
    }

    /**
     * Parses dataStr as a JSON object and writes each of the five known fields only when its value
     * is non-empty, so a blank or missing field keeps its earlier saved value; for example
     * {"name":"X","year":""} updates name only. apply() writes asynchronously.
     */
    protected void saveFormData(final String dataStr)
    {
        try {
            final JSONObject postData = new JSONObject();

            final JSONObject data = new JSONObject(dataStr);

            final SharedPreferences sharedPreferences = getSharedPreferences("xpay_formdata", MODE_PRIVATE);

            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (!data.optString("card_number", "").isEmpty()) {
                editor.putString("card_number", data.optString("card_number"));
            }

            if (!data.optString("name", "").isEmpty()) {
                editor.putString("name", data.optString("name"));
            }

            if (!data.optString("surname", "").isEmpty()) {
                editor.putString("surname", data.optString("surname"));
            }

            if (!data.optString("month", "").isEmpty()) {
                editor.putString("month", data.optString("month"));
            }

            if (!data.optString("year", "").isEmpty()) {
                editor.putString("year", data.optString("year"));
            }

            editor.apply();
        } catch (JSONException e) {
            // Malformed form data is ignored
        }
    }

    @Override
    public String getPrivateToken()  {
        return PrivateToken;
    }

    @Override
    public void onBackPressed()
    {
        // Back navigation is disabled while the payment page is shown
    }

    private class JavaScriptInterface {

        private final XPayActivity activity;

        public JavaScriptInterface(XPayActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void saveFormData(String dataStr) {
            this.activity.saveFormData(dataStr);
        }

    }

}
