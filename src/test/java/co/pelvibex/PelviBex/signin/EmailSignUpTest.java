/*
 * Drives email sign-up from the sign-in screen's link, through SignUpMainActivity, to
 * SignUpEmailActivity, and checks its field rules, its term checkboxes and both outcomes. A new
 * address gets a marketing popup, a verification mail and a backend user; an address Firebase
 * already holds gets an error popup and no mail. Text is set directly on the EditTexts, and the
 * assertions that follow each setText show that validation runs on every text change. Errors are
 * read from each field's own error TextView and count only while visible.
 */
package co.pelvibex.PelviBex.signin;

import static co.pelvibex.PelviBex.signin.EmailSignInTest.popupTitle;
import static co.pelvibex.PelviBex.signin.EmailSignInTest.started;
import static co.pelvibex.PelviBex.signin.EmailSignInTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.home.Launch;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.popup.ConfirmPopUp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInAccountStore;
import com.zenronex.library.util.Setting;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Email sign-up, from the sign-in screen's "sign up" link. */
@RunWith(RobolectricTestRunner.class)
public class EmailSignUpTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetServer() throws Exception {
        Launch.resetServer();
    }

    @After
    public void signOutFirebase() {
        FirebaseAuth.getInstance().signOut();
        StandInAccountStore.clear();
    }

    /**
     * Each hop clicks a control and then builds the next activity from the intent the app
     * recorded.
     */
    private SignUpEmailActivity openEmailSignUp() {
        SignInMainActivity signIn = Robolectric.buildActivity(SignInMainActivity.class,
                new Intent(app, SignInMainActivity.class).putExtra("index", 1)).setup().get();
        signIn.findViewById(R.id.signUpTxt).performClick();
        SignUpMainActivity signUp = Robolectric.buildActivity(SignUpMainActivity.class, started(SignUpMainActivity.class)).setup().get();
        signUp.findViewById(R.id.emailSignUpBtn).performClick();
        return Robolectric.buildActivity(SignUpEmailActivity.class, started(SignUpEmailActivity.class)).setup().get();
    }

    private static void type(SignUpEmailActivity s, int id, String text) {
        ((EditText) s.findViewById(id)).setText(text);
    }

    /**
     * A hidden error view counts as no error, whatever text it still holds.
     */
    private static String error(SignUpEmailActivity s, int id) {
        TextView t = s.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    /**
     * Valid values for every field; the password meets the length and mix rules checked in the
     * second test.
     */
    private static void fill(SignUpEmailActivity s, String email) {
        type(s, R.id.nameEdit, "Mina Park");
        type(s, R.id.emailEdit, email);
        type(s, R.id.pwdEdit, "secret12!");
        type(s, R.id.pwdConfirmEdit, "secret12!");
    }

    @Test
    public void newUserSignsUpWithEmailAndMarketingConsent() throws Exception {
        SignUpEmailActivity screen = openEmailSignUp();
        fill(screen, "mina@pelvibex.example");
        // allTermsCheck ticks every term, marketing included, which is why the marketing setting
        // and popup follow.
        screen.findViewById(R.id.allTermsCheck).performClick();
        assertTrue(screen.findViewById(R.id.signUpBtn).isEnabled());
        screen.findViewById(R.id.signUpBtn).performClick();

        // the marketing popup, then the email-sent screen
        String consent = string(R.string.event_reception_agreement);
        // Only the text before {date} is compared, because the popup fills a date in at that
        // point.
        Idle.until("the marketing popup", () -> popupTitle(screen) != null
                && popupTitle(screen).startsWith(consent.substring(0, consent.indexOf("{date}"))));
        // The consent is already stored while the popup is still open.
        assertTrue(Setting.getBoolean("agreement_receive_marketing", false));
        // Every ConfirmPopUp present is confirmed; started then waits for the email-sent screen.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmPopUp) f.requireView().findViewById(R.id.confirmBtn).performClick();
        }
        Intent sentIntent = started(SignUpEmailSentActivity.class);
        // The address travels in the email extra and appears in the sent screen's title.
        assertEquals("mina@pelvibex.example", sentIntent.getStringExtra("email"));
        SignUpEmailSentActivity sent = Robolectric.buildActivity(SignUpEmailSentActivity.class, sentIntent).setup().get();
        assertTrue(((TextView) sent.findViewById(R.id.emailConfirmTitleTxt)).getText().toString().contains("mina@pelvibex.example"));

        // A verify entry here, where password retrieval in the sign-in test records a reset entry.
        assertEquals("verify:mina@pelvibex.example", StandInAccountStore.sentEmails().get(0));
        // the backend knows the user now: its /firebase/auth answers 1010 for the Firebase user
        JSONObject user = EmailSignInTest.registeredUser("mina@pelvibex.example", "secret12!");
        assertEquals("Mina Park", user.getString("fullname"));
        assertTrue(user.getBoolean("acceptMarketing"));
    }

    /**
     * The name, email and password rules, the three required terms (marketing optional), and an
     * email Firebase already has (no backend sign-up, no verification email).
     */
    @Test
    public void inputRulesRequiredTermsAndAnEmailInUse() throws Exception {
        SignUpEmailActivity s = openEmailSignUp();
        // One letter fails the 2 to 16 length rule; the next two cases fail on the ! and the dot.
        type(s, R.id.nameEdit, "M");
        assertEquals(string(R.string.name_must_be_2_to_16), error(s, R.id.nameErrorTxt));
        type(s, R.id.nameEdit, "Mina!");
        assertEquals(string(R.string.name_not_valid), error(s, R.id.nameErrorTxt));
        type(s, R.id.nameEdit, "M. Park");
        assertEquals(string(R.string.name_not_valid), error(s, R.id.nameErrorTxt));
        // An empty name reports the required message rather than the length message.
        type(s, R.id.nameEdit, "");
        assertEquals(string(R.string.required_item), error(s, R.id.nameErrorTxt));
        // An address with nothing after the @ fails the format rule.
        type(s, R.id.emailEdit, "mina@");
        assertEquals(string(R.string.not_a_valid_email_format), error(s, R.id.emailErrorTxt));
        // short1! has 7 characters, one under the minimum of 8; lettersonly is 11 long and passes
        // the length rule but has no digits or symbols.
        type(s, R.id.pwdEdit, "short1!");
        assertEquals(string(R.string.pwd_must_be_8_to_15), error(s, R.id.pwdErrorTxt));
        type(s, R.id.pwdEdit, "lettersonly");
        assertEquals(string(R.string.combine_english_numbers_special_characters), error(s, R.id.pwdErrorTxt));
        type(s, R.id.pwdEdit, "secret12!");
        assertNull(error(s, R.id.pwdErrorTxt));
        // show and hide the password: the field stays a text field
        EditText pwd = s.findViewById(R.id.pwdEdit);
        s.findViewById(R.id.pwdToggleBtn).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
        s.findViewById(R.id.pwdToggleBtn).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());
        // Differs from the password only in its last character, which is enough for pwd_not_match.
        type(s, R.id.pwdConfirmEdit, "secret12?");
        assertEquals(string(R.string.pwd_not_match), error(s, R.id.pwdConfirmErrorTxt));

        // Added straight to the Firebase account store and not to the backend, so only Firebase
        // reports the address as taken.
        StandInAccountStore.addAccount("taken@pelvibex.example", "other-pwd1", "Taken", true);
        fill(s, "taken@pelvibex.example");
        // Refilling valid values clears the earlier name and confirmation errors.
        assertNull(error(s, R.id.nameErrorTxt));
        assertNull(error(s, R.id.pwdConfirmErrorTxt));
        s.findViewById(R.id.termCheck0).performClick();
        s.findViewById(R.id.termCheck1).performClick();
        // Two of the three required terms leave the button off.
        assertFalse(s.findViewById(R.id.signUpBtn).isEnabled());
        s.findViewById(R.id.termCheck2).performClick();
        assertTrue(s.findViewById(R.id.signUpBtn).isEnabled()); // marketing (term 3) optional
        // allTermsCheck stays unticked while the optional marketing term is unticked.
        assertFalse(((android.widget.CheckBox) s.findViewById(R.id.allTermsCheck)).isChecked());

        s.findViewById(R.id.signUpBtn).performClick();
        Idle.until("email in use", () -> string(R.string.email_already_in_use).equals(popupTitle(s)));
        // No verification mail goes out for an address already in use.
        assertTrue(StandInAccountStore.sentEmails().isEmpty());
    }
}
