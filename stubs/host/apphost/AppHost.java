/*
 * The start: runs the app under Robolectric, its host, as Android would start it (MyApplication,
 * then the manifest's launcher activity), pointed at the backend stand-in of stubs/backend, which it
 * starts first, and prints which screen opened. Run: mvn -q test -Dtest=AppHost
 */
package apphost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import leadsbackend.LeadsBackend;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static LeadsBackend backend;

    /**
     * Starts the backend stand-in once and points the app at it, before the app first calls it.
     */
    public static LeadsBackend startBackend() throws IOException {
        if (backend == null) {
            backend = new LeadsBackend(new File("stubs/backend/leadsbackend"), 0);
            System.setProperty("leads.api.url", backend.url());
        }
        return backend;
    }

    /**
     * Starts the activity that the manifest names as the launcher, as Android would.
     */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        startBackend();
        System.out.println("Pantalla abierta: " + launch().getClass().getSimpleName());
    }
}
