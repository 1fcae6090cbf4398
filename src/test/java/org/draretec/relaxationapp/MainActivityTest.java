/*
 * Robolectric tests that drive the music screen and its playback service end to end. `open` clicks
 * Home's music button, builds `MainActivity` from the intent Home started, and returns the service
 * start that the screen requested. `play` passes that intent to a real `MPlayerService`, after
 * telling the shadow player about the decrypted file. The `screen` and `service` fields are null
 * until `open` and `play` set them, and every helper that reads them must come after. Tests
 * advance the paused main looper with `idle`, then check player state, notification text and
 * actions, screen texts and the ringer mode.
 */
package org.draretec.relaxationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Track length in milliseconds given to the shadow player: 125000 ms is 125 s, shown as 02:05.
     */
    private static final int DURATION = 125000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set by `open`, and replaced when a test builds a screen from the notification's intent.
     */
    private MainActivity screen;
    /**
     * Set by `play`, or directly by tests that start the service themselves; each `play` call
     * replaces it.
     */
    private ServiceController<MPlayerService> service;

    /** Home's button opens the music screen; returns the service start that the screen asks for. */
    private Intent open() {
        // `setupActivity` takes Home through create, start and resume so its buttons can be
        // clicked.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.button_activity_music).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("activity_music", open.getStringExtra("music"));

        // Built from the intent Home started so the screen gets the same extras a real launch
        // would carry.
        screen = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Null when the screen started no service, which the decryption-failure test relies on.
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Opens the music screen; the host runs the service that it starts and tells its MediaPlayer
     * what the decrypted track holds.
     */
    private void play() throws Exception {
        Intent start = open();
        assertEquals("activity_music", start.getStringExtra("music"));
        String path = start.getStringExtra("filePath");
        // The file named in the service intent is the decrypted temporary copy, not the packaged
        // track.
        byte[] track = Files.readAllBytes(Paths.get(path));
        // An MPEG audio frame's sync bits, which the ciphertext doesn't start with.
        assertTrue(track[0] == (byte) 0xFF && (track[1] & 0xE0) == 0xE0);

        // Registered before the service sets its data source, so the shadow player knows this path
        // and reports `DURATION` as its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(DURATION, 0));
        // Flags 0 and start id 1 mark an ordinary first start.
        service = Robolectric.buildService(MPlayerService.class, start).create().startCommand(0, 1);
        // Zero time runs only the work already posted, such as the screen's first progress update.
        idle(Duration.ZERO);
    }

    private void idle(Duration time) {
        // Moves the looper clock forward by `time` and runs every task that falls due, so periodic
        // progress updates fire as they would in real time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private MediaPlayer player() {
        // Reads the service's player field directly; only valid after `play` has run.
        return service.get().mMediaPlayer;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /**
     * A player in END has been released; together with no active notification and a finishing
     * screen, this means a full stop.
     */
    private void assertStopped() {
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsTheTrackAndShowsItsProgress() throws Exception {
        play();
        assertEquals("Playing Activity Music", text(R.id.music_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_play_pause).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_stop_music).getVisibility());
        assertTrue(player().isPlaying());

        // After 65 s of playback, 65000 × 100 / 125000 = 52 gives the bar's percentage, and both
        // texts read 01:05 of 02:05.
        idle(Duration.ofSeconds(65));
        assertEquals("01:05 of 02:05", shadowOf(notification()).getContentText().toString());
        assertEquals("01:05 of 02:05", text(R.id.progress_text));
        assertEquals(52, ((ProgressBar) screen.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test
    public void playPauseFromTheScreenAndTheNotification() throws Exception {
        play();
        screen.findViewById(R.id.button_play_pause).performClick();
        idle(Duration.ZERO);
        assertFalse(player().isPlaying());
        assertEquals("Play music", text(R.id.button_play_pause));

        // Action 0 is the play/pause toggle; sending its pending intent resumes the paused player.
        notification().actions[0].actionIntent.send();
        idle(Duration.ZERO);
        assertTrue(player().isPlaying());
        assertEquals("Pause music", text(R.id.button_play_pause));
    }

    @Test
    public void stopFromTheNotificationAndAtTheEndOfTheTrack() throws Exception {
        play();
        // Action 1 is the stop action.
        notification().actions[1].actionIntent.send();
        idle(Duration.ZERO);
        assertStopped();

        // A second `play` replaces both fields, so this half checks a fresh screen and service.
        play();
        // Runs one second past the track's end, so completion fires and stops everything.
        idle(Duration.ofMillis(DURATION + 1000));
        assertStopped();
    }

    @Test
    public void stopButtonStopsTheService() throws Exception {
        play();
        screen.findViewById(R.id.button_stop_music).performClick();
        // Robolectric only records the stop request, so the test runs `onDestroy` itself with
        // `destroy`.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MPlayerService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertStopped();
    }

    @Test
    public void aTrackThePlayerCantOpenEndsTheService() throws Exception {
        Intent start = open();
        // Makes setting this data source throw, so the service fails while preparing the track.
        ShadowMediaPlayer.addException(
                DataSource.toDataSource(start.getStringExtra("filePath")), new IOException("unreadable"));
        service = Robolectric.buildService(MPlayerService.class, start).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void aServiceRestartedWithNoIntentStopsCleanly() {
        // Mimics a redelivered start whose intent is null; the test passes if neither call throws.
        ServiceController<MPlayerService> restarted = Robolectric.buildService(MPlayerService.class).create();
        restarted.get().onStartCommand(null, Service.START_FLAG_REDELIVERY, 1);
        restarted.destroy();
    }

    @Test
    public void aTrackThatCantBeDecryptedShowsAnErrorAndStartsNothing() throws Exception {
        // Granting policy access means a mute would have taken effect, so an unchanged ringer
        // below shows that nothing started.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // A file where the temp copy's folder should be, so decrypting fails.
        File cache = app.getCacheDir();
        assertTrue(cache.delete() && cache.createNewFile());
        // Null means the screen requested no service start.
        assertNull(open());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        // Dismissing the error closes the screen.
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(Duration.ZERO);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void losingAudioFocusPauses() throws Exception {
        play();
        // Calls the registered focus listener directly with a permanent loss.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player().isPlaying());
        // The player pauses at once, but the button text only changes after the looper has run for
        // a while.
        idle(Duration.ofMillis(500));
        assertEquals("Play music", text(R.id.button_play_pause));
    }

    @Test
    public void notificationReopensTheScreenWithoutStartingAgain() throws Exception {
        play();
        notification().contentIntent.send();
        Intent reopen = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(MainActivity.class, reopen).setup().get();
        assertEquals("Playing Activity Music", text(R.id.music_title));
        // Reopening from the notification must not start the service a second time.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mutesWhilePlayingAndRestoresTheEarlierRingerMode() throws Exception {
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // Vibrate mode and ring volume 3 are the values that stopping must bring back.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        play();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));

        screen.findViewById(R.id.button_play_pause).performClick();
        idle(Duration.ZERO);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        screen.findViewById(R.id.button_play_pause).performClick();
        idle(Duration.ZERO);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // A screen reopened from the notification mutes again while the first mute still holds.
        notification().contentIntent.send();
        screen = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.button_stop_music).performClick();
        // Stopping restores the values saved before the first mute, not the silent state set by
        // the reopened screen.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void withoutPolicyAccessASnackbarOpensItsSettings() throws Exception {
        play();
        // Without policy access the ringer is left as it was, and the screen asks for access
        // instead.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        View bar = screen.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Allow BM to mute phone", ((TextView) bar).getText().toString());
        screen.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }
}
