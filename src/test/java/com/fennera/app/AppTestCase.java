package com.fennera.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.stubs.server.BackendServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.activity.SplashActivity;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;
import com.pelsavik.optimum.android.services.AudioStreamService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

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
    private static SplashActivity splash;
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    protected AudioStreamService audioService;
    /** The server's fidelity cards before the test, which shop, parking and fidelity tests change. */
    protected final Map<Integer, JsonObject> seededCards = new LinkedHashMap<>();

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = BackendServer.start(BackendServer.DEFAULT_PORT);
        }
        HostHttp.acceptPatchAsAndroidDoes();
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
        // FileProvider keeps the folders of its paths in a static map, resolved in the first test that
        // used it: another test's external storage, which holds none of this test's files.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // The host creates the radio service that every menu binds, as Android would.
        audioService = Robolectric.buildService(AudioStreamService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioStreamService.class),
                audioService.onBind(new Intent(app(), AudioStreamService.class)));
        // Android calls onServiceDisconnected only when the service's process is gone, never on unbindService.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Preferences outlive one test under Robolectric: the platform caches them in a static map. */
    @Before
    public void keepServerCards() {
        synchronized (server.state()) {
            for (Map.Entry<Integer, JsonObject> card : server.state().fidelities.entrySet()) {
                seededCards.put(card.getKey(), card.getValue().deepCopy());
            }
        }
    }

    @After
    public void restoreServerCards() {
        synchronized (server.state()) {
            server.state().fidelities.clear();
            server.state().fidelities.putAll(seededCards);
        }
    }

    @Before
    public void forgetPreferences() throws Exception {
        Field cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
        cache.setAccessible(true);
        cache.set(null, null);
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
        ActivityController<T> controller = Robolectric.buildActivity(target, nextStartedIntent(target));
        opened.add(controller);
        return controller.setup().get();
    }

    /** Recreates an opened screen as Android does when the device turns: its fragments come back from saved state. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) {
                return (T) controller.recreate().get();
            }
        }
        throw new AssertionError("not opened: " + activity);
    }

    /**
     * A new process of the app: its screens are gone and the application's state starts over,
     * while files and preferences stay.
     */
    protected void restartProcess() throws Exception {
        letTheStartFinish();
        freshApplication();
        Field ready = OptimumApplication.class.getDeclaredField("singletonsReady");
        ready.setAccessible(true);
        ready.setBoolean(OptimumApplication.getInstance(), false);
    }

    /** Launches SplashActivity from the launcher intent, as Android would. */
    protected static SplashActivity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher);
        opened.add(controller);
        splash = controller.setup().get();
        return splash;
    }

    /** Starts the app from its launcher intent and waits for Home. */
    protected static HomeActivity startApp() {
        launch();
        return openNext(HomeActivity.class);
    }

    /**
     * A start left half way holds the proxy's class lock in a background thread whose reply would
     * only come through this test's main looper, and a menu reply still on its way would start
     * Home in the next test: let the start finish, or end, before the next test.
     */
    @After
    public void letTheStartFinish() throws InterruptedException {
        if (splash != null) {
            SplashActivity started = splash;
            splash = null;
            long end = System.currentTimeMillis() + 10000;
            while (!started.isFinishing() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            waitUntil("the app's background work to end", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
                }
            });
        }
        // Replies still on their way reach only destroyed screens.
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the app itself
            }
        }
        opened.clear();
    }

    /**
     * Logs in through the app's own proxy, as LoginActivity does, and waits until the subscriber is
     * logged; starts the app first when it is not started yet. Seed accounts: anna@fennera.test /
     * "anna2026" (customer), marco@fennera.test / "marco2026" (merchant).
     */
    protected static void logIn(String email, String password) {
        if (!OptimumProxy.hasInstance()) {
            startApp();
        }
        final Boolean[] answer = new Boolean[1];
        OptimumProxy.getInstance().login(app(), email, password, new OptimumProxy.LoginCallback() {
            @Override
            public void onLoginResult(boolean success, String message) {
                answer[0] = success;
            }
        });
        waitUntil("the login of " + email, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (answer[0] == null) {
                    // Time passes as on a device: the login answers once its profile image is in,
                    // which Volley's ImageLoader hands over 100 ms after it arrives.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                }
                return answer[0] != null;
            }
        });
        assertTrue("login refused for " + email, answer[0] && Subscriber.getInstance().isLogged());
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

    /** Hands the result of a finished activity back to the one that started it, as Android would. */
    protected static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The child views of a container, in order. */
    protected static List<View> children(View container) {
        ViewGroup group = (ViewGroup) container;
        List<View> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            views.add(group.getChildAt(i));
        }
        return views;
    }

    /** The texts of each row of a list. */
    protected static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    protected static List<String> column(List<List<String>> rows, int index) {
        List<String> out = new ArrayList<>();
        for (List<String> row : rows) {
            out.add(row.get(index));
        }
        return out;
    }

    /** A post (or sede) the server holds. */
    protected static JsonObject serverPost(int id) {
        synchronized (server.state()) {
            for (JsonObject post : server.state().posts) {
                if (post.get("post_id").getAsInt() == id) {
                    return post;
                }
            }
        }
        throw new AssertionError("no post " + id);
    }

    /** A stock of the server's catalogue; call it holding the state's lock. */
    protected static JsonObject stock(int stockId) {
        for (JsonObject product : server.state().products) {
            for (JsonElement stock : product.getAsJsonArray("stocks")) {
                if (stock.getAsJsonObject().get("stock_id").getAsInt() == stockId) {
                    return stock.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no stock " + stockId);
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

    /**
     * Draws the screen for a second, frame by frame, as the display would: a closing drawer moves
     * only while it is drawn (DrawerLayout.computeScroll), and the host draws nothing by itself.
     */
    protected static void drawFrames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            decor.draw(canvas);
        }
    }
}
