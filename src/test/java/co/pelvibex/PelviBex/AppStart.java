package co.pelvibex.PelviBex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The start command (README): the host's part of starting the app, as Android does it.
 * It reads the Application and the LAUNCHER activity from the manifest, starts the launcher under
 * Robolectric, lets the main looper run, starts each activity the app asks for in turn, then prints
 * the activity the app reached and writes a screenshot of its window to target/screens/. It starts
 * the app twice (-Dapp.starts), as a user would: the first run and a run after it.
 * Run by `mvn test -Dtest=AppStart` only; the normal test run leaves it out.
 */
public class AppStart {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final Duration STEP = Duration.ofSeconds(5);
    private static final int MAX_STEPS = 6;

    /** The manifest's application class and launcher activity, fully qualified. */
    static String[] readManifest() throws Exception {
        Properties config = new Properties();
        config.load(AppStart.class.getResourceAsStream("/com/android/tools/test_config.properties"));
        Element manifest = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                .parse(new File(config.getProperty("android_merged_manifest"))).getDocumentElement();
        String pkg = manifest.getAttribute("package");
        Element application = (Element) manifest.getElementsByTagName("application").item(0);
        String launcher = null;
        NodeList activities = application.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength() && launcher == null; i++) {
            Element activity = (Element) activities.item(i);
            NodeList categories = activity.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                if ("android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttributeNS(ANDROID, "name"))) {
                    launcher = activity.getAttributeNS(ANDROID, "name");
                }
            }
        }
        return new String[]{qualify(pkg, application.getAttributeNS(ANDROID, "name")), qualify(pkg, launcher)};
    }

    private static String qualify(String pkg, String name) {
        return name.startsWith(".") ? pkg + name : name;
    }

    private static boolean inBuild(String className) {
        try {
            Class.forName(className, false, AppStart.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Test
    public void start() throws Exception {
        String[] names = readManifest();
        if (!inBuild(names[0]) || !inBuild(names[1])) {
            System.out.println("App not started: " + (inBuild(names[0]) ? "" : names[0] + " ")
                    + (inBuild(names[1]) ? "" : names[1] + " ") + "left out of the build (see README)");
            return;
        }
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        assertTrue(result.wasSuccessful());
    }

    /** The start itself, under Robolectric with the manifest's Application. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            String[] names = readManifest();
            int starts = Integer.getInteger("app.starts", 2);
            for (int start = 1; start <= starts; start++) {
                Activity reached = startApp(names[1]);
                System.out.println("Reached (start " + start + "): " + reached.getClass().getName());
                screenshot(reached, start);
            }
        }
    }

    /** One start from the launcher, as a user's tap on the app's icon. */
    private static Activity startApp(String launcher) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity reached = null;
        for (int step = 0; intent != null && step < MAX_STEPS; step++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            reached = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            intent = shadowOf(app).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) intent = shadowOf(app).getNextStartedActivity();
        }
        return reached;
    }

    /**
     * Lets the main looper run while the app's background work (its calls to the backend stand-in
     * on Dispatchers.IO, Glide's loads) takes real time: for -Dapp.settleMs (3000) of wall time the
     * looper runs in short slices, then for STEP of looper time.
     */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + Long.getLong("app.settleMs", 3000L);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(STEP);
    }

    private static void screenshot(Activity activity, int start) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, "start" + start + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
