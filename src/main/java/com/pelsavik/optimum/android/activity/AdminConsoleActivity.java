/*
 * Admin screen whose controls depend on the subscriber's permissions: one button opens an embedded
 * web console, and fidelity read permission adds buttons to scan a card's QR code or list cards.
 * Scanning first checks the camera permission and asks for it when missing. The grant arrives in
 * onRequestPermissionsResult, which launches the ZXing scanner, and the scanned code comes back
 * through onActivityResult, which opens the fidelity profile. The webView field is set only by
 * openWebView, so onKeyDown checks it for null before using it for back navigation.
 */
package com.pelsavik.optimum.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

public class AdminConsoleActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Null until openWebView runs; onKeyDown then falls back to the default Back handling.
     */
    private WebView webView;

    /**
     * Starts a scan with the app's own capture activity, camera id 0, no beep and QR formats only;
     * the result is delivered to onActivityResult. Called only once camera permission is known to
     * be granted.
     */
    private void startZXing() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(OptimumCaptureActivity.class);
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.initiateScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // default to not accept anything
        boolean startZXing = false;
        // loop trough permissions granted, survey for: CAMERA
        for (int i = 0; i < permissions.length; i++) {
            // The bounds check covers a results array shorter than the permissions array, which
            // happens when the request is interrupted; a denied or missing entry leaves the flag
            // false, so nothing starts.
            if (permissions[i].equals(Manifest.permission.CAMERA) && grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                startZXing = true;
            }
        }
        // if CAMERA is granted via onRequestPermissionsResult, start ZXing (and the CAMERA preview)
        if (startZXing) {
            // launch zxing
            startZXing();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_console);
        if (Subscriber.getInstance().hasOptimumPermission()) {
            findViewById(R.id.open_admin_console_button).setVisibility(View.VISIBLE);
        }
        if (Subscriber.getInstance().hasFidelityReadPermission()) {
            Button scanCard = (Button) findViewById(R.id.scan_card_button);
            scanCard.setVisibility(View.VISIBLE);
            final AdminConsoleActivity activity = this;
            scanCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without the permission the request is made and scanning resumes in
                    // onRequestPermissionsResult, which ignores the request code and looks only
                    // for the CAMERA entry.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, OptimumApplication.getInstance().getUniqueId());
                    } else {
                        activity.startZXing();
                    }
                }
            });

            Button cardList = (Button) findViewById(R.id.card_list_button);
            cardList.setVisibility(View.VISIBLE);
            cardList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AdminConsoleActivity.this, FidelityForAdminActivity.class);
                    startActivity(intent);
                }
            });

            // With the direct_scan extra the scan starts at once, as if the button had been
            // tapped, including the permission request; this only happens when the subscriber has
            // fidelity read permission.
            if (getIntent().hasExtra("direct_scan")) {
                scanCard.performClick();
            }
        }
    }

    /**
     * Takes the clicked View, the signature a layout onClick attribute needs. Hides the open
     * button, shows the web view and enables zoom and JavaScript before loading.
     */
    public void openWebView(View view) {
        findViewById(R.id.open_admin_console_button).setVisibility(View.GONE);
        webView = (WebView) findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // never load a page whose certificate failed validation
                handler.cancel();
            }
        });

        // Login details come from the private user_details preferences; if either is missing
        // nothing is posted and the web view stays empty.
        SharedPreferences sharedPreferences = getSharedPreferences("user_details", MODE_PRIVATE);
        String email = sharedPreferences.getString("email", null);
        String password = sharedPreferences.getString("password", null);
        if (email != null && password != null) {
            String postDataString = "username=" + email + "&password=" + password;
            // Base64.DEFAULT also inserts line breaks and a trailing newline, and that encoded
            // text is sent as the POST body.
            byte[] postData = Base64.encode(postDataString.getBytes(), Base64.DEFAULT);
            webView.postUrl("https://admin-console.example/admin/", postData);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if (webView != null && (keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that are not the scanner's, and those
        // go to the superclass. A non-null result with null contents is a cancelled scan, and
        // nothing happens.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                Intent fidelityProfileIntent = new Intent(AdminConsoleActivity.this, FidelityProfileActivity.class);
                fidelityProfileIntent.putExtra("fidelity_code", result.getContents());
                // The add and subtract permissions are read at scan time and passed as boolean
                // extras with the scanned code.
                fidelityProfileIntent.putExtra("enable_add", Subscriber.getInstance().hasFidelityAddPermission());
                fidelityProfileIntent.putExtra("enable_sub", Subscriber.getInstance().hasFidelitySubPermission());
                startActivity(fidelityProfileIntent);
            }
        } else {
            Log.d(getClass().getSimpleName(), "Weird");
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
