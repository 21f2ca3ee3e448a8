/*
 * Serves as the app-wide hub that activities reach through getInstance. onCreate installs a
 * process-wide crash handler and builds, but does not connect, a location client. initSingletons
 * must be called separately: it creates the proxy and then the fidelity manager, e-commerce
 * manager and cart, and afterwards notifies ready listeners. The manager classes are named in
 * string resources and created by reflection. Most shared objects live in static fields, so they
 * outlive any one activity. The class also provides toast, dialog and snackbar helpers, location
 * reads, hand-off of activity results under unique ids, and alarm scheduling recorded in
 * SharedPreferences.
 */
package com.pelsavik.optimum.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.pelsavik.android.Callback;
import com.pelsavik.android.Utils;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.ecommerce.Cart;
import com.pelsavik.optimum.android.helper.ecommerce.CountryAdapter;
import com.pelsavik.optimum.android.helper.ecommerce.EcommerceUtils;
import com.pelsavik.optimum.android.helper.ecommerce.Order;
import com.pelsavik.optimum.android.helper.ecommerce.Stock;
import com.pelsavik.optimum.android.helper.menu.MenuEntry;
import com.pelsavik.optimum.android.helper.posts.PostEvento;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;
import com.pelsavik.optimum.android.services.BootReceiver;
import com.pelsavik.optimum.android.services.NotificationAlarmReceiver;
import com.pelsavik.optimum.android.vertical.EcommerceManager;
import com.pelsavik.optimum.android.vertical.HomeGalleryConfiguration;
import com.pelsavik.optimum.android.vertical.IFidelityManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Passes itself to OptimumProxy.initInstance both as the context and as the ErrorDelegate; the
 * showError overloads below only forward to toasts.
 */
public class OptimumApplication extends MultiDexApplication implements OptimumProxy.ErrorDelegate{

    /**
     * Assigned at the start of onCreate, so getInstance returns null until the platform has
     * created the application.
     */
    private static OptimumApplication instance;

    // A unique ID that should be used to get/put values from activities.
    private AtomicInteger atomicInteger = new AtomicInteger(0);
    /**
     * Built in onCreate but only connected on demand by startReadLocation.
     */
    private GoogleApiClient googleApiClient;
    /**
     * One-shot waiters for the client's connection outcome. They are invoked on both success and
     * failure, and each one is expected to remove itself.
     */
    private ArrayList<Callback<GoogleApiClient>> googleApiClientConnectedListeners = new ArrayList<Callback<GoogleApiClient>>();
    /**
     * Results are stored under a request code and taken out by popActivityResult. Putting the same
     * code twice overwrites the first value, and a second pop for one code returns null.
     */
    private HashMap<Integer , Object> activityResults = new HashMap<>();
    /**
     * Null until setOptimumProxy is called. getClientCountries handles that case by returning an
     * empty list.
     */
    private static OptimumProxy optimumProxy; // Every application instance has only one optimum domain proxy.
    private MenuEntry appMenu;  // The app menu
    /**
     * Created on the first getFidelityManager call and reused afterwards; because it is static, it
     * is shared by every caller in the process.
     */
    private static IFidelityManager fidelityManager; // Singleton pattern! One instance for whatever activity need it.
    private static EcommerceManager ecommerceManager; // Singleton pattern! One instance for whatever activity need it.
    private static Subscriber subscriber; // Singleton pattern! One instance for whatever activity need it.
    /**
     * Loaded from file on the first getCart call. Its listener and its update are set up only at
     * that moment.
     */
    private static Cart cart; // Singleton pattern! One instance for whatever activity need it.

    /**
     * setSubscriber notifies these in insertion order. addSubscriberChangeListener refuses null
     * and duplicates.
     */
    private ArrayList<SubscriberChangeListener> subscriberChangeListeners = new ArrayList<>(); // A call back for subscriber change
    private ArrayList<SingletonsReadyListener> singletonsReadyListeners = new ArrayList<>(); // A call back for singletons ready
    /**
     * Set before the ready listeners run, so a listener that checks isSingletonsReady already sees
     * true.
     */
    private boolean singletonsReady = false;

