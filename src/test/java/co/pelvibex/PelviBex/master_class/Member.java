package co.pelvibex.PelviBex.master_class;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.http.PelviBexRestRequestor;
import co.pelvibex.PelviBex.intro.SplashActivity;
import co.pelvibex.PelviBex.main.MainActivity;
import com.zenronex.library.util.Setting;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test-side steps shared by the class and player tests: a member signed up at the server, a receipt, the app from its launcher. */
public final class Member {
    static final PelviBexRestRequestor REST = PelviBexRestRequestor.INSTANCE;

    static JSONObject bearer() throws Exception {
        return new JSONObject().put("Authorization", "Bearer " + Setting.getString("accessToken"));
    }

    /** The test's own receipt (SVCDoc_PRODUCT_ALL or SVCDoc_PRODUCT_CLASS_n): the member becomes paid. */
    public static void postReceipt(String productId) throws Exception {
        assertTrue(REST.isAvailable(REST.post("https://api.example/v2/orders/google/receipt", bearer(),
                REST.buildPayload().put("productId", productId).put("receiptCode", "test-" + productId), null, false, true), 200));
    }

    /** The caller's preferences of a doc at the server (type → userData). */
    public static JSONArray preferences(String docId) throws Exception {
        Bundle res = REST.get("https://api.example/v2/docs/" + docId + "/preferences", bearer(), null, false, true);
        return new JSONObject(res.getString("resStr")).getJSONArray("preferences");
    }

    /** A GET with the member's session. */
    public static Bundle get(String url) throws Exception {
        return REST.get(url, bearer(), null, false, true);
    }

    /** The app from its launcher to MainActivity (intro seen); signed in, the session check stores the access token. */
    public static MainActivity startFromLauncher(boolean signedIn) {
        Application app = RuntimeEnvironment.getApplication();
        Key.INSTANCE.setViewDisable(Key.view_intro); // the intro was seen on an earlier start,
        Setting.putString("language", "en");          // which took English from the device
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        if (signedIn) Idle.until("the session check", () -> Setting.getString("accessToken") != null
                && Setting.getInt("signInType", -1) == Key.SIGN_IN_TYPE_FREE);
        return main;
    }

    /** A RecyclerView of the window laid out (Robolectric draws nothing), so its rows exist. */
    public static androidx.recyclerview.widget.RecyclerView list(android.view.View root, int id) {
        androidx.recyclerview.widget.RecyclerView list = root.findViewById(id);
        if (list == null) return null;
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /** The home tab's first editor's pick (SVCDoc_CLASS_4) opens its class. */
    public static MasterClassActivity openClassFromHome(MainActivity main) {
        android.view.View root = main.getWindow().getDecorView();
        Idle.until("the editor's picks", () -> list(root, co.pelvibex.PelviBex.R.id.editorPickList) != null
                && list(root, co.pelvibex.PelviBex.R.id.editorPickList).getChildCount() > 0);
        list(root, co.pelvibex.PelviBex.R.id.editorPickList).getChildAt(0).performClick();
        MasterClassActivity mc = Robolectric.buildActivity(MasterClassActivity.class, started(MasterClassActivity.class)).setup().get();
        Idle.until("the class doc", () -> mc.getClassDocLiveData().getValue() != null);
        return mc;
    }

    /** The Lessons tab with its rows. */
    public static androidx.recyclerview.widget.RecyclerView showLessons(MasterClassActivity mc, int rows) {
        ((androidx.viewpager2.widget.ViewPager2) mc.findViewById(co.pelvibex.PelviBex.R.id.classPager)).setCurrentItem(1, false);
        android.view.View root = mc.getWindow().getDecorView();
        Idle.until("the lessons", () -> list(root, co.pelvibex.PelviBex.R.id.lessonList) != null
                && list(root, co.pelvibex.PelviBex.R.id.lessonList).getChildCount() == rows);
        return list(root, co.pelvibex.PelviBex.R.id.lessonList);
    }

    /** The activity the app started last, of the given class. */
    public static Intent started(Class<?> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity started", next);
        if (expected != null) assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }
}
