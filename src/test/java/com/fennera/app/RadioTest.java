/*
 * Robolectric tests of the radio row on Home and the audio streaming service behind it: playing,
 * pausing, stopping from the notification and reacting to lost audio focus. Robolectric records
 * start requests instead of delivering them, so each tap is followed by deliverStartedCommand,
 * which hands the recorded intent to the bound service's onStartCommand with a rising start id.
 * The shadows HostMediaSession and HostTransportControls link media controllers to their sessions,
 * so the play and pause sent through a controller reach the session's callback. The session map is
 * cleared before each test.
 */
package com.fennera.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.services.AudioStreamService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioTest.HostMediaSession.class, RadioTest.HostTransportControls.class})
public class RadioTest extends AppTestCase {
    // The Home row title that plays and pauses the radio.
    private static final String RADIO = "Radio Fennera";
    // Raised before each delivered command, so the service sees a new id each time, as Android
    // gives it.
    private int startId;

    @Before
    public void noSessions() {
        // The map is static, so clearing it keeps one test's sessions out of the next.
        HostMediaSession.sessions.clear();
    }

    @Test
    public void tapPlaysTheStream() {
        HomeActivity home = home();

        clickMenu(home, RADIO);
        // The tap only records a start request; delivering it is what makes the service act.
        deliverStartedCommand();

        assertPlaying(home);
    }

    @Test
    public void secondTapPauses() {
        HomeActivity home = home();
        clickMenu(home, RADIO);
        deliverStartedCommand();

        clickMenu(home, RADIO);
        deliverStartedCommand();

        // The second command takes the service out of the foreground yet keeps its notification,
        // now offering play.
        assertTrue(shadowOf(audioService).isForegroundStopped());
        assertEquals("play", shownNotification().actions[0].title);
        assertTrue(radioShows(home, R.id.menu_list_item_play));
    }

    @Test
    public void stopFromNotificationEndsServiceAndTapPlaysAgain() throws Exception {
        HomeActivity home = home();
        clickMenu(home, RADIO);
        deliverStartedCommand();
        clickMenu(home, RADIO);
        deliverStartedCommand();

        // Sending the notification's delete intent, as dismissing it does, makes the app issue a
        // further start request that deliverStartedCommand passes on.
        shownNotification().deleteIntent.send();
        deliverStartedCommand();

        assertTrue(shadowOf(audioService).isStoppedBySelf());
        // Stopping leaves no notification behind.
        assertEquals(0, shadowOf(notificationManager()).size());
        assertTrue(radioShows(home, R.id.menu_list_item_play));

        // After stopping itself the service can be started again by the same row.
        clickMenu(home, RADIO);
        deliverStartedCommand();

        assertPlaying(home);
    }

    @Test
    public void transientFocusLossPausesAndLossStops() {
        HomeActivity home = home();
        clickMenu(home, RADIO);
        deliverStartedCommand();
        // The last focus request holds the listener the service registered.
        ShadowAudioManager.AudioFocusRequest request = shadowOf(audioManager()).getLastAudioFocusRequest();

        // A transient loss pauses, just as a second tap does.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("play", shownNotification().actions[0].title);
        assertTrue(radioShows(home, R.id.menu_list_item_play));

        // A full loss stops the service and removes its notification.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(shadowOf(audioService).isStoppedBySelf());
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    /** Foreground with a pause button, its session active with audio focus, the row showing pause. */
    private void assertPlaying(Activity activity) {
        assertFalse(shadowOf(audioService).isForegroundStopped());
        Notification notification = shadowOf(audioService).getLastForegroundNotification();
        assertEquals("pause", notification.actions[0].title);
        // The notification carries its session's token, which finds the session recorded by
        // HostMediaSession.
        MediaSession.Token token = notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        assertTrue(HostMediaSession.sessions.get(token).isActive());
        // The focus listener is the service itself.
        assertEquals(audioService, shadowOf(audioManager()).getLastAudioFocusRequest().listener);
        assertTrue(radioShows(activity, R.id.menu_list_item_pause));
    }

    /** Home, once the menus bound the radio service (Robolectric lists bindings among started services). */
    private static HomeActivity home() {
        HomeActivity home = startApp();
        // Clearing drops the binding entries, so the next started service is the command the tap
        // sends.
        shadowOf(app()).clearStartedServices();
        return home;
    }

    /** Hands the service command that the app started to the bound service, as Android would. */
    private void deliverStartedCommand() {
        Intent intent = shadowOf(app()).getNextStartedService();
        // Only commands aimed at AudioStreamService are expected after a tap.
        assertEquals(AudioStreamService.class.getName(), intent.getComponent().getClassName());
        audioService.onStartCommand(intent, 0, ++startId);
        // Idling runs the work the command posted, such as notification and row updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the radio row shows that icon (play or pause) and not the other. */
    private static boolean radioShows(Activity activity, int icon) {
        ListView list = (ListView) activity.findViewById(R.id.menu_list);
        // A fresh row view is built at the radio's index among the menu titles, so it reflects the
        // adapter's present state.
        View row = list.getAdapter().getView(menuTitles(activity).indexOf(RADIO), null, list);
        // The icon not asked for, which must be gone.
        int other = icon == R.id.menu_list_item_play ? R.id.menu_list_item_pause : R.id.menu_list_item_play;
        return row.findViewById(icon).getVisibility() == View.VISIBLE
                && row.findViewById(other).getVisibility() == View.GONE;
    }

    private static Notification shownNotification() {
        List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
        // Exactly one notification must be shown; another count fails here.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static AudioManager audioManager() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The host's part of media sessions, which Robolectric leaves out (its session service answers
     * nothing): the sessions by token, so that a controller's commands reach their session.
     */
    @Implements(MediaSession.class)
    public static class HostMediaSession {
        /**
         * Looked up by identity, so a controller finds its session only when it holds the same
         * Token object the session returned.
         */
        static final Map<MediaSession.Token, MediaSession> sessions = new IdentityHashMap<>();
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // The @Direct call runs the real setCallback, then the session is recorded under its
            // token, so only sessions that set a callback can receive commands.
            reflector(SessionReflector.class, session).setCallback(callback, handler);
            sessions.put(session.getSessionToken(), session);
        }
    }

    /**
     * A controller's play and pause go to its session's callback, as the system's session service
     * hands them on; a released session has no callback and drops them.
     */
    @Implements(MediaController.TransportControls.class)
    public static class HostTransportControls {
        @RealObject
        private MediaController.TransportControls controls;

        @Implementation
        protected void play() {
            // Calls the session's own play dispatch, which hands it to the callback set through
            // setCallback.
            reflector(SessionReflector.class, session()).dispatchPlay(caller());
        }

        @Implementation
        protected void pause() {
            reflector(SessionReflector.class, session()).dispatchPause(caller());
        }

        private MediaSession session() {
            // this$0 is the field through which an inner class instance holds its enclosing
            // MediaController.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            return HostMediaSession.sessions.get(controller.getSessionToken());
        }

        private static MediaSessionManager.RemoteUserInfo caller() {
            // The caller is given as this app's package, process id and user id.
            return new MediaSessionManager.RemoteUserInfo(app().getPackageName(), Process.myPid(), Process.myUid());
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        void dispatchPlay(MediaSessionManager.RemoteUserInfo caller);

        void dispatchPause(MediaSessionManager.RemoteUserInfo caller);
    }
}
