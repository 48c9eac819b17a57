/*
 * Reaches IntroActivity the way the app does: SplashActivityTest.launch runs the launcher screen
 * until it starts the intro, and that intent builds the activity, with the default locale set to
 * Japanese first so the intro arrays resolve in Japanese. The first test walks every page through
 * the indicator, checking text and the checked radio button, then accepts the push-consent popup
 * and checks the stored setting and the permission request that follows. The second checks where
 * sign-in and look-around lead. The device locale is saved when the test object is built and
 * restored after each test.
 */
package co.pelvibex.PelviBex.intro;

import static co.pelvibex.PelviBex.intro.SplashActivityTest.classOf;
import static co.pelvibex.PelviBex.intro.SplashActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.popup.ConfirmCancelPopUp;
import co.pelvibex.PelviBex.signin.SignInMainActivity;
import com.zenronex.library.util.Setting;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The intro as a first run reaches it, on a Japanese device. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * Read when the test object is built, before startApp changes it, so restoreLocale can put it
     * back.
     */
    private final Locale deviceLocale = Locale.getDefault();
    private IntroActivity intro;
    private ShadowApplication app;

    @Before
    public void startApp() {
        // Set before launch, because the first run picks the app language from the default locale.
        Locale.setDefault(Locale.JAPANESE);
        Intent next = SplashActivityTest.launch();
        intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        // Lets work the activity posted to the main looper run before tests inspect its views.
        idle(100);
        // The shadow records activities started from the app, read by getNextStartedActivity.
        app = shadowOf(intro.getApplication());
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    /** Taps the page indicator's i-th button, as a user would. */
    private View showPage(int i) {
        ((RadioGroup) intro.findViewById(R.id.pagerIndicator)).getChildAt(i).performClick();
        // Idling lets the pager move and lay out the page before it is looked up.
        idle(100);
        // ViewPager2's first child is its inner RecyclerView, which holds the page views.
        RecyclerView pages = (RecyclerView) ((ViewPager2) intro.findViewById(R.id.introPager)).getChildAt(0);
        // The view holder is null for a page not laid out, hence the idle above.
        return pages.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesShowTheIntroArraysAndThePushAnswerIsStored() {
        String[] titles = Key.INSTANCE.getStringArray(R.array.intro_title);
        String[] subtitles = Key.INSTANCE.getStringArray(R.array.intro_subtitle);
        // The first title matching the Japanese text shows the locale reached the app's resources.
        assertEquals("マスターから学ぶ", titles[0]);
        RadioGroup indicator = intro.findViewById(R.id.pagerIndicator);
        // One indicator button per title, so each page has a button to tap.
        assertEquals(titles.length, indicator.getChildCount());
        // Pages are visited from last to first; each tapped button must end checked, which shows
        // indicator and pager stay in step.
        for (int i = titles.length - 1; i >= 0; i--) {
            View page = showPage(i);
            assertEquals(titles[i], text(page, R.id.titleTxt));
            assertEquals(subtitles[i], text(page, R.id.contentTxt));
            assertTrue(((RadioButton) indicator.getChildAt(i)).isChecked());
        }

        // The consent popup is found by its class's simple name used as the fragment tag.
        ConfirmCancelPopUp consent = (ConfirmCancelPopUp) intro.getSupportFragmentManager()
                .findFragmentByTag(ConfirmCancelPopUp.class.getSimpleName());
        View box = consent.requireView();
        assertEquals(Key.INSTANCE.getString(R.string.notification_permission), text(box, R.id.titleTxt));
        assertEquals(Key.INSTANCE.getString(R.string.permit), text(box, R.id.confirmBtn));
        // Before the tap, push is not allowed and no permission has been asked.
        assertFalse(Setting.getBoolean("allow_push"));
        assertNull(shadowOf(intro).getLastRequestedPermission());
        box.findViewById(R.id.confirmBtn).performClick();
        idle(100);
        assertTrue(Setting.getBoolean("allow_push"));
        // Confirming both stores the answer and dismisses the popup.
        assertFalse(consent.isAdded());
        // the permission sequence moves on (the host lets the app write settings): the runtime permissions
        assertArrayEquals(Key.INSTANCE.getPermissions_all_app(),
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void signInCarriesThePageIndexAndLookAroundOpensMain() {
        // The sign-in label is read from the whole window, since the button sits outside the
        // pages.
        assertEquals(Key.INSTANCE.getString(R.string.sign_in), text(intro.getWindow().getDecorView(), R.id.signInBtn));
        showPage(2);
        intro.findViewById(R.id.signInBtn).performClick();
        Intent signIn = app.getNextStartedActivity();
        assertEquals(SignInMainActivity.class, classOf(signIn));
        // The -1 default shows the extra is missing; 2 is the page shown when sign-in was tapped.
        assertEquals(2, signIn.getIntExtra("index", -1));
        // Sign-in leaves the intro running, unlike look-around below.
        assertFalse(intro.isFinishing());

        intro.findViewById(R.id.lookAroundBtn).performClick();
        Intent main = app.getNextStartedActivity();
        assertEquals(MainActivity.class, classOf(main));
        // Masking keeps only the two flags checked, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(intro.isFinishing());
    }
}
