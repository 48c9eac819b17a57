/*
 * Checks that the stored language setting drives the strings Key hands out, and that picking
 * Japanese in SettingActivity and confirming its popup re-texts MainActivity's sign-in button
 * while that button is already on screen. Each test writes the "language" setting and then calls
 * setLanguageResources, so Key's resources match the setting before any string is read.
 */
package co.pelvibex.PelviBex.setting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.popup.ConfirmCancelPopUp;
import com.zenronex.library.util.Setting;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app language (the settings' choice, SettingActivity opened as the member My tabs open it): Key's resources follow it, and the tabs are re-texted. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void keyStringsFollowEachChoice() {
        // Each pair is a language code and the sign-in text expected for it; the code is also the
        // assertion message, so a failure names the language that broke.
        String[][] cases = {{"kr", "로그인"}, {"jp", "ログイン"}, {"en", "Sign in"}};
        for (String[] c : cases) {
            Setting.putString("language", c[0]);
            Key.INSTANCE.setLanguageResources();
            assertEquals(c[0], c[1], Key.INSTANCE.getString(R.string.sign_in));
        }
    }

    @Test
    public void choosingJapaneseInSettingsRetextsTheSignedOutMainTabs() {
        Setting.putString("language", "en");
        Key.INSTANCE.setLanguageResources();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab views appear only after setup's queued work has run, so their existence is
        // polled rather than asserted.
        Idle.until("tabs shown", () -> main.findViewById(R.id.emailSignInBtn) != null);
        main.findViewById(R.id.mainMenu3).performClick();
        // The button exists before the My tab is chosen but is not shown; only the click on
        // mainMenu3 makes isShown true.
        Idle.until("my tab shown", () -> main.findViewById(R.id.emailSignInBtn).isShown());
        TextView signIn = main.findViewById(R.id.emailSignInBtn);
        assertEquals("Sign in", signIn.getText().toString());

        // SettingActivity is built directly while MainActivity stays alive, so the signIn view
        // held above can still be checked after the language switch.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.japaneseBtn).performClick();
        Idle.until("confirm asked", () -> popUp(setting) != null);
        popUp(setting).requireView().findViewById(R.id.confirmBtn).performClick();
        // Polled rather than asserted, because the new text reaches the existing TextView only
        // after the confirm click's work has run.
        Idle.until("tabs re-texted", () -> "ログイン".contentEquals(signIn.getText()));
        assertEquals("jp", Setting.getString("language"));
    }

    /**
     * Returns the first ConfirmCancelPopUp whose view has been created, or null; a popup that is
     * added but has no view yet is skipped, so the requireView calls on the result cannot throw.
     */
    private static ConfirmCancelPopUp popUp(SettingActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmCancelPopUp && f.getView() != null) return (ConfirmCancelPopUp) f;
        }
        return null;
    }
}
