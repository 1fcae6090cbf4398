/*
 * Plays one encrypted music asset through MPlayerService and keeps the phone quiet while it plays.
 * On first launch it decrypts the asset into a cache file, passes that path and the "music" extra
 * to the service, and switches the screen to play mode; when the "playing" extra is true it only
 * rebuilds play mode. In play mode an inner receiver handles play/pause, progress and stop
 * broadcasts, and the play/pause button works only by sending such a broadcast. Every mute and
 * restore goes through setSoundState, whose saved ringer mode and volumes are static so they
 * outlive any one instance of the screen.
 */
package org.draretec.relaxationapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class MainActivity extends Activity {
    private final static int MY_PERMISSIONS_READ_PHONE_STATE = 1023;
    /**
     * Used for both the start and the stop intent, so stopService targets the same service
     * component that startService launched.
     */
    private final static String ACTION_PLAY = "org.draretec.relaxationapp.PLAY";
    private final static String TAG = "RelaxationApp";

    private String music;
    private TextView musicTitleView;
    private PlayPauseReceiver playPauseReceiver;
    private Button playPauseButton;
    private Button stopButton;
    private ProgressBar progressBar;
    private TextView progressTxt;

    /**
     * The ringer mode and the system, notification, alarm and ring volumes from before the first
     * mute. A second mute before a restore, such as a screen reopened from the notification, keeps
     * them, hence static. A restore before any mute sets the ringer to normal and the volumes to
     * 100.
     */
    private static int previousRingerMode = AudioManager.RINGER_MODE_NORMAL;
    /**
     * Index 0 is system, 1 notification, 2 alarm, 3 ring, the order setSoundState both saves and
     * restores in.
     */
    private static int[] previousVolumes = {100, 100, 100, 100};
    /**
     * True from a mute until the next restore; without it a second mute would save the already
     * silenced volumes and the restore would put those back.
     */
    private static boolean muted = false;

    /**
     * Mirrors what the play/pause button shows; putUiInPlayMode sets it true and
     * setPlayPauseButtonState flips it.
     */
    boolean playing = false;
    /**
     * Makes registration happen once per instance and lets onDestroy unregister only what was
     * registered.
     */
    boolean playPauseReceiverIsRegistered = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Bundle extras = getIntent().getExtras();
        music = extras.getString("music");
        playPauseReceiver = new PlayPauseReceiver();

        musicTitleView = (TextView) findViewById(R.id.music_title);
        playPauseButton = (Button) findViewById(R.id.button_play_pause);
        // The click changes nothing here; the broadcast comes back to playPauseReceiver, which
        // flips the button and the sound state.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("PLAY_PAUSE_ACTION");

                sendBroadcast(intent);
            }
        });

        stopButton = (Button) findViewById(R.id.button_stop_music);
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stopping the service, restoring sound and closing the screen happen together, so
                // the phone is not left silenced.
                Intent intent = new Intent(MainActivity.this, MPlayerService.class);
                intent.setAction(ACTION_PLAY);

                stopService(intent);
                setSoundState(true);
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressTxt = (TextView) findViewById(R.id.progress_text);

        // This local reads the extra and only picks the start path; the field of the same name is
        // set later by putUiInPlayMode.
        boolean playing = extras.getBoolean("playing", false);
        if (!playing) {
            decryptAndPlay();
        } else {
            putUiInPlayMode();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // need to set the intent here because the default intent is not updated
        setIntent(intent);
    }

    /**
     * Opens the asset, decrypts it to a file and starts the service on that file; each failure
     * shows an error dialog whose OK restores sound and closes the screen.
     */
    private void decryptAndPlay() {
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0};
        InputStream toDecrypt = null;
        try {
            toDecrypt = getAssets().open("DrareTecActivationMusic.mp3.crypt");
        } catch (IOException e) {
            Log.e(TAG, "Could not decrypt file for playback.", e);
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage(e.getMessage());
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setSoundState(true);
                        finish();
                    }
                });
            alertDialog.show();
            return;
        }

        String filePath = this.decrypt(key, toDecrypt);
        // A null path means decrypt has already shown its own error dialog, so nothing more is
        // done here.
        if (filePath == null) {
            return;
        }

        Intent mPlayerServiceIntent = new Intent(MainActivity.this, MPlayerService.class);
        mPlayerServiceIntent.setAction(ACTION_PLAY);
        mPlayerServiceIntent.putExtra("music", music);
        mPlayerServiceIntent.putExtra("filePath", filePath);

        startService(mPlayerServiceIntent);
        putUiInPlayMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // One unregisterReceiver call drops all three filters registered in putUiInPlayMode.
        if (playPauseReceiverIsRegistered) {
            unregisterReceiver(playPauseReceiver);
            playPauseReceiverIsRegistered = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public int getBufferPercentage() {
        return 0;
    }

    // Decrypts the AES-encrypted stream into a temp file in the cache dir and returns its path,
    // or null on failure.
    private String decrypt(byte[] key, InputStream toDecrypt) {

        CipherInputStream cipherIn = null;
        FileOutputStream writefile = null;

        final ProgressDialog progressDialog = new ProgressDialog(this);

        try {

            // The bare "AES" name leaves mode and padding to the provider default, so the asset
            // must have been encrypted with that same default.
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.DECRYPT_MODE, skeySpec);

            // Each call makes a new uniquely named file in the cache directory; deleteOnExit only
            // asks for removal when the VM exits.
            File decryptedFile = File.createTempFile("temp", null, getCacheDir());
            decryptedFile.deleteOnExit();
            writefile = new FileOutputStream(decryptedFile);

            cipherIn = new CipherInputStream(toDecrypt, c);
            // Reads fill at most this many bytes and may return fewer, so only noOfBytes of each
            // chunk is written.
            byte[] b = new byte[1000000];
            int noOfBytes = 0;
            float total = 0;
            int count = 0;
            progressDialog.setTitle("Preparing music");
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();
            while ((noOfBytes = cipherIn.read(b)) != -1) {
                writefile.write(b, 0, noOfBytes);
                total = total + noOfBytes;
                count += 1;
                // The dialog is updated on every fifth read. For example, five full reads give
                // total 5,000,000 and percent (int)(100 × 5,000,000 / 24,002,350) = 20.
                if (count % 5 == 0) {
                    final int percent = (int)(100f*(total/24002350f));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.setProgress(percent);
                        }
                    });
                }
            }
            progressDialog.dismiss();

            // The finally block runs before the caller receives this path, so the output file is
            // already closed when the service is given it.
            return decryptedFile.getPath();

        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            // After the dialog is shown, control falls through the finally block to the final
            // return null.
            progressDialog.dismiss();

            Log.e(TAG, "Could not decrypt file for playback.", e);
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage(e.getMessage());
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setSoundState(true);
                            finish();
                        }
                    });
            alertDialog.show();
        } finally {
            if (writefile != null) {
                try {
                    // Close errors are ignored so that a failure here cannot replace the path or
                    // null being returned.
                    writefile.close();
                } catch (Exception e) {

                }
            }
            if (cipherIn != null) {
                try {
                    // Closing the cipher stream also closes the asset stream it wraps.
                    cipherIn.close();
                } catch (Exception e) {

                }
            }

        }

        return null;
    }

    private void putUiInPlayMode() {
        if (!playPauseReceiverIsRegistered) {
            // The same receiver instance gets all three actions; registering it once per filter
            // adds each filter to it.
            registerReceiver(playPauseReceiver, new IntentFilter("PLAY_PAUSE_ACTION"));
            registerReceiver(playPauseReceiver, new IntentFilter("PROGRESS_ACTION"));
            registerReceiver(playPauseReceiver, new IntentFilter("STOP_ACTION"));
            playPauseReceiverIsRegistered = true;
        }

        playing = true;

        String musicLabel = getMusicLabel(music);
        musicTitleView.setText("Playing " + musicLabel);

        playPauseButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);

        // Play mode always tries to silence the phone, including when the screen is rebuilt for
        // playback that is already running.
        setSoundState(false);
    }

    /**
     * Any value other than the three known ids, null included, gives an empty label, so the title
     * reads "Playing ".
     */
    private String getMusicLabel(String music) {
        String musicLabel = "";
        if ("music1".equals(music)) {
            musicLabel = "Music 1";
        } else if ("music2".equals(music)) {
            musicLabel = "Music 2";
        } else if ("activity_music".equals(music)) {
            musicLabel = "Activity Music";
        }

        return musicLabel;
    }

    /**
     * Inner class, so it changes this activity's views and its playing field directly.
     */
    public class PlayPauseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("STOP_ACTION")) {
                // Like the stop button, but without calling stopService.
                setSoundState(true);
                finish();
            } else if (intent.getAction().equals("PROGRESS_ACTION")) {
                // Times come in milliseconds and default to 0. For total = 754,000: toMinutes
                // gives 12 and toSeconds gives 754, minus 720 leaves 34, shown as "12:34".
                int total = intent.getIntExtra("total", 0);
                int current = intent.getIntExtra("current", 0);
                int percent = intent.getIntExtra("progress", 0);
                progressBar.setProgress(percent);
                String totalTime = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(total),
                        TimeUnit.MILLISECONDS.toSeconds(total) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(total)));
                String currentTime = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(current),
                        TimeUnit.MILLISECONDS.toSeconds(current) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(current)));
                progressTxt.setText(currentTime + " of " + totalTime);
                // Keep the play/pause button in sync with the player's state.
                boolean playerIsPlaying = intent.getBooleanExtra("isPlaying", false);
                // One toggle flips playing, so a mismatch is corrected in a single call, along
                // with the matching mute or restore.
                if (playing != playerIsPlaying) {
                    setPlayPauseButtonState();
                }
            } else if (intent.getAction().equals("PLAY_PAUSE_ACTION")) {
                setPlayPauseButtonState();
            }
        }

        /**
         * The label shows the next action: after pausing it offers play and restores sound; after
         * resuming it offers pause and mutes.
         */
        private void setPlayPauseButtonState() {
            if (playing) {
                playing = false;
                playPauseButton.setText(R.string.play_music);
                playPauseButton.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_play, 0, 0, 0);
                setSoundState(true);
            } else {
                playing = true;
                playPauseButton.setText(R.string.pause_music);
                playPauseButton.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_pause, 0, 0, 0);
                setSoundState(false);
            }
        }
    }

    /**
     * On N and later without notification policy access, neither mute nor restore happens; the
     * user is only offered the settings screen, and the sound changes on the next call after
     * access is granted.
     */
    private void setSoundState(boolean restore) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && !notificationManager.isNotificationPolicyAccessGranted()) {
            // muting needs notification policy access; ask the user to grant it
            final Snackbar snackbar = Snackbar.make(playPauseButton, "Allow BM to mute phone",
                Snackbar.LENGTH_LONG);
            // Replaces the LENGTH_LONG given to make with 15,000 ms.
            snackbar.setDuration(15000);
            snackbar.setAction("Open Settings", new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(android.provider.Settings
                        .ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    startActivity(intent);

                    snackbar.dismiss();
                }
            });
            snackbar.show();

        } else {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (!restore) {
                // The mode and volumes are saved before the first silencing, so the next restore
                // can put them back.
                if (!muted) {
                    // Only the first mute takes a snapshot; later mutes silence again but keep it.
                    muted = true;
                    previousRingerMode = audioManager.getRingerMode();
                    previousVolumes = new int[] {audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM),
                            audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
                            audioManager.getStreamVolume(AudioManager.STREAM_ALARM),
                            audioManager.getStreamVolume(AudioManager.STREAM_RING)};
                }
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                Log.i("RINGER_MODE_SILENT", "Set to true");

                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, -100, 0);
                Log.i("STREAM_SYSTEM", "Set to mute");

                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, -100, 0);
                Log.i("STREAM_NOTIFICATION", "Set to mute");

                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, -100, 0);
                Log.i("STREAM_ALARM", "Set to mute");

                audioManager.setStreamVolume(AudioManager.STREAM_RING, -100, 0);
                Log.i("STREAM_RING", "Set to mute");
            } else {
                // Clearing muted first lets the next mute take a fresh snapshot of the restored
                // values.
                muted = false;
                audioManager.setRingerMode(previousRingerMode);
                Log.i("RINGER_MODE_SILENT", "Set to unmute");

                // Restoring puts back the stream volumes saved by the mute.
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, previousVolumes[0], 0);
                Log.i("STREAM_SYSTEM", "Set to unmute");

                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, previousVolumes[1], 0);
                Log.i("STREAM_NOTIFICATION", "Set to unmute");

                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, previousVolumes[2], 0);
                Log.i("STREAM_ALARM", "Set to unmute");

                audioManager.setStreamVolume(AudioManager.STREAM_RING, previousVolumes[3], 0);
                Log.i("STREAM_RING", "Set to unmute");
            }
        }
    }
}
