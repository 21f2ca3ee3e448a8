/*
 * Plays a single network audio stream through ExoPlayer in the background and mirrors its state in
 * a media session, a media notification and a callback to the bound fragment. Start intents
 * carrying the play, pause or stop action arrive in onStartCommand. Play and pause go through the
 * session's transport controls into the session callback, which calls onPlay or onPause. Stop and
 * permanent focus loss call onStop for a full teardown. onPlay builds a fresh player and takes the
 * wifi and CPU locks, while onPause frees the player and locks but keeps the session. A caller
 * must be set with setCaller before play is requested, or the service stops itself.
 */
package com.pelsavik.optimum.android.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.Util;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.HomeActivity;

/**
 * Service that plays a remote audio stream and shows a media notification for it.
 */

public class AudioStreamService extends Service implements AudioManager.OnAudioFocusChangeListener
{

    public static final String ACTION_STREAM_PLAY = "com.pelsavik.optimum.android.ACTION_STREAM_PLAY";
    public static final String ACTION_STREAM_PAUSE = "com.pelsavik.optimum.android.ACTION_STREAM_PAUSE";
    public static final String ACTION_STREAM_STOP = "com.pelsavik.optimum.android.ACTION_STREAM_STOP";
    private ExoPlayer mediaPlayer;
    private TrackRenderer audioRenderer;
    /**
     * Each allocator segment is 64 × 1024 = 65,536 bytes, and with 256 segments the sample source
     * gets 65,536 × 256 = 16,777,216 bytes (16 MiB) as its buffer size.
     */
    private static final int BUFFER_SEGMENT_SIZE=64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    /**
     * Volume factors sent to the renderer: 0.1 while another app holds duckable transient focus,
     * 1.0 once focus comes back.
     */
    private static final float DUCK_VOLUME = 0.1f;
    private static final float FULL_VOLUME = 1.0f;
    /**
     * Taken once per service instance in onCreate and used by every startForeground and notify
     * call, so each update replaces the same notification instead of adding another.
     */
    private int notificationID;
    private AudioManager audioManager;
    /**
     * When null, onPlay and onPause call onStop instead of playing or pausing.
     */
    private Callback caller;
    /**
     * Created lazily by the first start command that has an action, and released and nulled by
     * onStop.
     */
    private MediaSessionCompat mediaSession;
    private WifiManager.WifiLock wifiLock;
    PowerManager.WakeLock wakeLock;
    private final IBinder binder = new LocalBinder();
    /**
     * HIDE_LOADER is sent when the player reaches ready, SHOW_PAUSE when playback starts, and
     * SHOW_PLAY when it pauses or stops.
     */
    public static enum Events { HIDE_LOADER, SHOW_PLAY, SHOW_PAUSE}
    /**
     * Names the button the notification shows, not the current state: PAUSE is used while playing
     * and PLAY while paused.
     */
    private enum NotificationType {PLAY, PAUSE};
    /**
     * True from the first foreground notification in onPlay until onStop removes it. It decides
     * between startForeground and notify, and whether a paused notification is shown at all.
     */
    private boolean isNotificationVisible = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the in-process LocalBinder, so a bound component can call getServiceInstance and
        // then setCaller directly.
        return this.binder;
    }

    // interface required for easy communication between AudioStreamService and Fragments.
    public interface Callback
    {
        void onEvent(Events event);
    }


    public class LocalBinder extends Binder {
        public AudioStreamService getServiceInstance(){
            return AudioStreamService.this;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.notificationID = OptimumApplication.getInstance().getUniqueId();
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The locks are only created here. startMediaPlayer acquires them, and pause or stop
        // releases them.
        this.wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioStreamWifiLock");
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioStreamWakeLock");
        this.audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Runs the same teardown as the stop action. Its player, lock and session steps first
        // check for null or held state, so a service that is already stopped passes through them.
        onStop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or one without an action is ignored, and START_NOT_STICKY is still
        // returned.
        if(intent != null && intent.getAction() != null) {

            // The session must exist before dispatch, because play and pause are sent through its
            // controller.
            if (this.mediaSession == null) {
                initMediaSession();
            }
            String action = intent.getAction();
            switch (action) {
                case ACTION_STREAM_PLAY:
                    // Going through the transport controls means notification buttons, hardware
                    // media buttons and these intents all end in the same session callback.
                    this.mediaSession.getController().getTransportControls().play();
                    break;
                case ACTION_STREAM_PAUSE:
                    this.mediaSession.getController().getTransportControls().pause();
                    break;
                case ACTION_STREAM_STOP:
                    // Stop bypasses the session callback and tears everything down directly.
                    onStop();
                    break;
                default:
                    Log.e(getClass().getSimpleName(), "Unknown intent ignored. Action= " + action);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it;
        // playback comes back only with a new start command.
        return START_NOT_STICKY;
    }

    private void initMediaSession(){
        ComponentName mbrName = new ComponentName(getPackageName(), AudioStreamService.class.getName());
        this.mediaSession = new MediaSessionCompat(getApplicationContext(),"AudioStreamService", mbrName, null);
        final AudioStreamService service = this;
        this.mediaSession.setCallback(new MediaSessionCompat.Callback(){
            @Override
            public void onPlay() {
                Log.e( getClass().getSimpleName(), "Play pressed");
                service.onPlay();
            }

            @Override
            public void onPause() {
                Log.e( getClass().getSimpleName(), "Pause pressed");
                service.onPause();
            }

        });
        // These flags let the session receive hardware media buttons and transport calls, which
        // the callback above maps to onPlay and onPause.
        this.mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Starts paused and advertises only the play action, so a media button press begins
        // playback.
        this.mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0, 0).setActions(PlaybackStateCompat.ACTION_PLAY).build());

        Context context = getApplicationContext();
        Intent intent = new Intent(context, HomeActivity.class);
        // Tapping the session's activity opens HomeActivity. FLAG_UPDATE_CURRENT reuses the
        // PendingIntent for request code 99 and refreshes its intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 99 /*request code*/, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.mediaSession.setSessionActivity(pendingIntent);
    }

    private void onPlay(){
        // The notification is shown before the flag is set. On the first play the flag is still
        // false, so showNotification calls startForeground; on later plays it only updates the
        // existing notification.
        showNotification(NotificationType.PAUSE);
        this.isNotificationVisible = true;
        OptimumApplication.getInstance().setAudioServicePlaying(true);
        if (this.caller == null) {
            // With no caller, onStop runs right away and removes the notification that was just
            // shown.
            onStop();
        } else {
            this.caller.onEvent(Events.SHOW_PAUSE);
            startMediaPlayer();
        }
    }

    private void onPause(){
        // A pause that comes before any play shows no notification.
        if(this.isNotificationVisible) {
            showNotification(NotificationType.PLAY);
        }
        OptimumApplication.getInstance().setAudioServicePlaying(false);
        if (this.caller == null) {
            onStop();
        } else {
            this.caller.onEvent(Events.SHOW_PLAY);
            // The player is released, not paused, so the next play builds a new one with a new
            // connection to the stream.
            if(this.mediaPlayer!=null){
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
                this.mediaPlayer=null;
            }
            if (this.mediaSession != null) {
                this.mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0, 0).setActions(PlaybackStateCompat.ACTION_PLAY).build());
            }
            // Focus is given back so other audio can play, and the locks are released so the
            // device can sleep while paused.
            this.audioManager.abandonAudioFocus(this);
            if (wifiLock.isHeld())
                wifiLock.release();
            if (wakeLock.isHeld())
                wakeLock.release();
        }
    }

    /**
     * Full teardown: clears the playing flag, tells the caller to show play, and releases the
     * player, focus, notification, locks and session before stopSelf. stopForeground(true) also
     * removes the notification.
     */
    private void onStop(){
        OptimumApplication.getInstance().setAudioServicePlaying(false);
        if (this.caller!=null) {
            this.caller.onEvent(Events.SHOW_PLAY);
        }
        if(this.mediaPlayer!=null){
            this.mediaPlayer.release();
            this.mediaPlayer=null;
        }
        this.audioManager.abandonAudioFocus(this);
        stopForeground(true);
        this.isNotificationVisible = false;
        if (wifiLock.isHeld())
            wifiLock.release();
        if (wakeLock.isHeld())
            wakeLock.release();
        // the session only exists once a start command has been received
        if (this.mediaSession != null) {
            this.mediaSession.setActive(false);
            this.mediaSession.release();
            this.mediaSession = null;
        }
        stopSelf();
    }

    private void startMediaPlayer(){
        // Both locks are reference counted by default, so acquiring only when not held keeps a
        // single release in onPause or onStop enough.
        if (!wifiLock.isHeld())
            wifiLock.acquire();
        if (!wakeLock.isHeld())
            wakeLock.acquire();

        // A player left over from an earlier play is released before it is replaced, so its
        // renderer and connection are freed.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        // One renderer slot, matching the single audio renderer passed to prepare below.
        this.mediaPlayer = ExoPlayer.Factory.newInstance(1);
        String radioUrl = "http://eu3.radioboss.fm:8037/live";
        Uri radio = Uri.parse(radioUrl);

        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        String userAgent = Util.getUserAgent(this, "AudioStreamService");
        DataSource dataSource = new DefaultUriDataSource(this, null, userAgent);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                radio, dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
        this.audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        final AudioStreamService service = this;
        mediaPlayer.addListener(new ExoPlayer.Listener(){
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                String stateString;
                switch (playbackState) {
                    case ExoPlayer.STATE_IDLE:
                        stateString = "STATE_IDLE";
                        break;
                    case ExoPlayer.STATE_PREPARING:
                        stateString = "STATE_PREPARING";
                        break;
                    case ExoPlayer.STATE_BUFFERING:
                        stateString = "STATE_BUFFERING";
                        break;
                    case ExoPlayer.STATE_READY:
                        stateString = "STATE_READY";
                        // Enable player indicator
                        if(service.caller != null){
                            service.caller.onEvent(Events.HIDE_LOADER);
                        }
                        if (playWhenReady) {
                            // Focus is requested only once the stream is ready, not when play is
                            // pressed. The session becomes playing and active only if focus is
                            // granted; otherwise its state is left as it was.
                            int result = service.audioManager.requestAudioFocus(service, AudioManager.STREAM_MUSIC,
                                    AudioManager.AUDIOFOCUS_GAIN);
                            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                // The position is always reported as 0, with speed 1.
                                service.mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 1).setActions(PlaybackStateCompat.ACTION_PAUSE).build());
                                service.mediaSession.setActive(true);
                            }
                        } else {
                            // Ready without playWhenReady: the session is marked paused and focus
                            // is given back.
                            service.mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0, 0).setActions(PlaybackStateCompat.ACTION_PLAY).build());
                            service.audioManager.abandonAudioFocus(service);
                        }
                        break;
                    case ExoPlayer.STATE_ENDED:
                        stateString = "STATE_ENDED";
                        break;
                    default:
                        stateString = "STATE_UNKNOWN";
                        break;
                }
                Log.e( getClass().getSimpleName(), "ExoPlayer state: " + stateString + ", playWhenReady = " + playWhenReady);
            }

            @Override
            public void onPlayWhenReadyCommitted() {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e( getClass().getSimpleName(), "ExoPlayer error: " + error.toString());
                // Any playback error is handled like a user pause: the player and locks are
                // released and the play button is shown, so the user can retry.
                service.onPause();
            }
        });
        // prepare comes before setPlayWhenReady(true), so playback starts as soon as the player
        // reaches ready, and that triggers the focus request above.
        mediaPlayer.prepare(audioRenderer);
        mediaPlayer.setPlayWhenReady(true);
    }

    private void showNotification(NotificationType notificationType) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        switch (notificationType) {
            case PAUSE:
                // The first PAUSE notification promotes the service to the foreground; later ones
                // only replace its content.
                if(this.isNotificationVisible) {
                    notificationManager.notify(this.notificationID, buildNotification(NotificationType.PAUSE));
                } else {
                    startForeground(this.notificationID, buildNotification(NotificationType.PAUSE));
                }
                break;
            case PLAY:
                if(this.isNotificationVisible) {
                    // stopForeground(false) leaves the foreground state but keeps the
                    // notification, so the paused notification can be swiped away, and the swipe
                    // fires the delete intent that stops the service.
                    stopForeground(false);
                    notificationManager.notify(this.notificationID, buildNotification(NotificationType.PLAY));
                }
                break;
        }
    }

    /**
     * Reads the session token, so mediaSession must be non-null; callers reach this only from the
     * session callback, where the session exists.
     */
    private Notification buildNotification(NotificationType notificationType) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        addPlayPauseAction(notificationBuilder, notificationType);
        NotificationCompat.MediaStyle mediaStyle = new NotificationCompat.MediaStyle();
        // Index 0 is the single play/pause action added by addPlayPauseAction.
        mediaStyle.setShowActionsInCompactView(0);
        mediaStyle.setMediaSession(mediaSession.getSessionToken());
        mediaStyle.setShowCancelButton(true);
        // Created intent for stopping player
        Intent stopIntent  =  new Intent(this, AudioStreamService. class );
        stopIntent.setAction(ACTION_STREAM_STOP);
        // Pending intent for handling cancel/remove button press
        PendingIntent stopPendingIntent = PendingIntent.getService(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Set action for cancel/remove button press
        mediaStyle.setCancelButtonIntent(stopPendingIntent);

        notificationBuilder
                .setStyle(mediaStyle)
                .setColor(getThemeColor(this, R.attr.colorPrimary, Color.DKGRAY))
                .setSmallIcon(R.drawable.ic_audio_stream_push_notification)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("On Air")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio_stream_notification_image))
                .setDeleteIntent(stopPendingIntent);
        return notificationBuilder.build();
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder, NotificationType notificationType) {
        // Pending pause intent
        Intent pauseIntent = new Intent(this, AudioStreamService.class);
        pauseIntent.setAction(ACTION_STREAM_PAUSE);
        PendingIntent pausePendingIntent = PendingIntent.getService(getApplicationContext(), 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Pending play intent
        Intent playIntent = new Intent(this, AudioStreamService.class);
        playIntent.setAction(ACTION_STREAM_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(getApplicationContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String label;
        int icon;
        PendingIntent intent;
        switch (notificationType) {
            case PAUSE:
                label = "pause";
                icon = R.drawable.ic_pause_white_24dp;
                intent = pausePendingIntent;
                break;
            case PLAY:
                label = "play";
                icon = R.drawable.ic_play_arrow_white_24dp;
                intent = playPendingIntent;
                break;
            default:
                label = "";
                icon = 0;
                intent = null;
        }
        // Ongoing while playing so it cannot be swiped away, auto-cancel while paused.
        builder.setOngoing(notificationType == NotificationType.PAUSE);
        builder.setAutoCancel(notificationType == NotificationType.PLAY);
        builder.addAction(new android.support.v4.app.NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Resolves a theme attribute by making a context for this package, applying the application's
     * manifest theme and reading attribute id. defaultValue applies only when the theme lacks the
     * attribute; if the package lookup throws, 0 is returned.
     */
    private int getThemeColor(Context context, int id, int defaultValue) {
        String packageName = context.getPackageName();
        int color = 0;
        try {
            Context packageContext = context.createPackageContext(packageName, 0);
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            packageContext.setTheme(appInfo.theme);
            Resources.Theme appTheme = packageContext.getTheme();
            TypedArray result = appTheme.obtainStyledAttributes(new int[]{id});
            color = result.getColor(0, defaultValue);
            // Recycling hands the TypedArray back to the system, so it must come after getColor.
            result.recycle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return color;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Restores full volume after ducking; it does not restart a player that was released
            // by a transient loss.
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.e( getClass().getSimpleName(), "FULL volume again!");
                if(this.mediaPlayer!=null) {
                    this.mediaPlayer.sendMessage(this.audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, FULL_VOLUME);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                onStop();
                this.audioManager.abandonAudioFocus(this);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // onPause releases the player, and nothing here restarts it when focus returns.
                onPause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.e( getClass().getSimpleName(), "Volume can DUCK!");
                // Ducks only while a player exists and is set to play.
                if (this.mediaPlayer!=null && this.mediaPlayer.getPlayWhenReady()) {
                    this.mediaPlayer.sendMessage(this.audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, DUCK_VOLUME);
                }
                break;
        }
    }

    public void setCaller(Fragment fragment) {
        // Throws ClassCastException if the fragment does not implement Callback; passing null
        // clears the caller.
        this.caller = (Callback) fragment;
    }



}
