/*
 * Runs the My tab of a member signed in through the app's own session check, launched from
 * SplashActivity against the server. signUp creates a Firebase account, registers it at the server
 * and stores the access token; startFromLauncher then brings up MainActivity and selects the My
 * tab, which holds a free or paid screen with a ProfileFragment nested inside. Other helpers post
 * receipts, notes and preferences directly over REST, read the next started intent, and find and
 * confirm popups. Tests cover profile links, profile edit with the password change, photo upload,
 * My notes with delete and sharing, the direct inquiry, and refusal paths; each starts from a
 * reset server and signs Firebase out afterwards.
 */
package co.pelvibex.PelviBex.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.home.Launch;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.http.PelviBexRestRequestor;
import co.pelvibex.PelviBex.intro.SplashActivity;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.notification.NotificationListActivity;
import co.pelvibex.PelviBex.player.brightcove.LessonPlayerLandscapeActivity;
import co.pelvibex.PelviBex.purchase.PurchaseActivity;
import co.pelvibex.PelviBex.setting.SettingActivity;
import co.pelvibex.PelviBex.share.SharingActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInAccountStore;
import com.zenronex.library.util.Setting;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The My tab of a member signed in through the app's own session check, from the
 * launcher against the backend stand-in: the profile, its edit and password change, the photo,
 * my notes with sharing, and the direct inquiry.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTabMemberTest {
    /**
     * PWD is the password signUp creates the account with; the password test expects it as the old
     * password and then replaces it.
     */
    private static final String EMAIL = "member@pelvibex.example", PWD = "secret-123";
    /**
     * Every note postNote writes hangs under this lesson, so My notes lists a single lesson row,
     * and the play button must send this id.
     */
    private static final String LESSON = "SVCDoc_LESSON_1_1";
    private final PelviBexRestRequestor rest = PelviBexRestRequestor.INSTANCE;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears the server before each test, so every test signs up a fresh member with this same
     * email.
     */
    @Before
    public void resetServer() throws Exception {
        Launch.resetServer();
    }

    /**
     * Signs out and empties StandInAccountStore, so the next test can create the same email again.
     */
    @After
    public void signOutFirebase() {
        FirebaseAuth.getInstance().signOut();
        StandInAccountStore.clear();
    }

    // ------------------------------------------------------------ joins

    /** A Firebase stand-in user registered at the server; returns the sign-up's access token. */
    private String signUp() throws Exception {
        // Creating the account also signs it in, which is what gives getCurrentUser the id token
        // read below.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(EMAIL, PWD).getResult();
        String idToken = auth.getCurrentUser().getIdToken(false).getResult().getToken();
        JSONObject body = rest.buildPayload().put("platform", "android").put("idToken", idToken)
                .put("names", new JSONObject().put("fullname", "Mia Member")).put("acceptMarketing", false);
        Bundle res = rest.post("https://api.signup-service.example/v2/firebase/signup", null, body, null, false, true);
        // The access token is read from the response's resStr body.
        String token = new JSONObject(res.getString("resStr")).getString("accessToken");
        Setting.putString("accessToken", token); // as the app's own sign-in leaves it before Main starts
        return token;
    }

    private JSONObject bearer(String token) throws Exception {
        return new JSONObject().put("Authorization", "Bearer " + token);
    }

    /**
     * The product id decides what the member has paid for: SVCDoc_PRODUCT_ALL, or a single class
     * such as SVCDoc_PRODUCT_CLASS_2.
     */
    private void postReceipt(String token, String productId) throws Exception {
        assertTrue(rest.isAvailable(rest.post("https://api.example/v2/orders/google/receipt", bearer(token),
                rest.buildPayload().put("productId", productId).put("receiptCode", "test-purchase"), null, false, true), 200));
    }

    /**
     * Posts a one-element array of notes to the bucket; the title is reused with " content"
     * appended as the body, so "Breathe" gets "Breathe content".
     */
    private void postNote(String token, String type, String title) throws Exception {
        JSONArray notes = new JSONArray().put(new JSONObject().put("type", type).put("parentId", LESSON)
                .put("title", title).put("content", title + " content"));
        assertTrue(rest.isAvailable(rest.post("https://api.example/v2/buckets/SVCBucket_710107152809984/docs", bearer(token), null, notes, false, true), 200));
    }

    /**
     * Posts one typed preference for a doc; openMyNotes uses SEELATER and PAUSED on two other
     * lessons to fill watch later and continue watching.
     */
    private void postPreference(String token, String docId, String type, JSONObject userData) throws Exception {
        JSONArray pref = new JSONArray().put(new JSONObject().put("type", type).put("userData", userData));
        assertTrue(rest.isAvailable(rest.post("https://api.service.example/v2/docs/" + docId + "/preferences", bearer(token), null, pref, false, true), 200));
    }

    /**
     * Unlike the signed-out test, the very first started intent must already be MainActivity. It
     * then waits for the session check to put a free or paid screen into the My tab and selects
     * that tab through the bottom navigation.
     */
    private MainActivity startFromLauncher() {
        Key.INSTANCE.setViewDisable(Key.view_intro);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Which of the two screens appears depends on the member type the server reports, so
        // either one ends the wait.
        Idle.until("the session check shows the member's My tab", () -> my(main) instanceof MyFragmentFree || my(main) instanceof MyFragmentPaid);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.mainMenu3);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The screen shown in the My tab's container. */
    private static Fragment my(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyContainerFragment && f.getView() != null)
                return f.getChildFragmentManager().findFragmentById(R.id.myFragmentContainer);
        }
        return null;
    }

    /**
     * The profile sits in the shown screen's own child fragment manager under profileFragment;
     * null while no screen is shown.
     */
    private static ProfileFragment profile(MainActivity main) {
        Fragment shown = my(main);
        return shown == null ? null : (ProfileFragment) shown.getChildFragmentManager().findFragmentById(R.id.profileFragment);
    }

    /**
     * String.valueOf turns text that is null into "null" instead of throwing.
     */
    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Idles first so work posted by the preceding click runs, then asserts on the next started
     * intent only; any other intent started in between fails the check.
     */
    private Intent nextStarted(Class<?> expected) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("started " + expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Returns the first DialogFragment whose view exists, or null, so it can be polled until a
     * popup appears.
     */
    private static DialogFragment dialog(FragmentActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && f.getView() != null) return (DialogFragment) f;
        return null;
    }

    /** Clicks the shown popup's confirm button; returns its title. */
    private static String confirm(FragmentActivity a) {
        // The title is read before the click, while the popup's view is still in hand.
        DialogFragment d = dialog(a);
        assertNotNull("a popup is shown", d);
        String title = text(d.requireView(), R.id.titleTxt);
        d.requireView().findViewById(R.id.confirmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    // ------------------------------------------------------------ profile

    @Test
    public void memberMyTabShowsTheProfileAndOpensItsScreens() throws Exception {
        // A sign-up with no receipt leaves a free member, so the free screen is expected.
        signUp();
        MainActivity main = startFromLauncher();
        assertTrue(my(main) instanceof MyFragmentFree);
        // The name comes from the server's /my, which carries the full name given at sign-up.
        Idle.until("the profile from /my", () -> profile(main) != null && "Mia Member".equals(text(profile(main).requireView(), R.id.nameTxt)));
        View p = profile(main).requireView();
        assertEquals(EMAIL, text(p, R.id.emailTxt));
        assertEquals(Key.INSTANCE.getString(R.string.praise), text(p, R.id.praiseTxt));
        View free = my(main).requireView();

        // Each click must start exactly one screen, and nextStarted takes that intent off the
        // queue, so the next check sees only its own.
        free.findViewById(R.id.subscriptionBtn).performClick();
        nextStarted(PurchaseActivity.class);
        free.findViewById(R.id.settingBtn).performClick();
        nextStarted(SettingActivity.class);
        free.findViewById(R.id.notificationBtn).performClick();
        nextStarted(NotificationListActivity.class);
        p.findViewById(R.id.faqTxt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The FAQ opens a browser view intent whose URL carries a lan= query.
        Intent faq = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertTrue(faq.getDataString(), faq.getDataString().startsWith("https://www.lessons.example/faq?lan="));
        // no store here: the review request fails and the tab stays as it is
        p.findViewById(R.id.praiseTxt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(my(main) instanceof MyFragmentFree);

        // The masters' view-all button starts no screen; it switches the bottom navigation to the
        // home tab.
        free.findViewById(R.id.mastersViewAll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.mainMenu1, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
    }

    // ------------------------------------------------------------ profile edit and password change

    @Test
    public void profileEditSavesNameAndAboutMeAndThePasswordChanges() throws Exception {
        // A sign-up with email and password, so the edit screen offers the password change.
        signUp();
        MainActivity main = startFromLauncher();
        Idle.until("the profile from /my", () -> profile(main) != null && "Mia Member".equals(text(profile(main).requireView(), R.id.nameTxt)));
        profile(main).requireView().findViewById(R.id.nameTxt).performClick();
        // The edit intent is kept, because the edit's result is later handed to main against it.
        Intent editIntent = nextStarted(ProfileEditActivity.class);
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, editIntent).setup().get();
        assertEquals("Mia Member", text(edit.getWindow().getDecorView(), R.id.nameEdit));

        // the password: a wrong old password gives its message, the right one sets the new password
        assertEquals(View.VISIBLE, edit.findViewById(R.id.pwdChangeBtn).getVisibility());
        edit.findViewById(R.id.pwdChangeBtn).performClick();
        PwdResetActivity pwd = Robolectric.buildActivity(PwdResetActivity.class, nextStarted(PwdResetActivity.class)).setup().get();
        ((EditText) pwd.findViewById(R.id.pwdEdit)).setText("wrong-999");
        ((EditText) pwd.findViewById(R.id.newPwdEdit)).setText("newSecret-456");
        ((EditText) pwd.findViewById(R.id.newPwdConfirmEdit)).setText("newSecret-456");
        // With a wrong old password the popup reads check_pwd and the screen stays open; only the
        // old password is changed next, the two new fields keep their values.
        pwd.findViewById(R.id.confirmBtn).performClick();
        assertEquals(Key.INSTANCE.getString(R.string.check_pwd), confirm(pwd));
        assertFalse(pwd.isFinishing());
        ((EditText) pwd.findViewById(R.id.pwdEdit)).setText(PWD);
        pwd.findViewById(R.id.confirmBtn).performClick();
        assertEquals(Key.INSTANCE.getString(R.string.pwd_updated), confirm(pwd));
        assertTrue(pwd.isFinishing());
        // Signing in again with the new password proves the change reached Firebase, not only the
        // screen.
        FirebaseAuth.getInstance().signOut();
        assertNotNull(FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, "newSecret-456").getResult().getUser());

        // name and about-me saved with PUT /my; result 4000 makes the profile load them
        ((EditText) edit.findViewById(R.id.nameEdit)).setText("Mia Renamed");
        ((EditText) edit.findViewById(R.id.aboutMeEdit)).setText("I stretch daily");
        // The save goes to the server, so the popup is waited for instead of read at once.
        edit.findViewById(R.id.confirmBtn).performClick();
        Idle.until("the save answered", () -> dialog(edit) != null);
        confirm(edit);
        assertTrue(edit.isFinishing());
        // The edit activity was built on its own, so its result is delivered to main by hand;
        // RES_PROFILE_CHANGED makes the profile reload.
        shadowOf(main).receiveResult(editIntent, ProfileFragment.RES_PROFILE_CHANGED, null);
        Idle.until("the profile shows the edit", () -> "Mia Renamed".equals(text(profile(main).requireView(), R.id.nameTxt)));
        assertEquals("I stretch daily", text(profile(main).requireView(), R.id.aboutMeTxt));
    }

    // ------------------------------------------------------------ profile photo

    @Test
    public void profilePhotoIsCroppedScaledAndUploaded() throws Exception {
        // The token is kept to read /my after the upload.
        String token = signUp();
        MainActivity main = startFromLauncher();
        // Grants the permissions the app lists for photo editing before the photo is tapped.
        shadowOf(app).grantPermissions(Key.INSTANCE.getPermissions_photo_edit());
        Idle.until("the profile", () -> profile(main) != null && profile(main).getView() != null);
        // The placeholder is kept so the end can tell the uploaded photo apart from it.
        Drawable placeholder = ((android.widget.ImageView) profile(main).requireView().findViewById(R.id.photoImg)).getDrawable();
        assertNotNull(placeholder);
        profile(main).requireView().findViewById(R.id.photoImg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The photo menu opens in the bottom fragment container; its album button must start
        // ACTION_PICK.
        View menu = main.findViewById(R.id.bottomFragmentContainer).findViewById(R.id.photoAlbumBtn);
        menu.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A 2400×1600 solid blue PNG written into the app's pictures directory stands in the
        // gallery's place as the picked file.
        File picked = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "picked.png");
        Bitmap source = Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) { source.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // The pick result carries the file's URI; the app must start PhotoEditActivity with that
        // file's absolute path as filePath.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent editIntent = nextStarted(PhotoEditActivity.class);
        assertEquals(picked.getAbsolutePath(), editIntent.getStringExtra("filePath"));

        PhotoEditActivity edit = Robolectric.buildActivity(PhotoEditActivity.class, editIntent).setup().get();
        Idle.until("the cropper loaded the photo", () -> ((android.widget.ImageView) edit.findViewById(R.id.cropImageView)).getDrawable() != null);
        edit.findViewById(R.id.buttonConfirm).performClick();
        // The edit screen finishes only once the upload has answered.
        Idle.until("the upload answered", edit::isFinishing);
        // The saved photo is 1080×1080: from a 2400×1600 source the image must be cropped to a
        // square and scaled down, since neither side was 1080 before.
        Bitmap saved = BitmapFactory.decodeFile(new File(Key.INSTANCE.getAppPicStorage(), "profile_photo.png").getPath());
        assertEquals(1080, saved.getWidth());
        assertEquals(1080, saved.getHeight());

        // /my lists the uploaded file's id first under files.profileImage.
        JSONObject my = new JSONObject(rest.get("https://api.example/v2/my", bearer(token), null, false, true).getString("resStr")).getJSONObject("my");
        String fileId = my.getJSONObject("files").getJSONArray("profileImage").getString(0);
        shadowOf(main).receiveResult(editIntent, ProfileFragment.RES_PROFILE_CHANGED, null);
        // The reload must swap the placeholder for another drawable, the downloaded photo.
        Idle.until("the profile shows the uploaded photo", () -> {
            Drawable shown = ((android.widget.ImageView) profile(main).requireView().findViewById(R.id.photoImg)).getDrawable();
            return shown != null && shown != placeholder;
        });
        assertTrue(fileId.startsWith("File_"));
    }

    // ------------------------------------------------------------ notes and sharing

    /** A paid member with a memo and a highlight on one lesson; My notes opened from the My tab. */
    private String token;
    /**
     * Set by openMyNotes so the tests can keep using the member's token and MainActivity; both are
     * null before it runs.
     */
    private MainActivity main;

    /**
     * Builds a paid member with notes and preferences at the server before launching, so the first
     * session check already sees them.
     */
    private MyNoteActivity openMyNotes(String product) throws Exception {
        token = signUp();
        // The receipt's product decides both the paid tab and which lessons may play.
        postReceipt(token, product);
        // One memo and one highlight, both on LESSON.
        postNote(token, "MEMO", "Breathe");
        postNote(token, "HIGHLIGHT", "Core on");
        // A checked SEELATER fills watch later; a PAUSED time of 60000 fills continue watching;
        // each list must end with exactly one row.
        postPreference(token, "SVCDoc_LESSON_1_2", "SEELATER", new JSONObject().put("checked", true));
        postPreference(token, "SVCDoc_LESSON_1_3", "PAUSED", new JSONObject().put("time", 60000));
        main = startFromLauncher();
        // The receipt makes the session check show the paid screen.
        assertTrue(my(main) instanceof MyFragmentPaid);
        View paid = my(main).requireView();
        Idle.until("continue watching and watch later", () ->
                ((RecyclerView) paid.findViewById(R.id.watchingContinueList)).getAdapter().getItemCount() == 1
                && ((RecyclerView) paid.findViewById(R.id.watchingLaterList)).getAdapter().getItemCount() == 1);
        RecyclerView lessons = my(main).requireView().findViewById(R.id.myNoteList);
        // Both notes share LESSON, so the list has one lesson row; the wait also needs its view
        // holder, which exists only after layout.
        Idle.until("my notes listed", () -> lessons.getAdapter().getItemCount() == 1 && lessons.findViewHolderForAdapterPosition(0) != null);
        View row = lessons.findViewHolderForAdapterPosition(0).itemView;
        // Each counter ends in " 1": one memo and one highlight.
        assertTrue(text(row, R.id.memoCntTxt).endsWith(" 1"));
        assertTrue(text(row, R.id.highlightCntTxt).endsWith(" 1"));
        row.performClick();
        MyNoteActivity notes = Robolectric.buildActivity(MyNoteActivity.class, nextStarted(MyNoteActivity.class)).setup().get();
        RecyclerView list = notes.findViewById(R.id.lessonNoteList);
        // The lesson's screen lists both notes and its counter reads "2".
        Idle.until("the lesson's notes", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("2", text(notes.getWindow().getDecorView(), R.id.noteCntTxt));
        return notes;
    }

    /**
     * Lays the list out at 1080×1920 so its rows have view holders, then returns the first row of
     * the wanted kind: view type 0 for HIGHLIGHT, 1 for any other type; null if none is laid out.
     */
    private static View noteRow(MyNoteActivity notes, String type) {
        RecyclerView list = notes.findViewById(R.id.lessonNoteList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && h.getItemViewType() == (type.equals("HIGHLIGHT") ? 0 : 1)) return h.itemView;
        }
        return null;
    }

    @Test
    public void myNotesShowPlayAndDeleteAfterTheConfirm() throws Exception {
        MyNoteActivity notes = openMyNotes("SVCDoc_PRODUCT_ALL");
        // The memo row shows the memo's title.
        assertEquals("Breathe", text(noteRow(notes, "MEMO"), R.id.titleTxt));

        // With SVCDoc_PRODUCT_ALL the lesson plays: the landscape player is started with LESSON as
        // the doc's id.
        notes.findViewById(R.id.playBtn).performClick();
        assertEquals(LESSON, nextStarted(LessonPlayerLandscapeActivity.class).getBundleExtra("doc").getString("id"));

        // The delete runs only after the popup's confirm.
        noteRow(notes, "MEMO").findViewById(R.id.deleteBtn).performClick();
        confirm(notes);
        RecyclerView list = notes.findViewById(R.id.lessonNoteList);
        // After the delete only the highlight is left.
        Idle.until("the memo deleted", () -> list.getAdapter().getItemCount() == 1);
        // a note saved elsewhere: the update broadcast reloads the list, the deleted memo stays gone
        postNote(token, "HIGHLIGHT", "Hips level");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(notes)
                .sendBroadcast(new Intent(Key.INSTANCE.getACTION_UPDATE_MY_NOTE()).putExtra("id", LESSON));
        // Two notes after the reload: the first highlight and the one posted just now.
        Idle.until("reloaded", () -> "2".equals(text(notes.getWindow().getDecorView(), R.id.noteCntTxt)));
        assertNull(noteRow(notes, "MEMO"));
    }

    @Test
    public void noteCardIsDrawnSavedAndSharedThroughTheChooser() throws Exception {
        MyNoteActivity notes = openMyNotes("SVCDoc_PRODUCT_ALL");
        // Sharing the highlight opens SharingActivity, which draws the note card.
        noteRow(notes, "HIGHLIGHT").findViewById(R.id.shareBtn).performClick();
        SharingActivity sharing = Robolectric.buildActivity(SharingActivity.class, nextStarted(SharingActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View card = sharing.getWindow().getDecorView();
        // The card shows the note's title, not its content.
        assertEquals("Core on", text(card, R.id.contentTxt));
        // The expected lesson title is picked from the stored language, kr when none is stored,
        // and shown in brackets.
        String language = Setting.getString("language", Key.Language.kr.toString());
        assertEquals("[" + new JSONObject("{\"kr\":\"코어 깨우기 1강\",\"en\":\"Waking the Core lesson 1\",\"jp\":\"コアを目覚めさせる 第1回\"}").getString(language) + "]", text(card, R.id.lessonTitleTxt));

        assertEquals("Share", text(card, R.id.sharingBtn));
        sharing.findViewById(R.id.sharingBtn).performClick();
        // The card is saved as lesson_share.png in the app's picture storage and passed to the
        // media scanner.
        File png = new File(Key.INSTANCE.getAppPicStorage(), "lesson_share.png");
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));
        assertTrue(org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().contains(png.getAbsolutePath()));
        // The share goes through a chooser wrapping ACTION_SEND, whose stream is the saved file's
        // content URI under the app's provider.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://co.pelvibex.PelviBex.provider/pictures/lesson_share.png", stream.toString());
    }

    // ------------------------------------------------------------ direct inquiry

    @Test
    public void directInquiryPostsTheForm() throws Exception {
        // The token is kept to read the member's inquiries back from the server.
        String token = signUp();
        MainActivity main = startFromLauncher();
        Idle.until("the profile", () -> profile(main) != null && profile(main).getView() != null);
        profile(main).requireView().findViewById(R.id.directInquiryTxt).performClick();
        DirectInquiryActivity form = Robolectric.buildActivity(DirectInquiryActivity.class, nextStarted(DirectInquiryActivity.class)).setup().get();
        ((EditText) form.findViewById(R.id.emailEdit)).setText(EMAIL);
        ((EditText) form.findViewById(R.id.subjectEdit)).setText("Lesson speed");
        ((EditText) form.findViewById(R.id.contentEdit)).setText("Can lessons play slower?");
        ((android.widget.CompoundButton) form.findViewById(R.id.privacyCheck)).setChecked(true);
        // All fields filled and privacy ticked: the send button is enabled.
        assertTrue(form.findViewById(R.id.confirmBtn).isEnabled());
        form.findViewById(R.id.confirmBtn).performClick();
        Idle.until("the inquiry registered", () -> dialog(form) != null);
        assertEquals(Key.INSTANCE.getString(R.string.inquiry_registered), confirm(form));
        assertTrue(form.isFinishing());

        // Asks the server for the caller's own 1TO1 docs; exactly one must exist, carrying the
        // subject as title and the message as content.
        JSONObject q = new JSONObject().put("types", "1TO1").put("for", "me");
        JSONArray mine = new JSONObject(rest.get("https://api.example/v2/buckets/any/docs", bearer(token), q, false, true).getString("resStr")).getJSONArray("docs");
        assertEquals(1, mine.length());
        assertEquals("Lesson speed", mine.getJSONObject(0).getString("title"));
        assertEquals("Can lessons play slower?", mine.getJSONObject(0).getString("content"));
    }

    // ------------------------------------------------------------ rules and error paths

    /**
     * A member with a receipt for another class: the paid My tab; a second load of my notes does
     * not repeat the docs; the lesson does not play; a delete the server refuses leaves the note.
     */
    @Test
    public void paidTabNotesReloadPlayRuleAndRefusedDelete() throws Exception {
        // A receipt for class 2 only, while LESSON is a class 1 lesson.
        MyNoteActivity notes = openMyNotes("SVCDoc_PRODUCT_CLASS_2");
        // The MyNoteViewModel scoped to main, requested twice, each time waiting until its
        // coroutine job has ended.
        co.pelvibex.PelviBex.livedata.MyNoteViewModel model = new androidx.lifecycle.ViewModelProvider(main).get(co.pelvibex.PelviBex.livedata.MyNoteViewModel.class);
        for (int i = 0; i < 2; i++) {
            model.request();
            Idle.until("my notes reloaded", () -> model.getCoroutineJob() != null && !model.getCoroutineJob().isActive());
        }
        // After two loads there are still two docs under one parent, so a reload replaces the
        // lists instead of appending.
        assertEquals(2, model.getDocsItems().size());
        assertEquals(1, model.getParentsItems().size());

        // The play button starts nothing for a lesson outside the receipt.
        notes.findViewById(R.id.playBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("class 1 is not in the receipt: nothing plays", shadowOf(app).getNextStartedActivity());

        // The memo row is taken first, then the memo is deleted directly at the server, so the
        // app's own delete that follows is refused.
        View memo = noteRow(notes, "MEMO");
        JSONObject q = new JSONObject().put("types", "MEMO").put("for", "me");
        String memoId = new JSONObject(rest.get("https://api.example/v2/buckets/any/docs", bearer(token), q, false, true).getString("resStr"))
                .getJSONArray("docs").getJSONObject(0).getString("id");
        assertTrue(rest.isAvailable(rest.delete("https://api.example/v2/docs/" + memoId, bearer(token), null, null, false, true), 200));
        memo.findViewById(R.id.deleteBtn).performClick();
        confirm(notes);
        // The refusal shows a toast, and the list keeps both notes.
        Idle.until("the refusal toasted", () -> ShadowToast.getLatestToast() != null);
        assertEquals(2, ((RecyclerView) notes.findViewById(R.id.lessonNoteList)).getAdapter().getItemCount());
    }

    /**
     * A free member: the inquiry refuses empty or invalid fields; a photo upload the server
     * refuses keeps the edit screen with the answer toasted; a purchase swaps in the paid My tab.
     */
    @Test
    public void inquiryFieldsUploadRefusalAndTheMemberTypeSwap() throws Exception {
        // A sign-up with no receipt: the free screen at start, swapped later.
        String token = signUp();
        MainActivity main = startFromLauncher();
        assertTrue(my(main) instanceof MyFragmentFree);
        Idle.until("the profile", () -> profile(main) != null && profile(main).getView() != null);
        profile(main).requireView().findViewById(R.id.directInquiryTxt).performClick();
        DirectInquiryActivity form = Robolectric.buildActivity(DirectInquiryActivity.class, nextStarted(DirectInquiryActivity.class)).setup().get();
        // With privacy ticked and a subject set, email and content are still empty, so send stays
        // disabled.
        View send = form.findViewById(R.id.confirmBtn);
        EditText email = form.findViewById(R.id.emailEdit);
        ((android.widget.CompoundButton) form.findViewById(R.id.privacyCheck)).setChecked(true);
        ((EditText) form.findViewById(R.id.subjectEdit)).setText("Subject");
        assertFalse("empty email and content", send.isEnabled());
        // A malformed email keeps send disabled and shows the email error text.
        email.setText("not-an-email");
        ((EditText) form.findViewById(R.id.contentEdit)).setText("Content");
        assertFalse("invalid email", send.isEnabled());
        assertEquals(View.VISIBLE, form.findViewById(R.id.emailErrorTxt).getVisibility());
        // Each case clears one requirement at a time: an empty subject, then privacy unticked.
        email.setText(EMAIL);
        ((EditText) form.findViewById(R.id.subjectEdit)).setText("");
        assertFalse("empty subject", send.isEnabled());
        ((EditText) form.findViewById(R.id.subjectEdit)).setText("Subject");
        ((android.widget.CompoundButton) form.findViewById(R.id.privacyCheck)).setChecked(false);
        assertFalse("privacy not agreed", send.isEnabled());

        // the upload with a session the server no longer knows
        File picked = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "small.png");
        // A 40×30 PNG is enough here; only the upload's answer is checked.
        try (FileOutputStream out = new FileOutputStream(picked)) { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out); }
        shadowOf(app).grantPermissions(Key.INSTANCE.getPermissions_photo_edit());
        // The edit screen is built straight from a filePath extra instead of through the photo
        // menu.
        PhotoEditActivity edit = Robolectric.buildActivity(PhotoEditActivity.class,
                new Intent(main, PhotoEditActivity.class).putExtra("filePath", picked.getAbsolutePath())).setup().get();
        Idle.until("the cropper loaded the photo", () -> ((android.widget.ImageView) edit.findViewById(R.id.cropImageView)).getDrawable() != null);
        // The real token is kept aside and replaced by one the server does not know, so the upload
        // answers 401.
        String session = Setting.getString("accessToken");
        Setting.putString("accessToken", "at-unknown");
        edit.findViewById(R.id.buttonConfirm).performClick();
        Idle.until("the refusal toasted", () -> ShadowToast.getLatestToast() != null);
        // The toast carries the 401, and the edit screen stays open.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("401"));
        assertFalse(edit.isFinishing());
        // The real session is restored before the receipt and the completion screen use it.
        Setting.putString("accessToken", session);

        // a receipt confirmed by the completion screen; the purchase-complete broadcast swaps the tab
        Bundle posted = rest.post("https://api.example/v2/orders/google/receipt", bearer(token),
                rest.buildPayload().put("productId", "SVCDoc_PRODUCT_ALL").put("receiptCode", "test-purchase"), null, false, true);
        // The completion screen is given the id of the receipt just posted.
        Bundle receipt = new Bundle();
        receipt.putString("id", new JSONObject(posted.getString("resStr")).getJSONObject("receipt").getString("id"));
        Robolectric.buildActivity(co.pelvibex.PelviBex.purchase.PurchaseCompletionActivity.class,
                new Intent(main, co.pelvibex.PelviBex.purchase.PurchaseCompletionActivity.class).putExtras(receipt)).setup();
        // The completion screen stores the paid sign-in type; the purchase-complete broadcast then
        // makes the tab swap to the paid screen, which still holds a profile.
        Idle.until("paid", () -> Setting.getInt("signInType", -1) == Key.SIGN_IN_TYPE_PAID);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Key.INSTANCE.getACTION_PURCHASE_COMPLETE()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(my(main) instanceof MyFragmentPaid);
        assertNotNull(profile(main));
    }
}