    /**
     * Arrays.asList returns fixed-size lists, so calling add or remove on either list throws
     * UnsupportedOperationException. RequiredPermissions is empty.
     */
    public static List<String> StartupPermissions = Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
    public static List<String> RequiredPermissions = Arrays.asList();

    // The name of the preferences for saving CALENDAR private events
    public static final String CALENDAR_PRIVATE_EVENTS_ALARMS = "calendar_private_events_alarms";

    /**
     * Plain flag that only its setter changes. The class gives it no synchronization.
     */
    private boolean audioServicePlaying = false;

    @Override
    public void onCreate(){
        super.onCreate();
        instance = this;

        // Add common handler of exceptions thrown
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                Log.e("OptimumApplication",Log.getStackTraceString(paramThrowable));
                try{
                    Thread.sleep(1000);
                }
                catch (InterruptedException e){ }
                System.exit(1);
            }
        });

        // Only builds the client. Connecting is deferred until a location is requested.
        buildGoogleApiClient();

    }

    /**
     * Is not called from onCreate, so some caller must invoke it before the getters' results are
     * relied on. Each getter throws AssertionError when its configured class cannot be created.
     * That error escapes this method, leaving singletonsReady false and no listener notified. A
     * second call re-runs initInstance, reuses the existing statics, and notifies every
     * still-registered listener again.
     */
    public void initSingletons(){
        OptimumProxy.initInstance(this, this);
        getFidelityManager();
        getEcommerceManager();
        getCart();

        singletonsReady = true;
        // Iterates a copy, so a listener may remove itself inside ready().
        for(SingletonsReadyListener listener : new ArrayList<>(singletonsReadyListeners)) listener.ready(this);
    }

    public boolean isSingletonsReady(){
        return singletonsReady;
    }

    /**
     * Returns null before onCreate has run.
     */
    public static OptimumApplication getInstance(){
        return instance;
    }

    public void showError(final String messageText){
        showToast(messageText);
    }

    public void showError(int messageResource){
        showToast(messageResource);
    }

    /**
     * The id must name a string resource; getString throws Resources.NotFoundException for an
     * unknown id.
     */
    public void showToast(int messageResource){
        showToast(getResources().getString(messageResource));
    }

    /**
     * The background step does nothing; its only purpose is to run onPostExecute on the main
     * thread. That lets callers on any thread show a toast. Using the application context keeps
     * the toast independent of any activity.
     */
    public void showToast(final String messageText){
        final OptimumApplication application = this;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Toast.makeText(application.getApplicationContext(), messageText, Toast.LENGTH_LONG).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The first call returns 1, and the value is unique across threads. After Integer.MAX_VALUE
     * calls, the counter wraps to negative values.
     */
    public int getUniqueId(){
        return atomicInteger.incrementAndGet();
    }


    /**
     * The class must have a public no-argument constructor, since getConstructor only finds public
     * constructors. ClassNotFoundException, NoSuchMethodException and construction failures all
     * arrive as ReflectiveOperationException. The local variable named instance hides the static
     * field of the same name.
     */
    protected Object getInstanceFromClassName(String className) throws ReflectiveOperationException {

        final Class<?> myClass = Class.forName(className);

        final Constructor<?> constructor = myClass.getConstructor();
        final Object instance = constructor.newInstance();

        return instance;
    }

    /**
     * The catch also covers ClassCastException, raised when the named class does not implement
     * IFidelityManager. If creation fails, the field stays null, so the next call tries again
     * before throwing AssertionError again.
     */
    public IFidelityManager getFidelityManager(){
        if (fidelityManager == null) {
            try{
                final String fidelityManagerClassName = getBaseContext().getResources().getString(R.string.fidelity_manager_classname);
                fidelityManager = (IFidelityManager) getInstanceFromClassName(fidelityManagerClassName);
            }
            catch(Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                throw new AssertionError("Invalid class \"FidelityManager\" specified!");
            }
        }
        return fidelityManager;
    }


    /**
     * Nothing is cached here, so every call builds a new configuration object.
     */
    public HomeGalleryConfiguration getHomeGalleryConfiguration() {
        final String homeGalleryConfigurationClassName = getBaseContext().getResources().getString(R.string.home_gallery_configuration_classname);
        try {
            HomeGalleryConfiguration galleryConfig = (HomeGalleryConfiguration) getInstanceFromClassName(homeGalleryConfigurationClassName);
            return galleryConfig;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            throw new AssertionError("Invalid class \"HomeGalleryConfiguration\" specified!");
        }
    }

    /**
     * Only the location services API is added. The failure listener reports through the same path
     * as success, so waiting callers always get an answer and must check isConnected for
     * themselves.
     */
    private void buildGoogleApiClient() {
        final OptimumApplication application = this;

        // Create an instance of GoogleAPIClient.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                application.onGoogleApiClientConnected();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                // A suspended connection is restarted at once, with no limit on retries.
                application.googleApiClient.connect();
            }
        });
        builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener(){
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // String.valueOf turns a null error message into the text "null" instead of
                // failing.
                Log.e(application.getClass().getSimpleName(),String.valueOf(connectionResult.getErrorMessage()));
                application.onGoogleApiClientConnected();
            }

        });
        builder.addApi(LocationServices.API);
        googleApiClient = builder.build();
    }

    private void onGoogleApiClientConnected(){
        // The loop iterates over a copy because listeners remove themselves while being called,
        // which would otherwise throw ConcurrentModificationException.
        ArrayList<Callback<GoogleApiClient>> listeners = new ArrayList<>(googleApiClientConnectedListeners);
        for(Callback<GoogleApiClient> listener : listeners) listener.call(googleApiClient);
    }

    /**
     * The callback receives null when the permission is missing, when the connection failed, or
     * when no last location is known. It may run synchronously inside this call (permission
     * missing, or already connected) or later, once a connection attempt ends. Every call made
     * while disconnected adds its own waiter and calls connect again; a single connection event
     * then answers all of them.
     */
    public synchronized void startReadLocation(final Callback<Location> callback){

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            callback.call(null);

        } else {
            if(!googleApiClient.isConnected()){

                final OptimumApplication application = this;

                Callback<GoogleApiClient> listener = new Callback<GoogleApiClient>() {
                    @Override
                    public void call(GoogleApiClient value) {
                        application.googleApiClientConnectedListeners.remove(this);
                        // The permission is checked again because it may have been revoked while
                        // the connection was pending.
                        if (ActivityCompat.checkSelfPermission(application, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            callback.call(null);
                        }
                        else if (!application.googleApiClient.isConnected()) {
                            callback.call(null);
                        }
                        else {
                            // getLastLocation returns null when the provider has no recent fix, so
                            // callers must accept null even on this path.
                            callback.call(LocationServices.FusedLocationApi.getLastLocation(application.googleApiClient));
                        }
                    }
                };
                googleApiClientConnectedListeners.add(listener);
                googleApiClient.connect();
            }
            else{
                callback.call(LocationServices.FusedLocationApi.getLastLocation(googleApiClient));
            }
        }

    }

    /**
     * The Integer key and the int passed to popActivityResult autobox to equal Integer values, so
     * both calls find the same entry.
     */
    public void pushActivityResult(Integer intentRequestCode, Object result){
        activityResults.put(intentRequestCode,result);
    }

    public Object popActivityResult(int requestCode) {
        return activityResults.remove(requestCode);
    }

    /**
     * The title may be null, in which case the dialog has no title. The message must not be null,
     * because unboxing it for getString throws NullPointerException.
     */
    public void shoModal(final Activity activity, Integer title, final Integer message, final Runnable okCallback) {
        String titleStr = null;
        if(title != null){
            titleStr = activity.getResources().getString(title);
        }
        String messageStr = activity.getResources().getString(message);
        shoModal(activity, titleStr,messageStr,okCallback);
    }

    /**
     * Because the dialog cannot be cancelled, only the OK button closes it. okCallback may be null
     * and runs after the dismiss.
     */
    public void shoModal(final Activity activity, String title, String message, final Runnable okCallback) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(false);
        if(title != null) alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                if(okCallback!=null) okCallback.run();
            }
        });
        // Show the dialog on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialogBuilder.create().show();
            }
        });
    }

    /**
     * Resolves the resource ids to text and returns the dialog built by showConfirmDialog.
     */
    public AlertDialog shoConfirmDialog(final Activity activity, Integer title, final int message, final Runnable yesCallback, final Runnable noCallback) {

        String titleStr = null;
        if(title != null){
            titleStr = activity.getResources().getString(title);
        }
        String messageStr = activity.getResources().getString(message);
        return showConfirmDialog(activity, titleStr,messageStr, yesCallback,noCallback);
    }

    /**
     * Both callbacks are invoked without a null check, so both must be given. The dialog is
     * returned at once; when the caller is already on the UI thread, runOnUiThread shows it before
     * this method returns.
     */
    public AlertDialog showConfirmDialog(final Activity activity, String title, String message, final Runnable yesCallback, final Runnable noCallback) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(false);
        if(title != null) alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                yesCallback.run();
            }
        });

        alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                noCallback.run();
            }
        });

        // Show the dialog on the UI thread
        final AlertDialog alertDialog = alertDialogBuilder.create();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog.show();
            }
        });
        return alertDialog;
    }

    /**
     * The field is static, so this replaces the proxy for every caller in the process, not only
     * for this instance.
     */
    public void setOptimumProxy(OptimumProxy optimumProxy) {
        OptimumApplication.optimumProxy = optimumProxy;
    }

    public OptimumProxy getOptimumProxy() {
        return optimumProxy;
    }

    /**
     * hasEcommerce relies on this value, so it reports false until a menu has been set.
     */
    public MenuEntry getAppMenu() {
        return appMenu;
    }

    public void setAppMenu(MenuEntry appMenu) {
        this.appMenu = appMenu;
    }

    // ALARM RUNNING AFTER DEVICE BOOT
    private void enableBootReceiver(){
        ComponentName receiver = new ComponentName(this, BootReceiver.class);
        PackageManager pm = this.getPackageManager();
        pm.setComponentEnabledSetting(receiver,PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);
    }

    // SET THE ALARM
    public void setAlarm(Calendar alarmTime, String message) {

        enableBootReceiver();

        long timeInMillis = alarmTime.getTimeInMillis();

        // now we add at  the stored alarms for possible reboot
        String alarmKey = String.format("%d||%s", timeInMillis,message);
        SharedPreferences prefs = this.getSharedPreferences("optimum_alarms", Context.MODE_PRIVATE);
        Set<String> optimumAlarms = new HashSet<String>(prefs.getStringSet("optimum_alarms",new HashSet<String>()));
        optimumAlarms.add(alarmKey);
        prefs.edit().putStringSet("optimum_alarms",optimumAlarms).commit();

        // the new alarm
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, NotificationAlarmReceiver.class);
        intent.putExtra("message",message);
        // Request code 0, and PendingIntent matching ignores extras, so every call reuses one
        // PendingIntent, with its extras updated. A new alarm from this method replaces the
        // previous one, while the stored set keeps every key.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From KitKat onward, set may deliver late, so setExact is used there. RTC_WAKEUP measures
        // wall-clock time and wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }

    }

    /**
     * Null until setSubscriber has been called.
     */
    public Subscriber getSubscriber() {
        return subscriber;
    }

    /**
     * A null subscriber is accepted, and each listener receives it together with the application
     * context.
     */
    public void setSubscriber(Subscriber subscriber) {
        OptimumApplication.subscriber = subscriber;
        for(SubscriberChangeListener listener : subscriberChangeListeners) listener.changed(getApplicationContext(), OptimumApplication.subscriber);

    }

    /**
     * applyResources runs once, immediately after the reflective creation. The error handling is
     * the same as in getFidelityManager.
     */
    public EcommerceManager getEcommerceManager() {
        if (ecommerceManager == null) {
            try{
                final String ecommerceManagerClassName = getBaseContext().getResources().getString(R.string.ecommerce_manager_classname);
                ecommerceManager = (EcommerceManager) getInstanceFromClassName(ecommerceManagerClassName);
                ecommerceManager.applyResources(getResources());
            }
            catch(Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                throw new AssertionError("Invalid class \"EcommerceManager\" specified!");
            }
        }
        return ecommerceManager;
    }

    public Cart getCart() {
        if(cart == null){
            // The listener and the update that follow both sit inside the null check, so they are
            // registered only once per process.
            cart = Cart.loadFromFile(this);
            final OptimumApplication application = this;
            cart.registerListener(new Cart.Listener() {
                @Override
                public void onStockRemoved(Integer shopId, Stock stock, Cart cart) {}

                @Override
                public void onOrderRemoved(Order orderRemoved, Cart cart) {}

                @Override
                public void onCartChanged(Cart cart, HashMap<Integer,Boolean> stocksAvailability) {
                    // Of all the cart events, only a cart change produces user-visible output; the
                    // other handlers are empty.
                    application.showToast(R.string.cart_was_modified);
                }

                @Override
                public void onOrderAdded(Integer subscriberId, Order order, Cart cart) {}

                @Override
                public void onStockAdded(Integer sedeId, Stock stock, Integer qta, Cart cart) {}

                @Override
                public void onCheckoutStarted(Order order, Cart cart) {}
            });
            // The update result is ignored, because the callback body is empty.
            cart.startUpdate(this, new Callback<EcommerceUtils.EcommerceResult>() {
                @Override
                public void call(EcommerceUtils.EcommerceResult result) {

                }
            });
        }
        return cart;
    }

    /**
     * contains compares with equals, so a listener equal to one already registered is not added
     * again.
     */
    public void addSubscriberChangeListener(SubscriberChangeListener listener) {
        if(listener != null && !subscriberChangeListeners.contains(listener)){
            this.subscriberChangeListeners.add(listener);
        }
    }

    public void removeSubscriberChangeListener(SubscriberChangeListener listener){
        this.subscriberChangeListeners.remove(listener);
    }

    /**
     * Listeners added after initSingletons has finished are not called back; such callers should
     * check isSingletonsReady first.
     */
    public void addSingletonsReadyListener(SingletonsReadyListener listener) {
        if(listener!=null && !singletonsReadyListeners.contains(listener)){
            this.singletonsReadyListeners.add(listener);
        }
    }

    public void removeSingletonsReadyListener(SingletonsReadyListener listener){
        this.singletonsReadyListeners.remove(listener);
    }

    /**
     * A network that is still connecting counts as connected. When there is no active network at
     * all, the method returns false.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * setSubscriber calls this after every change of subscriber.
     */
    public interface SubscriberChangeListener{
        void changed(Context ctx, Subscriber subscriber);
    }

    /**
     * initSingletons calls this once the proxy, the managers and the cart have been created.
     */
    public interface SingletonsReadyListener {
        void ready(OptimumApplication application);
    }

    public void showSnackbar(View parentView, int messageResource){
        showSnackbar(parentView, getResources().getString(messageResource));
    }

    public void showSnackbar(View parentView, String message) {
        showSnackbar(parentView, message, null);
    }

    public void showSnackbar(View parentView, String message, View.OnClickListener dismissListener) {
        // The literal 0 is the value of Snackbar.LENGTH_LONG.
        showSnackbar(parentView,message,dismissListener,getString(R.string.ok),0);
    }

    /**
     * The background is set to colorPrimary, and the text view is found through the snackbar_text
     * id to set its color. An action button is added only when dismissListener is not null; its
     * wrapper runs the listener first and then dismisses the snackbar.
     */
    public void showSnackbar(View parentView, String message, View.OnClickListener dismissListener, String dismissMessage , int duration) {
        Snackbar snackbar = Snackbar.make(parentView, message, duration);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.textColorSnackBar));
        if(dismissListener!=null){
            final View.OnClickListener dismissWrapper = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissListener.onClick(v);
                    snackbar.dismiss();
                }
            };
            snackbar.setAction(dismissMessage,dismissWrapper);
        }

        snackbar.show();
    }

    /**
     * getIdentifier returns 0 when no string resource has that name. Any unknown code therefore
     * falls back to R.string.ERROR_0.
     */
    public int getOptimumErrorResourceMessage(String errorCode) {
        int stringId = getResources().getIdentifier(errorCode, "string", getPackageName());
        if(stringId <= 0){
            stringId = R.string.ERROR_0;
        }
        return stringId;
    }

    /**
     * Returns false while no menu has been set.
     */
    public boolean hasEcommerce(){
        MenuEntry appMenu = getAppMenu();
        return (appMenu == null ? false : appMenu.hasEcommerceNode());
    }

    /**
     * Nothing happens, and the callback is never called, when alert is null or has no text. The
     * text is looked up under "text_" plus the language code (so "en" gives "text_en") and falls
     * back to "text_it". When "blocking" is true, pressing OK does not call the callback.
     */
    public void showMenuAlert(final Activity activity, JSONObject alert, final Callback<Void> callback) {
        if(alert!=null){
            Log.println(Log.ASSERT, getClass().getSimpleName(),alert.toString());
            // This dereferences the proxy, so setOptimumProxy must have been called before any
            // alert with content arrives.
            final String langCode = getOptimumProxy().getLangCode();
            final String messageKey = "text_"+langCode;
            final String message = alert.optString(messageKey,alert.optString("text_it",null));
            if(message!=null){
                final boolean blocking = alert.optBoolean("blocking",false);
                final boolean annoying = alert.optBoolean("annoying",false);
                final String code = alert.optString("code","");
                // A true "annoying" flag, or an empty code, makes the alert show every time, with
                // no checkbox and no check of the stored opt-out flag.
                boolean annoyingHandled = annoying;
                if(code.isEmpty()){
                    annoyingHandled = true;
                }
                final String preferenceName = "optimum_notshowing_alert_"+code;
                // getPreferences stores values per activity, so an opt-out recorded in one
                // activity does not apply in another.
                final SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                boolean notShowing = sharedPref.getBoolean(preferenceName,false);
                // When the user has opted out, the dialog is skipped and the callback runs at
                // once, just as if OK had been pressed.
                if(!annoyingHandled && notShowing){
                    callback.call(null);
                }else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.myAlertDialog);
                    builder.setCancelable(false);
                    if(!annoyingHandled){
                        // The checkbox is inflated with the application context rather than the
                        // activity.
                        final CheckBox checkBox = (CheckBox) View.inflate(this, R.layout.checkbox, null);
                        checkBox.setText(R.string.dont_show_again);
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Every click writes the current checked state, so unchecking the
                                // box again clears the opt-out.
                                boolean checked = ((CheckBox) v).isChecked();
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putBoolean(preferenceName, checked);
                                editor.commit();
                            }
                        });
                        LinearLayout linearLayout = new LinearLayout(this);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The margins are 30 dp on the left and right, 20 dp on top and 10 dp at
                        // the bottom, each converted to pixels for this activity.
                        params.setMargins(
                                Utils.convertDpToPixel(30,activity),
                                Utils.convertDpToPixel(20,activity),
                                Utils.convertDpToPixel(30,activity),
                                Utils.convertDpToPixel(10,activity)
                        );
                        linearLayout.addView(checkBox, params);
                        builder.setView(linearLayout);
                    }
                    builder.setMessage(message);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            if(!blocking) callback.call(null);
                        }
                    });
                    // The background step is empty; this only moves the dialog's creation and
                    // display onto the main thread.
                    new AsyncTask<Void,Void,Void>(){
                        @Override
                        protected Void doInBackground(Void... params) {
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            builder.create().show();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    public boolean isAudioServicePlaying() {
        return audioServicePlaying;
    }

    public void setAudioServicePlaying(boolean audioServicePlaying) {
        this.audioServicePlaying = audioServicePlaying;
    }

    /**
     * The stored key has the form "millis||message||id"; for example, 5000, "Hi" and event 7 give
     * "5000||Hi||7". The event id is the request code, so each event gets its own PendingIntent.
     * Calling this again for the same event updates that alarm's message and time. The returned id
     * is the value removeAlarm expects.
     */
    public int setAlarm(Calendar alarmTime, final String message, PostEvento event) {

        enableBootReceiver();

        long timeInMillis = alarmTime.getTimeInMillis();

        // now we add at  the stored alarms for possible reboot
        String alarmKey = String.format("%d||%s||%d", timeInMillis,message,event.getId());
        // Uses ASSERT priority, so the key is logged even when the tag's log level is set high.
        Log.println(Log.ASSERT,getClass().getSimpleName(),"Calendar alarmKey: " + alarmKey);

        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(CALENDAR_PRIVATE_EVENTS_ALARMS, Context.MODE_PRIVATE);
        Set<String> calendarPrivateEventsAlarms = new HashSet<String>(prefs.getStringSet(CALENDAR_PRIVATE_EVENTS_ALARMS,new HashSet<String>()));
        // An event keeps one entry: the one with its earlier time or text goes.
        removeCalendarAlarmEntries(calendarPrivateEventsAlarms, event.getId());
        calendarPrivateEventsAlarms.add(alarmKey);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putStringSet(CALENDAR_PRIVATE_EVENTS_ALARMS,calendarPrivateEventsAlarms);
        prefsEditor.commit();

        // the new alarm
        AlarmManager alarmManager = (AlarmManager) this.getApplicationContext().getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(this.getApplicationContext(), NotificationAlarmReceiver.class);
        intent.putExtra("message", message);

        // using the event ID so unique
        int uniqueId = event.getId();

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), uniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }

        return uniqueId;
    }

    /**
     * Extras are ignored when PendingIntents are matched, so an intent with the same component and
     * request code finds the one created by setAlarm. With flags 0, getBroadcast creates a
     * PendingIntent when none exists, so the cancel calls that follow still receive an object.
     * Both the alarm and the PendingIntent itself are cancelled.
     */
    public void removeAlarm(int notificationIntentId) {

        AlarmManager alarmManager = (AlarmManager) this.getApplicationContext().getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(this.getApplicationContext(), NotificationAlarmReceiver.class);
        PendingIntent notificationIntent = PendingIntent.getBroadcast(this.getApplicationContext(), notificationIntentId, intent, 0);

        // Cancel it
        alarmManager.cancel(notificationIntent);
        notificationIntent.cancel();

        // The id is the event's, so its entry for the boot receiver goes too.
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(CALENDAR_PRIVATE_EVENTS_ALARMS, Context.MODE_PRIVATE);
        Set<String> calendarPrivateEventsAlarms = new HashSet<String>(prefs.getStringSet(CALENDAR_PRIVATE_EVENTS_ALARMS,new HashSet<String>()));
        removeCalendarAlarmEntries(calendarPrivateEventsAlarms, notificationIntentId);
        prefs.edit().putStringSet(CALENDAR_PRIVATE_EVENTS_ALARMS,calendarPrivateEventsAlarms).commit();
    }

    /** Drops the stored "time||message||eventId" entries of that event. */
    private static void removeCalendarAlarmEntries(Set<String> calendarPrivateEventsAlarms, int eventId) {
        Iterator<String> iterator = calendarPrivateEventsAlarms.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().endsWith("||" + eventId)) {
                iterator.remove();
            }
        }
    }

    /**
     * When no proxy has been set, returns a new empty list instead of null.
     */
    public ArrayList<CountryAdapter.CountryEntry> getClientCountries() {
        OptimumProxy optimumProxy = getOptimumProxy();
        return (optimumProxy == null ? new ArrayList<CountryAdapter.CountryEntry>() : optimumProxy.getClientCountries());
    }
}
