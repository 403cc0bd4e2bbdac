package com.gallavik.eventtialeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gallavik.eventtialeads.models.EventAccount;
import com.gallavik.eventtialeads.models.Lead;
import com.gallavik.eventtialeads.models.ProductService;
import com.gallavik.eventtialeads.util.MemoryManager;
import com.gallavik.eventtialeads.util.SessionManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import apphost.AppHost;
import leadsbackend.LeadsBackend;

/**
 * Starts each test as a fresh start of the app would: the backend stand-in running, and the app's
 * singletons, which outlive Robolectric's Application, made anew for this one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected LeadsBackend backend;
    protected Context context;

    @Before
    public void startApp() throws Exception {
        backend = AppHost.startBackend();
        context = RuntimeEnvironment.getApplication();
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SessionManager.getInstance(context);
        LeadScreen.currentLead = null;
        loadStand();
    }

    /**
     * Logs in through the app's own calls, as LoginScreen's task does, and returns the stand.
     */
    protected String logIn(String username, String password, String activationCode) throws Exception {
        new EventAccount(username, password, activationCode).logIn(context);
        ProductService.fetchProductServices();
        return loadStand();
    }

    /** What MemoryManager loads when the app starts. */
    private String loadStand() {
        String stand = SessionManager.getInstance().getCurrentStandUuid();
        MemoryManager.leads = Lead.getAll(stand);
        MemoryManager.productServices = ProductService.getAll(stand);
        return stand;
    }

    protected static Lead storedLead(String name, String company, int priority, String stand) {
        Lead lead = new Lead(0, name, "555", name + "@mail.test", company, UUID.randomUUID().toString(), null,
                0, (short) priority, "[]", "", stand);
        lead.save();
        return lead;
    }

    /** Builds the activity that the given one started last. */
    protected static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Presses the positive button of the dialog on screen. */
    protected static void accept() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Runs the main looper until the condition holds: AsyncTasks work on real threads and post
     * their results to it.
     */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
