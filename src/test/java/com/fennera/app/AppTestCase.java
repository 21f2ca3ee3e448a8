package com.fennera.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.stubs.server.BackendServer;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.activity.SplashActivity;
import com.pelsavik.optimum.android.services.AudioStreamService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend stand-in runs once per test run on the port that
 * R.string.optimum_baseurl names; each test gets a fresh application whose singletons are cleared.
 */
public abstract class AppTestCase {
    protected static BackendServer server;
    protected AudioStreamService audioService;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = BackendServer.start(BackendServer.DEFAULT_PORT);
        }
    }

    @Before
    public void freshApplication() throws Exception {
        // The application keeps its proxy, managers, subscriber and cart in static fields, which
        // outlive one test under Robolectric.
        for (Field field : OptimumApplication.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && !field.getType().isPrimitive() && field.getType() != OptimumApplication.class
                    && !List.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // The host creates the radio service that every menu binds, as Android would.
        audioService = Robolectric.buildService(AudioStreamService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioStreamService.class),
                audioService.onBind(new Intent(app(), AudioStreamService.class)));
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (where Volley and AsyncTask deliver) until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity that the app starts and asserts its class. */
    protected static Intent nextStartedIntent(final Class<? extends Activity> target) {
        final ShadowApplication shadow = shadowOf(app());
        waitUntil("an activity to be started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadow.peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the next activity that the app starts, as Android would. */
    protected static <T extends Activity> T openNext(Class<T> target) {
        return Robolectric.buildActivity(target, nextStartedIntent(target)).setup().get();
    }

    /** Starts the app from its launcher intent and waits for Home. */
    protected static HomeActivity startApp() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        return openNext(HomeActivity.class);
    }

    /** The titles of the rows of the menu list (R.id.menu_list) that an activity shows. */
    protected static List<String> menuTitles(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.menu_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.menu_list_item_title)).getText().toString());
        }
        return titles;
    }

    /** Clicks the menu row with that title, as a tap would. */
    protected static void clickMenu(Activity activity, String title) {
        int position = menuTitles(activity).indexOf(title);
        assertTrue("no menu row " + title, position >= 0);
        ListView list = (ListView) activity.findViewById(R.id.menu_list);
        list.getAdapter().getView(position, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that class below a view, depth first. */
    protected static <T extends View> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = firstOf(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible TextViews below a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) {
                out.add(text);
            }
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }
}
