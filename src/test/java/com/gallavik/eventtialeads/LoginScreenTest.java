/*
 * Checks the login screen end to end. The fields are filled and the button pressed on a freshly
 * built LoginScreen, and the login then runs in the background against the backend. Success shows
 * as MainActivity being started, with the session, the stand and the products stored. Failures
 * show as the text of the MaterialDialog left on screen. A stored session makes the screen forward
 * to MainActivity without showing the form.
 */
package com.gallavik.eventtialeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gallavik.eventtialeads.models.ProductService;
import com.gallavik.eventtialeads.util.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import apphost.AppHost;

public class LoginScreenTest extends AppHarness {

    /**
     * Builds a new screen on each call, so each submit starts from empty fields.
     */
    private LoginScreen typeAndSubmit(String username, String password, String activationCode) {
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText(username);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.activation_code)).setText(activationCode);
        screen.findViewById(R.id.login_button).performClick();
        return screen;
    }

    /** The text of the alert on screen, or null while the loading dialog shows. */
    private static String alertText() {
        TextView content = ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView();
        return content == null ? null : content.getText().toString();
    }

    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        Activity launched = AppHost.launch();
        assertTrue(launched instanceof LoginScreen);
        assertNotNull(launched.findViewById(R.id.username));
        assertNotNull(launched.findViewById(R.id.activation_code));
    }

    @Test
    public void goodLoginStoresSessionStandAndProductsAndOpensMain() throws Exception {
        // Captures what the HTTP client logs by adding a handler to its java.util.logging logger,
        // for this test only.
        ByteArrayOutputStream requestLog = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(requestLog, new SimpleFormatter());
        Logger okhttpLogger = Logger.getLogger("okhttp3.OkHttpClient");
        okhttpLogger.addHandler(handler);
        final LoginScreen screen = typeAndSubmit("ana", "stand-secret", "ACT-2026");
        // Login runs off the main thread, so the test waits until the next activity has been
        // started.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        SessionManager session = SessionManager.getInstance();
        assertTrue(session.isLoggedIn());
        assertNotNull(session.getLoginToken());
        assertEquals("stand-a", session.getCurrentStandUuid());
        assertEquals(2, ProductService.getAll("stand-a").size());
        // The request log hides the login token that the stand-reservations path carries.
        handler.flush();
        // The handler is removed so that later tests do not log into this buffer.
        okhttpLogger.removeHandler(handler);
        assertTrue(requestLog.toString(), requestLog.toString().contains("event-accounts/***/stand-reservations"));
        assertFalse(requestLog.toString().contains(session.getLoginToken()));
    }

    @Test
    public void theFirstEmptyFieldIsReported() {
        // Checks run in field order and stop at the first empty field, whose alert is read at once
        // without waiting.
        typeAndSubmit("", "", "");
        assertEquals(context.getString(R.string.username_cant_be_emtpy), alertText());
        typeAndSubmit("ana", "", "");
        assertEquals(context.getString(R.string.password_cant_be_emtpy), alertText());
        typeAndSubmit("ana", "stand-secret", "");
        assertEquals(context.getString(R.string.activation_code_cant_be_emtpy), alertText());
    }

    @Test
    public void refusedLoginShowsTheBackendMessage() throws Exception {
        typeAndSubmit("ana", "stand-secret", "WRONG");
        // A refused login shows the backend's own message once the request returns, and it leaves
        // no session.
        waitUntil(() -> alertText() != null);
        assertEquals("Usuario, contraseña o código de activación incorrectos", alertText());
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }

    @Test
    public void aStoredSessionSkipsTheForm() {
        // A session created directly, without a request, is enough for the screen to open
        // MainActivity and finish.
        SessionManager.getInstance().createLoginSession("token", "ACT-2026");
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // No form view is present.
        assertNull(screen.findViewById(R.id.username));
    }
}
