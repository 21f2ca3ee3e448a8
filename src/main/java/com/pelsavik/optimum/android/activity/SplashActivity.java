/*
 * Startup screen that gets the needed runtime permissions, makes sure the application singletons
 * are ready, and then loads the app menu. The first onResume merges the startup and required
 * permission lists, asks for the ones not yet granted, and sets permissionRequested. When the
 * permission prompt closes the activity resumes again, and any denied required permission shows a
 * blocking dialog that closes the app. Once everything needed is granted, tryStartLoadMenu starts
 * singleton initialisation if needed and waits through a ready listener. _startLoadMenu loads the
 * menu in the background and finishes the splash when MenuHolder calls back. A long press on the
 * splash image calls startLoadMenu directly, without the permission pass.
 */
package com.pelsavik.optimum.android.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelsavik.android.Callback;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.menu.MenuEntry;
import com.pelsavik.optimum.android.helper.menu.MenuHolder;

import java.util.ArrayList;

public class SplashActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Permissions that were not granted when first checked; it is filled once and re-checked on
     * later resumes.
     */
    private ArrayList<String> askingPermissions = new ArrayList<>();
    /**
     * Tells the second onResume (after the permission prompt) to evaluate the answers instead of
     * building the list again.
     */
    private boolean permissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final SplashActivity activity = this;
        getWindow().getDecorView().findViewById(R.id.splash_image).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                activity.startLoadMenu();
                // Returning false leaves the long-press event unconsumed.
                return false;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Unlike startLoadMenu, this also starts singleton initialisation on a background thread when
     * it is not done yet. The listener is registered before the task starts, so a ready event
     * fired by that task reaches it.
     */
    private void tryStartLoadMenu() {
        if (OptimumApplication.getInstance().isSingletonsReady()) {
            startLoadMenu();
        } else {
            final SplashActivity activity = this;
            OptimumApplication.getInstance().addSingletonsReadyListener(new OptimumApplication.SingletonsReadyListener() {
                @Override
                public void ready(OptimumApplication app) {
                    // The listener removes itself first so that it runs only once.
                    OptimumApplication.getInstance().removeSingletonsReadyListener(this);
                    activity.startLoadMenu();
                }
            });

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    OptimumApplication.getInstance().initSingletons();
                    return null;
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Second pass: every permission asked for is checked again.
        if (permissionRequested && askingPermissions.size() > 0) {
            boolean allAccepted = true;
            for (String permission : askingPermissions) {
                if (ActivityCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Only permissions in the required list block startup; a denied startup-only
                    // permission is ignored.
                    if (OptimumApplication.RequiredPermissions.contains(permission)) {
                        allAccepted = false;
                        String permissionLabel = permission;
                        // Shows the system label of the permission when the package manager knows
                        // it, and the raw permission name otherwise.
                        try {
                            PackageManager packageManager = getPackageManager();
                            PermissionInfo permInfo = packageManager.getPermissionInfo(permission, 0);
                            permissionLabel = permInfo.loadLabel(packageManager).toString();
                        } catch (PackageManager.NameNotFoundException e) {
                        }

                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        String format = getResources().getString(R.string.permission_is_mandatory_format);
                        dialog.setMessage(String.format(format, permissionLabel));
                        dialog.setCancelable(false);
                        final SplashActivity activity = this;
                        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // finishAndRemoveTask exists only from Lollipop onward; older
                                // versions fall back to finish.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    activity.finishAndRemoveTask();
                                } else {
                                    activity.finish();
                                }
                            }
                        });

                        dialog.show();
                        // Only one dialog is shown, for the first denied required permission.
                        break;
                    }
                }
            }

            if (allAccepted) {
                tryStartLoadMenu();
            }

        } else {

            // Builds the list only if it is empty: startup permissions first, then required ones,
            // with duplicates skipped, keeping only those not yet granted.
            if (askingPermissions.size() <= 0) {
                ArrayList<String> perms = new ArrayList<>();
                for (String permission : OptimumApplication.StartupPermissions) {
                    if (!perms.contains(permission)) {
                        perms.add(permission);
                    }
                }
                for (String permission : OptimumApplication.RequiredPermissions) {
                    if (!perms.contains(permission)) {
                        perms.add(permission);
                    }
                }
                for (String permission : perms) {
                    if (ActivityCompat.checkSelfPermission(this, permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        askingPermissions.add(permission);
                    }
                }
            }

            // With nothing to ask, startup goes straight on; otherwise the flag is set before the
            // request so the next onResume takes the checking branch.
            if (askingPermissions.size() <= 0) {
                tryStartLoadMenu();
            } else {
                permissionRequested = true;
                final SplashActivity activity = this;
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        ActivityCompat.requestPermissions(activity, activity.askingPermissions.toArray(new String[activity.askingPermissions.size()]), OptimumApplication.getInstance().getUniqueId());
                        return null;
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * MenuHolder.startLoadMenu is started off the UI thread, and its callback finishes the splash.
     * onPostExecute runs on the UI thread once that call returns and triggers the proxy's login
     * for a previous access.
     */
    private void _startLoadMenu() {

        final SplashActivity activity = this;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                MenuHolder.startLoadMenu(activity, new Callback<MenuEntry>() {
                    @Override
                    public void call(MenuEntry result) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            activity.finishAndRemoveTask();
                        } else {
                            activity.finish();
                        }
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                OptimumProxy.getInstance().loginIfPreviousAccess(activity);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing if the application instance is null. If the singletons are not ready it only
     * waits for them through a self-removing listener and does not start their initialisation.
     */
    private void startLoadMenu() {
        OptimumApplication app = OptimumApplication.getInstance();
        if (app != null) {
            if (app.isSingletonsReady()) {
                _startLoadMenu();
            } else {
                final SplashActivity activity = this;
                app.addSingletonsReadyListener(new OptimumApplication.SingletonsReadyListener() {
                    @Override
                    public void ready(OptimumApplication app) {
                        OptimumApplication.getInstance().removeSingletonsReadyListener(this);
                        activity._startLoadMenu();
                    }
                });

            }
        }
    }

    //Start pin modal if necessary!
    private void showPinModal() {
        final SharedPreferences prefs = getSharedPreferences("hello_preferences", MODE_PRIVATE);
        String savedPin = prefs.getString("pin_for_test", null);
        if (savedPin != null && savedPin.equals("4334")) {
            startLoadMenu();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("Hellò arezzo è in fase di test,\nsarà disponibile dal 16 ottobre.\n\nSe sei un esercente inserisci il tuo pin.");
            dialog.setCancelable(false);

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            layparams.setMargins(30, 20, 30, 10);

            final EditText editText = new EditText(this);
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            linearLayout.addView(editText, layparams);

            dialog.setView(linearLayout);
            final SplashActivity activity = this;
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pin = editText.getText().toString();
                    if (pin != null && pin.equals("4334")) {
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("pin_for_test", pin);
                        prefsEditor.apply();
                        activity.startLoadMenu();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            activity.finishAndRemoveTask();
                        } else {
                            activity.finish();
                        }
                    }
                }
            });

            dialog.show();
        }
    }
}
