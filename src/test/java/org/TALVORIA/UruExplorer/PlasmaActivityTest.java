/*
 * Robolectric tests that start PlasmaActivity from the package's launch intent and check its
 * hidden login and chat EditTexts, soft keyboard tracking, chat input queue, restart path,
 * microphone permission, network messages, URL opening and immersive mode. Before each test,
 * startFromLauncher builds a fresh activity, so tests share no state beyond those per-test fields.
 * Helpers read private fields by reflection, fake a keyboard by shrinking the display and firing a
 * global layout pass, read the shadow input method manager, and run code on a separate thread.
 */
package org.TALVORIA.UruExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PlasmaActivityTest
{
    /**
     * The single escape character the activity queues into chat input when chat mode ends, either
     * by the keyboard closing or by a pause.
     */
    private static final String ESC = "\u001B";

    private Application app;
    private Intent launch;
    private ActivityController<PlasmaActivity> controller;
    private PlasmaActivity activity;
    private View decor;

    @Before
    public void startFromLauncher() {
        app = RuntimeEnvironment.getApplication();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives create, start, postCreate, resume and visible, so the decor view and the
        // activity's listeners exist before any test runs.
        controller = Robolectric.buildActivity(PlasmaActivity.class, launch).setup();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
    }

    /**
     * Throws NoSuchFieldException if the named field is renamed and ClassCastException if it is
     * not an EditText, so a failure here points at the activity's fields, not at the behavior
     * under test.
     */
    private EditText field(String name) throws Exception {
        Field f = PlasmaActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (EditText) f.get(activity);
    }

    /** Stands in a keyboard of the given height (0: closed) and runs a layout pass. */
    private void keyboard(int height) {
        // The display is made shorter than the root by the keyboard height: a root of 1800 with
        // height 200 gives a 1600 display, and the dispatched layout pass lets the activity
        // recompute the gap.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getRootView().getHeight() - height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    private boolean keyboardShown() {
        return shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
            .isSoftInputVisible();
    }

    /**
     * join makes the caller wait until r has finished, but anything r posts to the main looper
     * stays queued until the test idles that looper.
     */
    private static void onEngineThread(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    @Test
    public void launchIntentStartsActivityWithHiddenFields() throws Exception {
        // The package's launcher entry must name PlasmaActivity, or every other test would be
        // exercising the wrong activity.
        assertEquals(PlasmaActivity.class.getName(), launch.getComponent().getClassName());
        for (String name : new String[] { "mUsernameField", "mPasswordField", "mChatField" }) {
            // Each field hangs directly on the decor view and starts GONE until the engine asks
            // for it.
            assertSame(decor, field(name).getParent());
            assertEquals(View.GONE, field(name).getVisibility());
        }
    }

    @Test
    public void loginFieldsAreShownAtTheirRectanglesAndHidden() throws Exception {
        // Arguments are the visible flag, then username left, top, right, bottom, then password
        // left, top, right, bottom: 100,200,400,260 gives a 300x60 box at margins 100 and 200.
        activity.setLoginFieldRects(true, 100, 200, 400, 260, 50, 300, 50, 290);
        EditText user = field("mUsernameField");
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) user.getLayoutParams();
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals(300, p.width);
        assertEquals(60, p.height);
        assertEquals(100, p.leftMargin);
        assertEquals(200, p.topMargin);
        // An empty width and an inverted height still give 1x1.
        EditText pass = field("mPasswordField");
        p = (FrameLayout.LayoutParams) pass.getLayoutParams();
        assertEquals(View.VISIBLE, pass.getVisibility());
        assertEquals(1, p.width);
        assertEquals(1, p.height);
        assertEquals(300, p.topMargin);

        // Passing false hides both fields whatever rectangles come with it.
        activity.setLoginFieldRects(false, 100, 200, 400, 260, 50, 300, 50, 290);
        assertEquals(View.GONE, user.getVisibility());
        assertEquals(View.GONE, pass.getVisibility());
    }

    @Test
    public void typedAndPrefilledLoginTextIsReturned() throws Exception {
        assertEquals("", activity.getUsernameText());
        assertEquals("", activity.getPasswordText());
        EditText pass = field("mPasswordField");
        // Only the variation bits are compared, since the class bits of the input type are masked
        // off.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
            pass.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        field("mUsernameField").getText().append("bob");
        pass.getText().append("pw");
        assertEquals("bob", activity.getUsernameText());
        assertEquals("pw", activity.getPasswordText());

        // The getters return the new text at once while the views change only after the main
        // looper runs, so the activity keeps its own copy of the text apart from the EditTexts.
        onEngineThread(() -> activity.setLoginFieldText("ann", "secret"));
        assertEquals("ann", activity.getUsernameText());
        assertEquals("secret", activity.getPasswordText());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ann", field("mUsernameField").getText().toString());
        assertEquals("secret", pass.getText().toString());
    }

    @Test
    public void focusedLoginFieldAsksForTheKeyboard() throws Exception {
        activity.setLoginFieldRects(true, 0, 0, 100, 40, 0, 50, 100, 90);
        activity.setLoginFieldText("ann", "secret");
        EditText pass = field("mPasswordField");
        // Moving the cursor to 0 lets the test see that focusing puts it back at the end, which is
        // 6, the length of "secret".
        pass.setSelection(0);
        // Flushes any view updates setLoginFieldText posted before focus is requested.
        shadowOf(Looper.getMainLooper()).idle();
        activity.requestFieldFocus(true);
        assertTrue(pass.hasFocus());
        assertEquals(6, pass.getSelectionStart());
        assertTrue(keyboardShown());
        activity.requestFieldFocus(false);
        assertTrue(field("mUsernameField").hasFocus());
        activity.hideKeyboard();
        assertFalse(keyboardShown());
    }

    @Test
    public void chatQueuesTypedTextAndControlKeysOnce() throws Exception {
        EditText chat = field("mChatField");
        // Text already in the field before chat opens is not queued, as the empty poll shows.
        chat.getText().append("x");
        activity.showChatInput();
        assertEquals(View.VISIBLE, chat.getVisibility());
        assertEquals(1, chat.getLayoutParams().width);
        assertEquals(1, chat.getLayoutParams().height);
        assertTrue(chat.hasFocus());
        assertTrue(keyboardShown());
        assertEquals("", activity.pollChatInput());

        chat.getText().append("h");
        chat.getText().append("i");
        // Each typed character is moved into the queue and removed from the field, so the field
        // never grows.
        assertEquals("", chat.getText().toString());
        // DEL down queues a backspace and DEL up adds nothing; Enter down and the send editor
        // action each queue a newline, giving "hi\b\n\n".
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        chat.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("hi\b\n\n", activity.pollChatInput());
        // Polling drains the queue, so a second poll is empty.
        assertEquals("", activity.pollChatInput());
    }

    @Test
    public void hidingChatDropsInputWithoutEsc() throws Exception {
        // Hiding chat ends chat mode before the keyboard closes, so the close queues no ESC and
        // the typed "a" is dropped.
        activity.showChatInput();
        keyboard(200);
        field("mChatField").getText().append("a");
        activity.hideChatInput();
        keyboard(0);
        assertEquals(View.GONE, field("mChatField").getVisibility());
        assertFalse(keyboardShown());
        assertEquals("", activity.pollChatInput());
    }

    @Test
    public void keyboardClosingQueuesEscOnlyAfterItWasSeen() {
        activity.showChatInput();
        // A closed keyboard seen before it was ever open counts as no change, so nothing is
        // queued.
        keyboard(0);
        assertEquals("", activity.pollChatInput());
        keyboard(200);
        assertEquals("", activity.pollChatInput());
        keyboard(0);
        assertEquals(ESC, activity.pollChatInput());
        // Chat mode has ended: the next close queues nothing.
        keyboard(200);
        keyboard(0);
        assertEquals("", activity.pollChatInput());
    }

    @Test
    public void pauseDuringChatQueuesEscAndHidesTheField() throws Exception {
        // A pause outside chat mode queues nothing.
        controller.pause().resume();
        assertEquals("", activity.pollChatInput());
        activity.showChatInput();
        controller.pause();
        assertEquals(ESC, activity.pollChatInput());
        assertEquals(View.GONE, field("mChatField").getVisibility());
    }

    @Test
    public void keyboardHeightCountsOverASixthOfTheRoot() {
        // Integer division; a keyboard exactly one sixth of the root is reported as 0 and one
        // pixel more is reported in full, so with a root of 1800 the cut-off is 300.
        int sixth = decor.getRootView().getHeight() / 6;
        keyboard(200);
        assertEquals(200, activity.getKeyboardHeight());
        keyboard(sixth);
        assertEquals(0, activity.getKeyboardHeight());
        keyboard(sixth + 1);
        assertEquals(sixth + 1, activity.getKeyboardHeight());
        keyboard(0);
        assertEquals(0, activity.getKeyboardHeight());
    }

    @Test
    public void restartKillsThisProcessAndRelaunches() {
        // restartApp starts the Restarter activity with this process's pid and the launch intent
        // as extras.
        activity.restartApp();
        Intent helper = shadowOf(app).getNextStartedActivity();
        assertEquals(PlasmaActivity.Restarter.class.getName(), helper.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), helper.getIntExtra("pid", -1));
        Intent next = helper.getParcelableExtra("next");
        assertEquals(launch.getComponent(), next.getComponent());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking checks only that both task flags are set, allowing others.
        assertEquals(flags, next.getFlags() & flags);

        // Restarter runs in a process of its own, so the pid it kills is not its own.
        helper.putExtra("pid", 4242);
        // Clears earlier kills so only those made by Restarter.onCreate are counted.
        ShadowProcess.clearKilledProcesses();
        PlasmaActivity.Restarter restarter =
            Robolectric.buildActivity(PlasmaActivity.Restarter.class, helper).create().get();
        // Restarter kills both the pid it was given and its own process, starts the saved intent,
        // and finishes.
        assertTrue(ShadowProcess.wasKilled(4242));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(next.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(restarter.isFinishing());
    }

    @Test
    public void restartWithoutLaunchEntryStartsNothing() {
        // Without the launcher filter the package manager has no launch intent, so restartApp has
        // nothing to start.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(
            new ComponentName(app, PlasmaActivity.class));
        activity.restartApp();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void micPermissionIsRequestedUnlessGranted() {
        // Returns false while RECORD_AUDIO is missing and asks for it; once granted it returns
        // true.
        assertFalse(activity.ensureMicPermission());
        assertEquals(Manifest.permission.RECORD_AUDIO,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(activity.ensureMicPermission());
    }

    @Test
    public void networkProblemNamesAirplaneModeAndNoConnection() {
        // With the shadow's default network no problem is reported.
        assertEquals("", activity.getNetworkProblem());
        ConnectivityManager cm =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        String none = "Wi-Fi and mobile data are off or not connected";
        // A disconnected Wi-Fi network and no active network at all give the same message.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.DISCONNECTED));
        assertEquals(none, activity.getNetworkProblem());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(none, activity.getNetworkProblem());
        // Airplane mode is checked while the network is still missing, so its message takes
        // precedence over the no-connection one.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals("Airplane mode is on", activity.getNetworkProblem());
    }

    @Test
    public void openUrlStartsAChooserUnlessEmpty() {
        // Empty and null URLs start nothing; any other URL is wrapped as an ACTION_VIEW intent
        // inside a chooser.
        activity.openUrl("");
        activity.openUrl(null);
        assertNull(shadowOf(app).getNextStartedActivity());
        activity.openUrl("https://example.org/a");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/a"), view.getData());
    }

    @Test
    public void immersiveModeIsSetAndSetAgainWhenBarsReturn() {
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        activity.reapplyImmersiveMode();
        assertEquals(flags, decor.getSystemUiVisibility());
        // Clearing the flags and dispatching the change stands in for the system bars returning,
        // and the activity's listener sets all six flags again.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(flags, decor.getSystemUiVisibility());
    }
}
