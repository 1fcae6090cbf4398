/*
 * Shows a registration form for a child and parent, checks each field locally, and posts the
 * values as a JSON object to a server on a background thread. On launch it reads the hasRegistered
 * flag from the default shared preferences and, if the flag is set, opens HomeActivity right away.
 * A click on the register button validates the form, builds a RegisterRequest from the field
 * values and executes it with the server URL. That task shows a progress dialog and performs the
 * POST, then either reports the error or stores hasRegistered and moves on to HomeActivity. The
 * later button skips registration without setting the flag.
 */
package org.draretec.relaxationapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Log tag used when a registration failure is logged in onPostExecute.
     */
    private static final String TAG = "RelaxationApp";
    /**
     * Holds the most recently started task; each valid click replaces it with a new instance,
     * because an AsyncTask can be executed only once.
     */
    private RegisterRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // After a successful registration the flag stays true, so later launches close this screen
        // and open HomeActivity; the zero transition and the no-animation flag keep the switch
        // from showing as an animation. Execution still continues into the layout setup below.
        if (settings.getBoolean("hasRegistered", false)) {
            finish();
            overridePendingTransition(0, 0);
            Intent myIntent = new Intent(RegisterActivity.this, HomeActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(myIntent);
        }
        setContentView(R.layout.activity_register);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read fresh on each click, so the request carries whatever is typed at
                // that moment.
                String childsName = ((TextInputEditText) findViewById(R.id.username)).getText().toString();
                String parentName = ((TextInputEditText) findViewById(R.id.parentname)).getText().toString();
                String parentEmail = ((TextInputEditText) findViewById(R.id.email)).getText().toString();
                String parentMobile = ((TextInputEditText) findViewById(R.id.mobile)).getText().toString();

                // All four checks run even after one fails, so every invalid field gets its own
                // error message at once.
                boolean formInErrors = false;
                if (TextUtils.isEmpty(childsName)) {
                    ((TextInputEditText) findViewById(R.id.username)).setError("Enter the child's name");
                    formInErrors = true;
                }
                if (TextUtils.isEmpty(parentName)) {
                    ((TextInputEditText) findViewById(R.id.parentname)).setError("Enter the parent/guardian's name");
                    formInErrors = true;
                }
                // An empty address also fails this pattern, so no separate emptiness check is
                // needed here.
                if (!Patterns.EMAIL_ADDRESS.matcher(parentEmail).matches()) {

                    ((TextInputEditText) findViewById(R.id.email)).setError("Enter your email");
                    formInErrors = true;
                }
                if (!Patterns.PHONE.matcher(parentMobile).matches()) {
                    ((TextInputEditText) findViewById(R.id.mobile)).setError("Enter your mobile number");
                    formInErrors = true;
                }

                if (!formInErrors) {
                    // The endpoint can be overridden through the serverURL preference; otherwise
                    // the built-in default is used.
                    String serverURL = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this).getString("serverURL", "https://registration.example/api/registration");
                    request = new RegisterRequest(RegisterActivity.this, childsName, parentName, parentEmail, parentMobile);
                    request.execute(serverURL);
                }
            }
        });
        Button laterButton = (Button) findViewById(R.id.later_button);
        // Multiplying the background by grey dims the button's normal colour.
        laterButton.getBackground().setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without touching hasRegistered, so the form appears again on the next
                // launch.
                finish();
                Intent myIntent = new Intent(RegisterActivity.this, HomeActivity.class);
                startActivity(myIntent);
            }
        });
    }

    /**
     * Runs one registration POST: onPreExecute on the UI thread, doInBackground on a worker
     * thread, then onPostExecute back on the UI thread. Failures cross threads through mException
     * rather than by throwing.
     */
    public class RegisterRequest extends AsyncTask<String, Void, JSONObject> {
        private final Context context;
        private final String childsName;
        private final String parentsName;
        private final String parentEmail;
        private final String parentMobile;
        /**
         * Set by doInBackground on any failure, including a status other than 200 or 201;
         * onPostExecute treats a non-null value as failure and shows its message.
         */
        Exception mException = null;
        /**
         * Shown in onPreExecute and dismissed first thing in onPostExecute.
         */
        ProgressDialog dialog = null;

        public RegisterRequest(Context context, String childsName, String parentsName, String parentEmail, String parentMobile) {
            this.context = context;
            this.childsName = childsName;
            this.parentsName = parentsName;
            this.parentEmail = parentEmail;
            this.parentMobile = parentMobile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mException = null;
            // Indeterminate dialog that stays up until onPostExecute dismisses it.
            dialog = ProgressDialog.show(context, "Registering", "Please wait...", true);
        }

        @Override
        protected JSONObject doInBackground(String... param) {
            InputStream is = null;
            JSONObject jObject = null;
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("childName", childsName);
                jsonParam.put("parentName", parentsName);
                jsonParam.put("parentEmail", parentEmail);
                jsonParam.put("parentMobile", parentMobile);

                // param[0] is the URL passed to execute; a malformed URL or a network failure
                // throws here or below and lands in the catch block.
                URL url = new URL(param[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Ten-second limits on connecting and on each read keep an unresponsive server
                // from holding the progress dialog indefinitely.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Content-Length", "" + jsonParam.toString().getBytes().length);
                conn.setDoOutput(true);
                conn.setDoInput(true);

                conn.connect();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonParam.toString());

                // Closing the writer flushes the JSON body, and the response code below is read
                // only after the whole body has been sent.
                writer.close();
                os.close();
                // Get the response code
                int responseCode = conn.getResponseCode();

                // Only 200 and 201 count as success; a 400, for example, yields the message
                // "Sorry! Registration failed. Error Code:400", and no body is read.
                if (responseCode != HttpURLConnection.HTTP_CREATED && responseCode != HttpURLConnection.HTTP_OK) {
                    mException = new Exception("Sorry! Registration failed. Error Code:" + responseCode);
                    conn.disconnect();
                    return null;
                }
                is = conn.getInputStream();

                //The following code will convert the http input stream to String
                BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
                // Lines are joined without their line breaks, which leaves a JSON body intact
                // because newlines are only whitespace between tokens.
                String json = "", line = "";
                while ((line = bReader.readLine()) != null)
                    json += line;
                bReader.close();
                conn.disconnect();

                //Convert json to JSONObject
                jObject = (JSONObject) new JSONTokener(json).nextValue();
            } catch (Exception e) {
                mException = e;
            } finally {
                // The input stream is closed here as well, so it is released even when reading
                // fails partway.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignore) {
                    }
                }
            }
            return jObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // Every path that leaves result null also sets mException, so the left check keeps
            // result.has from running on null. The server can also report a failure inside a 200
            // or 201 response by including an error key.
            if (mException != null || result.has("error")) {
                // mException is null for a server-reported error, so in that case only the message
                // is logged.
                Log.e(TAG, "Could not register your details.", mException);
                AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                alertDialog.setTitle("Failed to register");
                if (mException != null) {
                    alertDialog.setMessage(mException.getMessage());
                } else {
                    try {
                        // Shows the server's own error text; if it cannot be read as a string, the
                        // dialog is shown without a message.
                        alertDialog.setMessage(result.getString("error"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            } else {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this);
                SharedPreferences.Editor editor = settings.edit();
                // commit writes synchronously, and the flag is saved before the dialog appears, so
                // the next launch skips this screen even if the dialog is never confirmed.
                editor.putBoolean("hasRegistered", true);
                editor.commit();
                AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                alertDialog.setMessage("Thanks for registering");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The form closes only after the user acknowledges the thank-you
                                // message.
                                finish();
                                Intent myIntent = new Intent(RegisterActivity.this, HomeActivity.class);
                                startActivity(myIntent);
                            }
                        });
                alertDialog.show();
            }
        }
    }

}
