package co.pelvibex.PelviBex.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's Google Play services app (a device part, not rebuilt): the package
 * com.google.android.gms with the c2dm permission, and its registration service that the
 * Firebase instance-id library binds to for a push token. The service answers each token
 * request with this device's registration token, made once at random; it renders nothing and
 * reaches no server. Installed by ShadowHostInstrumentation before Application.onCreate.
 */
final class PlayServicesStandIn {
    static final String PACKAGE = "com.google.android.gms";
    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String token = "device-" + UUID.randomUUID();

    private PlayServicesStandIn() {}

    static void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "stand-in";
        info.setLongVersionCode(12_451_000L);
        info.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);

        Messenger service = new Messenger(new Handler(Looper.getMainLooper(), PlayServicesStandIn::answer));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(REGISTER).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".gcm.RegistrationService"),
                service.getBinder());
    }

    /** A request carries its id in arg1; the answer goes back to replyTo under the same id. */
    private static boolean answer(Message request) {
        Bundle data = new Bundle();
        data.putString("registration_id", token);
        Bundle reply = new Bundle();
        reply.putBundle("data", data);
        Message answer = Message.obtain(null, request.what, request.arg1, 0);
        answer.setData(reply);
        try {
            request.replyTo.send(answer);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }
}
