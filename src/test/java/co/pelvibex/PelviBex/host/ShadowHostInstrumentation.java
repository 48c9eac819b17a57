package co.pelvibex.PelviBex.host;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host's part that Robolectric leaves out: Android creates the content providers that the
 * manifest declares (Firebase's init provider among them) before Application.onCreate.
 * Registered for every test and for the start command in robolectric.properties.
 */
@Implements(Instrumentation.class)
public class ShadowHostInstrumentation extends ShadowInstrumentation {

    @Implementation
    protected void callApplicationOnCreate(Application app) throws Exception {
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
