/*
 * Shows the home layout and wires its music button so that a tap opens MainActivity, passing the
 * track key "activity_music" in a Bundle under "music".
 */
package org.draretec.relaxationapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Must run after setContentView, because findViewById can only find the button once the
        // layout has been inflated.
        addListenersOnButtons();
    }

    public void addListenersOnButtons() {

        Button activityMusicButton = (Button) findViewById(R.id.button_activity_music);
        activityMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playMusicActivity("activity_music");
            }
        });
    }

    private void playMusicActivity(String music) {

        Intent intent = new Intent(this, MainActivity.class);
        Bundle b = new Bundle();
        b.putString("music", music);
        intent.putExtras(b);
        startActivity(intent);
    }
}
