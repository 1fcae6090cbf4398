/*
 * Plays one audio file whose path arrives in a PLAY start request, runs in the foreground with a
 * notification carrying Play/Pause and Stop buttons, and reports progress by broadcast.
 * onStartCommand builds a fresh MediaPlayer and prepares it asynchronously. onPrepared then starts
 * playback, records the duration and starts a handler loop that rebuilds the notification and
 * broadcasts PROGRESS_ACTION every 500 ms. A receiver registered in onCreate handles the buttons'
 * PLAY_PAUSE_ACTION and STOP_ACTION broadcasts, and track completion sends STOP_ACTION too. The
 * flags mUpdateProgress and mediaPlayerPrepared, shared by these callbacks, gate the loop and the
 * notification's time text.
 */
package org.draretec.relaxationapp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class MPlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Null until the first PLAY request, then replaced by a new player on each one.
     */
    MediaPlayer mMediaPlayer = null;
    Notification notification = null;
    /**
     * Lets onDestroy unregister the receiver only once, since unregistering a receiver that isn't
     * registered throws IllegalArgumentException.
     */
    boolean playPauseReceiverIsRegistered = false;

    private AudioManager mAudioManager;
    private final static String TAG = "AudioPlayer";
    private BroadcastReceiver receiver;
    private final static String ACTION_PLAY = "org.draretec.relaxationapp.PLAY";

    // The identifier for the notification displayed for the foreground service
    private static final int NOTIFICATION_ID = 123456;

    private Handler handler = new Handler();
    /**
     * Keeps the progress loop rescheduling itself; clearing it ends the loop at its next run.
     */
    private boolean mUpdateProgress = false;
    private boolean mediaPlayerPrepared = false;
    /**
     * Track length in milliseconds, set in onPrepared; the starting value 1 keeps the percentage
     * divisor nonzero until then.
     */
    private int duration = 1;

    private String music;

    /**
     * Posts itself again after 500 ms only while mUpdateProgress is true, so a queued run after
     * Stop or a new track does nothing and the loop ends.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {

            if (mUpdateProgress) {

                // Multiplying before dividing keeps integer division from rounding down to 0: at
                // 50000 ms of a 200000 ms track, 5000000 / 200000 = 25 percent.
                int currentPercentage = (mMediaPlayer.getCurrentPosition() * 100) / duration;

                // The button shows the action a tap would take: Pause while playing, Play while
                // paused.
                if (mMediaPlayer.isPlaying()) {
                    createNotification(android.R.drawable.ic_media_pause, "Pause", currentPercentage);
                } else {
                    createNotification(android.R.drawable.ic_media_play, "Play", currentPercentage);
                }

                // The broadcast names no target, so any receiver registered for PROGRESS_ACTION
                // gets it.
                Intent intent = new Intent();
                intent.setAction("PROGRESS_ACTION");
                intent.putExtra("progress", currentPercentage);
                intent.putExtra("total", duration);
                intent.putExtra("current", mMediaPlayer.getCurrentPosition());
                intent.putExtra("isPlaying", mMediaPlayer.isPlaying());

                sendBroadcast(intent);

                handler.postDelayed(mUpdateRunnable, 500);
            }
        }
    };

    @Override
    public void onCreate() {

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Clearing mUpdateProgress before release means the queued progress run won't
                // touch the released player; stopForeground(true) removes the notification but
                // doesn't stop the service.
                if (intent.getAction().equals("STOP_ACTION")) {

                    mUpdateProgress = false;

                    mMediaPlayer.stop();
                    mMediaPlayer.release();

                    stopForeground(true);
                } else if (intent.getAction().equals("PLAY_PAUSE_ACTION")) {

                    int currentPercentage = (mMediaPlayer.getCurrentPosition() * 100) / duration;

                    // The notification is rebuilt at once so the button flips without waiting for
                    // the next 500 ms tick.
                    if (mMediaPlayer.isPlaying()) {

                        mMediaPlayer.pause();
                        createNotification(android.R.drawable.ic_media_play, "Play", currentPercentage);
                    } else {

                        mMediaPlayer.start();
                        createNotification(android.R.drawable.ic_media_pause, "Pause", currentPercentage);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("PLAY_PAUSE_ACTION");
        filter.addAction("STOP_ACTION");

        registerReceiver(receiver, filter);
        playPauseReceiverIsRegistered = true;

        // Focus is requested when the service is created, before any track is chosen.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        //Request audio focus for playback
        mAudioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system passes a null intent when it restarts a killed service; there is nothing to
        // play, so the default start mode from super is returned and no notification is shown.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // Only PLAY loads a new track; any other action just shows the notification again.
        if (intent.getAction().equals(ACTION_PLAY)) {

            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }

            // Resetting both flags stops the old loop and makes the notification say "Please wait"
            // until the new player is prepared.
            mUpdateProgress = false;
            mediaPlayerPrepared = false;
            mMediaPlayer = new MediaPlayer();

            // Kept so the notification's content intent can reopen MainActivity on the same track.
            music = (String) intent.getExtras().get("music");

            String tempMp3Path = (String) intent.getExtras().get("filePath");
            try {
                mMediaPlayer.setDataSource(tempMp3Path);
                // The temporary file is deleted right after being set as the source, whether or
                // not preparation later succeeds.
                new File(tempMp3Path).delete();
            } catch (IOException e) {
                e.printStackTrace();
                // A player without a data source can't be prepared, so the service ends here.
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }

            // Listeners are set before prepareAsync, so the prepared callback can't be missed.
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.prepareAsync(); // prepare async to not block main thread
        }

        // Runs for every non-null start that gets here, so the service goes foreground at once,
        // before preparation ends.
        createNotification(android.R.drawable.ic_media_pause, "Pause", 0);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rebuilds the whole notification and calls startForeground with the same id, which replaces
     * the one shown; the progress loop calls this twice a second.
     */
    private void createNotification(int icon, String title, int progress) {

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        Bundle b = new Bundle();
        b.putString("music", music);
        b.putBoolean("playing", true);
        notificationIntent.putExtras(b);

        // With FLAG_UPDATE_CURRENT and a fixed request code, each rebuild refreshes the extras of
        // one PendingIntent instead of creating another.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);

        builder.setAutoCancel(false);
        builder.setTicker("Brighter Minds");
        builder.setContentTitle("Brighter Minds \uD83D\uDD0A \uD83D\uDD0A");

        // Times are shown only once prepared, because before that duration is still 1 and the
        // position has no meaning.
        if (mediaPlayerPrepared) {

            int totalMilliSeconds = duration;
            int currentMilliSeconds = mMediaPlayer.getCurrentPosition();

            // Minutes plus leftover seconds: 754000 ms gives 12 minutes and 754 - 720 = 34
            // seconds, shown as "12:34".
            String totalTime = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(totalMilliSeconds),
                    TimeUnit.MILLISECONDS.toSeconds(totalMilliSeconds) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalMilliSeconds))
            );

            String currentTime = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(currentMilliSeconds),
                    TimeUnit.MILLISECONDS.toSeconds(currentMilliSeconds) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentMilliSeconds))
            );

            builder.setContentText(currentTime + " of " + totalTime);
        } else {

            builder.setContentText("Please wait");
        }

        builder.setSmallIcon(android.R.drawable.ic_media_play);
        builder.setContentIntent(pi);
        builder.setOngoing(false);
        builder.setProgress(100, progress, false);
        builder.setNumber(1);

        Intent intentPlayPause = new Intent();
        intentPlayPause.setAction("PLAY_PAUSE_ACTION");
        // These broadcasts name no component, so they reach the receiver through the action filter
        // registered in onCreate.
        PendingIntent pendingIntentPlayPause = PendingIntent.getBroadcast(this, 12345, intentPlayPause, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(icon, title, pendingIntentPlayPause);

        Intent intentStop = new Intent();
        intentStop.setAction("STOP_ACTION");
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(this, 12346, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_media_stop, "Stop", pendingIntentStop);

        // getNotification is the older name for Notification.Builder.build.
        notification = builder.getNotification();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // There is no player when no play request came, and stop() throws on one that Stop or
        // the track's end already released.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
            mMediaPlayer.release();
        }

        mediaPlayerPrepared = false;
        mUpdateProgress = false;

        if (playPauseReceiverIsRegistered) {
            unregisterReceiver(receiver);
            playPauseReceiverIsRegistered = false;
        }

        // Remove the update runnable from the scheduler.
        handler.removeCallbacks(mUpdateRunnable);

        //Abandon audio focus when playback complete
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onPrepared(MediaPlayer player) {

        Log.d(TAG, "onPrepared");

        mMediaPlayer.start();
        duration = player.getDuration();

        mUpdateProgress = true;
        // post queues the first tick instead of running it now; by the time it runs,
        // mediaPlayerPrepared is already true, so the notification shows times rather than "Please
        // wait".
        handler.post(mUpdateRunnable);

        mediaPlayerPrepared = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Completion goes through the STOP_ACTION broadcast, so the receiver's stop path releases
        // the player and leaves the foreground.
        Intent intent = new Intent();
        intent.setAction("STOP_ACTION");

        sendBroadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only the two loss cases act; regaining focus doesn't resume playback, and transient loss
        // with ducking falls through with no effect.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                //Pause playback
                if (mediaPlayerPrepared) {
                    // After Stop releases the player, mediaPlayerPrepared is still true, so pause
                    // can throw IllegalStateException, which is caught here.
                    try {
                        mMediaPlayer.pause();
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }
}
