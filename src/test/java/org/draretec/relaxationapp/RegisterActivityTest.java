/*
 * Robolectric tests of the registration form, launched the way a phone's launcher would through
 * `Start.launch`, against a real HTTP registration server. Before each test, a server starts on a
 * free port, the `serverURL` setting points at it, and `AsyncTask` work runs inline. `register`
 * clicks the button, drains the main looper and returns whatever dialog appeared. The
 * `hasRegistered` setting decides whether a launch stays on the form or goes straight to Home.
 */
package org.draretec.relaxationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import registration.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * A fresh server each test, so registered emails and request counts do not carry over between
     * tests.
     */
    private RegistrationServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port.
        server = new RegistrationServer(0);
        // `commit` writes synchronously, so the activity sees this URL as soon as it launches.
        settings.edit().putString("serverURL", server.url()).commit();
        // The request's background work runs on the clicking thread; its result still comes
        // through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // Frees the port and stops the server's threads after each test.
        server.stop();
    }

    private void fill(Activity activity, String child, String parent, String email, String mobile) {
        ((EditText) activity.findViewById(R.id.username)).setText(child);
        ((EditText) activity.findViewById(R.id.parentname)).setText(parent);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.mobile)).setText(mobile);
    }

    /**
     * Returns null when no dialog was shown, as happens when validation stops the request.
     */
    private AlertDialog register(Activity activity) {
        activity.findViewById(R.id.register_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertOpensHome(Activity activity) {
        // Drains posted work first, so the finish and the Home start have both happened before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherOpensTheFormAndARegisteredUserGoesHome() throws Exception {
        Activity form = Start.launch();
        assertTrue(form instanceof RegisterActivity);
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());

        // With the flag set, the same launch finishes the form and opens Home.
        settings.edit().putBoolean("hasRegistered", true).commit();
        assertOpensHome(Start.launch());
    }

    @Test
    public void badFieldsAreMarkedAndNothingIsSent() throws Exception {
        Activity activity = Start.launch();
        assertNull(register(activity));
        // An empty form marks every one of the four fields.
        for (int id : new int[] {R.id.username, R.id.parentname, R.id.email, R.id.mobile}) {
            assertNotNull(((EditText) activity.findViewById(id)).getError());
        }

        activity = Start.launch();
        // Filled names pass validation; a malformed email and a mobile without digits are each
        // marked.
        fill(activity, "Sam", "Alex", "not-an-email", "call me");
        assertNull(register(activity));
        assertNull(((EditText) activity.findViewById(R.id.username)).getError());
        assertNull(((EditText) activity.findViewById(R.id.parentname)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.email)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.mobile)).getError());
        // Neither failed attempt reached the server.
        assertEquals(0, server.requests());
    }

    @Test
    public void goodFormRegistersAndOpensHome() throws Exception {
        Activity activity = Start.launch();
        // Spaces and a leading plus in the mobile number are accepted.
        fill(activity, "Sam", "Alex", "alex@example.com", "+44 7700 900123");
        AlertDialog dialog = register(activity);

        assertEquals("Thanks for registering", shadowOf(dialog).getMessage().toString());
        // The flag is saved before the dialog is dismissed.
        assertTrue(settings.getBoolean("hasRegistered", false));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertOpensHome(activity);
    }

    @Test
    public void refusalsShowTheirReasonAndLeaveTheUserUnregistered() throws Exception {
        Activity first = Start.launch();
        // Registers this email first so the server already holds it; clearing afterward also
        // removes `serverURL`, which each case sets again.
        fill(first, "Sam", "Alex", "alex@example.com", "07700900123");
        register(first);
        settings.edit().clear().commit();

        // A server stopped straight away leaves a URL on which connections fail; its expected text
        // is empty, so any message passes.
        RegistrationServer gone = new RegistrationServer(0);
        gone.stop();
        String[][] cases = {
            {server.url(), "This email is already registered"},
            {server.url().replace("/api/", "/apis/"), "Error Code:404"},
            {gone.url(), ""},
        };
        for (String[] refusal : cases) {
            settings.edit().putString("serverURL", refusal[0]).commit();
            Activity activity = Start.launch();
            fill(activity, "Kim", "Alex", "alex@example.com", "07700900123");
            AlertDialog dialog = register(activity);

            assertEquals("Failed to register", shadowOf(dialog).getTitle().toString());
            assertTrue(shadowOf(dialog).getMessage().toString().contains(refusal[1]));
            assertFalse(settings.getBoolean("hasRegistered", false));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // Dismissing a refusal leaves the form open so the user can retry.
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void laterOpensHomeWithoutRegistering() throws Exception {
        Activity activity = Start.launch();
        activity.findViewById(R.id.later_button).performClick();
        assertOpensHome(activity);
        assertFalse(settings.getBoolean("hasRegistered", false));
        // Because "later" never sets the flag, the next launch shows the form again.
        assertFalse(Start.launch().isFinishing());
    }
}
