package com.gallavik.eventtialeads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.gallavik.eventtialeads.models.EventAccount;
import com.gallavik.eventtialeads.models.Lead;
import com.gallavik.eventtialeads.models.ProductService;
import com.gallavik.eventtialeads.util.MemoryManager;
import com.gallavik.eventtialeads.util.SessionManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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
