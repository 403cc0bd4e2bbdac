/*
 * Covers the main screen's background work and the settings screen. The first test sets up a
 * session and leads directly, then waits for MainActivity to send and download on its own. The
 * other tests log in through the harness and press the settings cards. They judge the result by
 * the session, the stored and sent leads, and the text of the dialog each card opens.
 */
package com.gallavik.eventtialeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gallavik.eventtialeads.models.Lead;
import com.gallavik.eventtialeads.models.ProductService;
import com.gallavik.eventtialeads.util.MemoryManager;
import com.gallavik.eventtialeads.util.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

public class SettingsAndSendingTest extends AppHarness {

    @Test
    public void mainScreenSendsUnsentLeadsAndDownloadsProducts() throws Exception {
        final String stand = "stand-a";
        // The session and stand are set directly, so no login request runs.
        SessionManager.getInstance().createLoginSession("token", "ACT-2026");
        SessionManager.getInstance().setCurrentStandUuid(stand);
        final Lead unsent = storedLead("Pablo", "Acme", 1, stand);
        Lead sent = storedLead("Rosa", "Acme", 2, stand);
        // Sends one lead by hand, then changes and saves it. The backend is expected to keep the
        // company it first received.
        assertTrue(sent.transmit());
        sent.setCompany("Cambiada");
        sent.save();
        MemoryManager.leads = Lead.getAll(stand);

        // Threads that are alive before the screen starts are noted. Only new executor threads,
        // which carry the default "pool-" name prefix, are waited on after destroy.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> Lead.findByUuid(unsent.getUuid(), stand).isTransmited() && ProductService.getAll(stand).size() == 2);
        assertEquals("Pablo", backend.lead(stand, unsent.getUuid()).get("name").getAsString());
        assertEquals("Acme", backend.lead(stand, sent.getUuid()).get("company").getAsString());
        // The downloaded products also reach the in-memory list.
        assertEquals(2, MemoryManager.productServices.size());
        // Destroying the screen ends its three-minute schedule and the thread behind it.
        main.destroy();
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("pool-")));
    }

    @Test
    public void cogsOpenSettingsWhereLogOutAsksAndClearsTheSession() throws Exception {
        logIn("ana", "stand-secret", "ACT-2026");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingScreen settings = opened(main, SettingScreen.class).get();
        settings.findViewById(R.id.cardview_logout).performClick();
        // Pressing the logout card only opens a confirmation. The session ends when the
        // confirmation is accepted, which also clears the stand and opens an empty login form.
        assertTrue(SessionManager.getInstance().isLoggedIn());
        accept();
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertNull(SessionManager.getInstance().getCurrentStandUuid());
        LoginScreen login = opened(settings, LoginScreen.class).get();
        assertEquals("", ((EditText) login.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void sendAllReportsProgressAndCountsRefusedLeads() throws Exception {
        String stand = logIn("ana", "stand-secret", "ACT-2026");
        // The stand holds three leads: one already sent, one unsent, and one saved with an empty
        // uuid, which the backend refuses.
        storedLead("Pablo", "Acme", 1, stand).transmit();
        storedLead("Rosa", "Acme", 2, stand);
        Lead refused = storedLead("Sin uuid", "Acme", 3, stand);
        refused.setUuid("");
        refused.save();
        SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
        settings.findViewById(R.id.cardview_transmit).performClick();
        final MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button stays disabled while sending runs and is enabled at the
        // end, which is what the test waits for.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        waitUntil(() -> dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        TextView progress = (TextView) dialog.getCustomView().findViewById(R.id.text_progress);
        // The count covers every lead of the stand, including the one sent before, and the one
        // error is the empty-uuid lead.
        assertEquals("3 de 3 transmitidos.\n1 con error", progress.getText().toString());
    }

    @Test
    public void rawDataCardShowsTheStandsLeadsAsIndentedJson() throws Exception {
        String stand = logIn("ana", "stand-secret", "ACT-2026");
        storedLead("Pablo", "Acme", 1, stand);
        storedLead("Otra", "Globex", 2, "stand-b");
        SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
        settings.findViewById(R.id.cardview_raw_data).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.getCustomView()).getText().toString();
        // The dialog text parses as a JSON array that holds only the logged-in stand's lead.
        JSONArray leads = new JSONArray(text);
        assertEquals(1, leads.length());
        JSONObject lead = leads.getJSONObject(0);
        assertEquals("Pablo", lead.getString("name"));
        assertEquals("Acme", lead.getString("company"));
        // Fields are indented by four spaces inside each object.
        assertTrue(text, text.contains("\n    \"name\": \"Pablo\""));
    }
}
