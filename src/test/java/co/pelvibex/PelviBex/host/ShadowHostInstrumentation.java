package co.pelvibex.PelviBex.host;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host's part that Robolectric leaves out: Android creates the content providers that the
 * manifest declares (Firebase's init provider among them) before Application.onCreate, and the
 * device has Google Play services (PlayServicesStandIn). Each test starts the app as a new process
 * would, with no Firebase app left from an earlier start.
 * Registered for every test and for the start command in robolectric.properties.
 */
@Implements(Instrumentation.class)
public class ShadowHostInstrumentation extends ShadowInstrumentation {

    /**
     * Each start is a new process: no Firebase app of an earlier one, and no connection to Play
     * services' registration service left half-bound by an earlier start (the cloud-messaging
     * client keeps it in a static field of its own type), and no FileProvider roots of an earlier
     * start's storage (FileProvider keeps them in a static cache).
     */
    private static void newProcess() throws Exception {
        FirebaseApp.clearInstancesForTest();
        Class<?> client = Class.forName("com.google.android.gms.cloudmessaging.zze");
        for (Field f : client.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == client) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        for (Field f : androidx.core.content.FileProvider.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && java.util.Map.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                ((java.util.Map<?, ?>) f.get(null)).clear();
            }
        }
    }

    @Implementation
    protected void callApplicationOnCreate(Application app) throws Exception {
        newProcess();
        PlayServicesStandIn.install(app);
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        if (providers != null) {
            for (ProviderInfo info : providers) {
                @SuppressWarnings("unchecked")
                Class<? extends ContentProvider> cls = (Class<? extends ContentProvider>) Class.forName(info.name);
                Robolectric.buildContentProvider(cls).create(info);
            }
        }
        app.onCreate();
    }
}
