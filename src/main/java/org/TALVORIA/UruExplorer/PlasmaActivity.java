/*
 * Bridges a native, GL-drawn activity to Android's soft keyboard, runtime permissions, network
 * state and process restart. Overlaid or hidden EditTexts take IME input on the UI thread. Their
 * text is mirrored into volatile fields, or appended to a synchronized buffer that the native side
 * drains through getter and poll methods from its own thread. Public methods that touch views post
 * that work with runOnUiThread but set state flags at once, so the next poll sees them. A global
 * layout listener measures keyboard height and ends chat mode when the keyboard closes, and
 * Restarter kills and relaunches the process.
 */
package org.TALVORIA.UruExplorer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/** Thin NativeActivity subclass so the C++ side can do JNI work. */
public class PlasmaActivity extends android.app.NativeActivity
{
    // Native-drawn login form: two real EditTexts layered over the GL surface
    // at the Qt login field positions (the GL surface can't give a keyboard
    // input connection). C++ polls the values each frame and sends strings
    // back for prefill/focus.
    private EditText mUsernameField;
    private EditText mPasswordField;
    /**
     * Volatile because the TextWatchers write these on the UI thread while the getters read them
     * from the polling thread; they start non-null so a poll before any typing returns an empty
     * string.
     */
    private volatile String mUsernameText = "";
    private volatile String mPasswordText = "";

    // Main-screen chat: a zero-size EditText holds focus during chat mode to
    // receive the keyboard, appending typed text to mPendingChat which C++ polls.
    // ESC is queued when the keyboard is dismissed while chat mode is active.
    private EditText mChatField;
    /**
     * Both the buffer and the lock: every append and drain synchronizes on it, so typed text and
     * the control characters '\b', '\n' and ESC stay in the order they happened.
     */
    private final StringBuilder mPendingChat = new StringBuilder();
    /**
     * Volatile because showChatInput and hideChatInput set it on the caller's thread while the
     * layout listener and onPause read it on the UI thread.
     */
    private volatile boolean mChatActive = false;
    /**
     * Read and written only by the layout listener; it keeps a layout pass that runs before the
     * keyboard has appeared from being taken as a dismissal.
     */
    private boolean mChatKeyboardSeen = false;

    // Visible keyboard height in pixels (0 when hidden). Updated each layout pass.
    private volatile int mKeyboardHeight = 0;

    /** Current visible keyboard height in pixels; 0 if hidden. Polled by C++. */
    public int getKeyboardHeight() { return mKeyboardHeight; }

    @Override
    protected void onPause()
    {
        // Leaving the activity ends chat mode: queue ESC and drop the keyboard.
        if (mChatActive) {
            mChatActive = false;
            synchronized (mPendingChat) { mPendingChat.append('\u001B'); }
        }
        InputMethodManager imm = (InputMethodManager)
            getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && mChatField != null) {
            imm.hideSoftInputFromWindow(mChatField.getWindowToken(), 0);
        }
        if (mChatField != null) {
            mChatField.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Login fields: two real EditTexts layered over the GL surface so the
        // IME works. Placed in Qt layout coordinates by C++; text is mirrored back.
        mUsernameField = new EditText(this);
        mPasswordField = new EditText(this);
        for (EditText f : new EditText[] { mUsernameField, mPasswordField }) {
            // Alpha 180 of 255 gives a translucent white so the GL scene stays faintly visible
            // behind the fields.
            f.setBackgroundColor(Color.argb(180, 255, 255, 255));
            f.setTextColor(Color.BLACK);
            f.setSingleLine(true);
            f.setVisibility(View.GONE);
        }
        mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mUsernameField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Copies the whole text on every edit, so the getter always returns the complete
            // current value; setText from setLoginFieldText also fires this.
            public void afterTextChanged(Editable s) { mUsernameText = s.toString(); }
        });
        mPasswordField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { mPasswordText = s.toString(); }
        });
        // Default FrameLayout placement until C++ sizes them in Qt coords.
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        // Zero-size params keep the fields from taking space until applyRect gives them real
        // bounds.
        decor.addView(mUsernameField, new FrameLayout.LayoutParams(0, 0));
        decor.addView(mPasswordField, new FrameLayout.LayoutParams(0, 0));

        // Zero-size chat EditText — holds IME focus during chat mode.
        mChatField = new EditText(this);
        // The visible-password variation with no suggestions keeps the keyboard from holding
        // composed text, which suits the watcher below that empties the field after every change.
        mChatField.setInputType(
            InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // No fullscreen or extract UI keeps a landscape keyboard from replacing the game view with
        // its own editor; IME_ACTION_SEND sets the action key.
        mChatField.setImeOptions(
            EditorInfo.IME_FLAG_NO_FULLSCREEN |
            EditorInfo.IME_FLAG_NO_EXTRACT_UI |
            EditorInfo.IME_ACTION_SEND);
        mChatField.setSingleLine(true);
        mChatField.setBackgroundColor(Color.TRANSPARENT);
        mChatField.setVisibility(View.GONE);

        mChatField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // s.clear() below re-enters this method with an empty string, and this return ends
                // that recursion.
                if (s.length() == 0) return;
                synchronized (mPendingChat) {
                    mPendingChat.append(s.toString());
                }
                // The field is always emptied, so typing "hi" queues "h" then "i" and the editor
                // never holds text; a soft backspace therefore has nothing to delete in the editor
                // and comes in as a key event handled below.
                s.clear();
            }
        });

        // Soft backspace and Enter on some keyboards arrive via onKey, not
        // the TextWatcher (which only sees inserts).
        mChatField.setOnKeyListener(new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(android.view.View v, int keyCode,
                                  android.view.KeyEvent event) {
                // Only ACTION_DOWN counts, so a key's matching ACTION_UP doesn't queue it twice;
                // returning true consumes the key.
                if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;
                if (keyCode == android.view.KeyEvent.KEYCODE_DEL) {
                    synchronized (mPendingChat) { mPendingChat.append('\b'); }
                    return true;
                }
                if (keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                    synchronized (mPendingChat) { mPendingChat.append('\n'); }
                    return true;
                }
                return false;
            }
        });

        // The soft-keyboard action key calls onEditorAction rather than
        // inserting "\n" into the editor string. Queue Enter here.
        mChatField.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId,
                                          android.view.KeyEvent event) {
                // Queues Enter for every actionId and returns true, so the field never runs its
                // own default action.
                synchronized (mPendingChat) { mPendingChat.append('\n'); }
                return true;
            }
        });

        decor.addView(mChatField, new FrameLayout.LayoutParams(0, 0));

        // Keyboard detection: watch for large layout height changes (>1/6 of screen).
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                android.graphics.Rect r = new android.graphics.Rect();
                decor.getWindowVisibleDisplayFrame(r);
                int screenHeight = decor.getRootView().getHeight();
                int keyboardHeight = screenHeight - r.bottom;
                // Example: root height 2400 and visible bottom 1500 give 900, which is over 2400/6
                // = 400, so the keyboard counts as shown; a bottom of 2320 gives 80, under 400 and
                // reported as 0. Before the first layout the height is 0 and the keyboard counts
                // as hidden.
                boolean keypadVisible = screenHeight > 0 && keyboardHeight > screenHeight / 6;
                mKeyboardHeight = keypadVisible ? keyboardHeight : 0;

                // If the keyboard is dismissed after having been seen while chat
                // mode is active, queue ESC.
                if (mChatActive) {
                    if (keypadVisible) {
                        mChatKeyboardSeen = true;
                    } else if (mChatKeyboardSeen) {
                        mChatKeyboardSeen = false;
                        mChatActive = false;
                        synchronized (mPendingChat) { mPendingChat.append('\u001B'); }
                    }
                } else {
                    mChatKeyboardSeen = false;
                }
            }
        });

        // Re-enter immersive mode whenever the system bars come back.
        decor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override public void onSystemUiVisibilityChange(int v) {
                // A cleared FULLSCREEN flag means the bars came back; flags that still include it
                // need nothing.
                if ((v & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) applyImmersiveMode();
            }
        });
    }

    /**
     * Show the chat soft keyboard. Focuses the hidden EditText so it receives
     * keyboard input, then shows the soft input. Safe to call multiple times.
     */
    public void showChatInput() {
        // Set before the UI work is posted so that native polls and the layout listener see chat
        // mode at once.
        mChatActive = true;
        runOnUiThread(new Runnable() { public void run() {
            // Clearing on the UI thread drops leftover input, including an ESC queued by an
            // earlier dismissal.
            synchronized (mPendingChat) { mPendingChat.setLength(0); }
            // 1x1 at the top-left corner: big enough to take focus, not visible.
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(1, 1);
            p.gravity = Gravity.TOP | Gravity.START;
            mChatField.setLayoutParams(p);
            mChatField.setVisibility(View.VISIBLE);
            mChatField.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                // SHOW_FORCED asks the IME to show even though the user didn't tap the field.
                imm.showSoftInput(mChatField, InputMethodManager.SHOW_FORCED);
            }
        }});
    }

    /**
     * Hide the chat soft keyboard and the chat field, dropping pending input.
     * Safe to call multiple times or from any thread.
     */
    public void hideChatInput() {
        // Clearing the flag before the keyboard is hidden keeps the layout listener from queuing
        // ESC for a close the caller asked for.
        mChatActive = false;
        runOnUiThread(new Runnable() { public void run() {
            InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mChatField.getWindowToken(), 0);
            }
            mChatField.setVisibility(View.GONE);
            synchronized (mPendingChat) { mPendingChat.setLength(0); }
        }});
    }

    /** Kill the current process and relaunch the activity. */
    public void restartApp() {
        // Null when the package has no launch entry; the method then does nothing.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) return;
        // NEW_TASK with CLEAR_TASK makes the relaunch start in a fresh task rather than on top of
        // the old one.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Use a helper activity: it kills this process via
        // android.os.Process.killProcess(), then starts the next intent.
        Intent helper = new Intent(this, Restarter.class);
        helper.putExtra("next", launch);
        // The pid identifies the process that Restarter will kill.
        helper.putExtra("pid", android.os.Process.myPid());
        helper.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(helper);
    }

    /**
     * Request RECORD_AUDIO if absent. Triggers the system dialog on API 23+.
     * Returns true if already granted. No-op below API 23.
     */
    public boolean ensureMicPermission() {
        // Before API 23 permissions are granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) return true;
        // Returns false after asking; the dialog result arrives later, so callers must check again
        // rather than treat false as denied.
        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
        return false;
    }

    /**
     * Returns a short label naming what is blocking network access, or "" when
     * the device appears connected. Best-effort: airplane mode + whether any
     * network is marked connected.
     */
    public String getNetworkProblem() {
        // Any exception falls through to the empty result, so a failed check reads as connected.
        try {
            if (android.provider.Settings.Global.getInt(getContentResolver(),
                    android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                return "Airplane mode is on";
            }
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // Without a connectivity service the device is reported as connected.
            if (cm == null) return "";
            android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) {
                return "Wi-Fi and mobile data are off or not connected";
            }
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * Return and clear any chat text the user typed. Polled from C++.
     * Characters: typed text, '\b' (backspace), '\n' (Enter), ESC (dismissed).
     */
    public String pollChatInput() {
        // Reading and clearing under one lock means no character appended in between is lost or
        // returned twice.
        synchronized (mPendingChat) {
            if (mPendingChat.length() == 0) return "";
            String s = mPendingChat.toString();
            mPendingChat.setLength(0);
            return s;
        }
    }

    /**
     * Place/show (or hide) the username & password EditTexts at the given
     * rectangles (left, top, right, bottom).
     */
    public void setLoginFieldRects(final boolean visible,
            final int uL, final int uT, final int uR, final int uB,
            final int pL, final int pT, final int pR, final int pB) {
        runOnUiThread(new Runnable() { public void run() {
            applyRect(mUsernameField, visible, uL, uT, uR, uB);
            applyRect(mPasswordField, visible, pL, pT, pR, pB);
        }});
    }

    /**
     * Converts edge coordinates to a size and margins. Example: l=100, t=200, r=400, b=260 gives a
     * 300x60 field placed 100 from the left and 200 from the top. An empty or inverted rectangle
     * still gets at least 1x1.
     */
    private void applyRect(EditText f, boolean visible,
                           int l, int t, int r, int b) {
        if (!visible) {
            f.setVisibility(View.GONE);
            return;
        }
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
            Math.max(1, r - l), Math.max(1, b - t));
        p.leftMargin = l;
        p.topMargin = t;
        // TOP|START gravity makes the margins count from the decor's top-left corner.
        p.gravity = Gravity.TOP | Gravity.START;
        f.setLayoutParams(p);
        f.setVisibility(View.VISIBLE);
    }

    /** Prefill both fields. */
    public void setLoginFieldText(final String user, final String pass) {
        // Set at once so a poll before the posted setText runs already sees the new values; the
        // watchers then write the same strings again.
        mUsernameText = user;
        mPasswordText = pass;
        runOnUiThread(new Runnable() { public void run() {
            mUsernameField.setText(user);
            mPasswordField.setText(pass);
        }});
    }

    public String getUsernameText() { return mUsernameText; }
    public String getPasswordText() { return mPasswordText; }

    /** Give keyboard focus to the username (false) or password (true) field. */
    public void requestFieldFocus(final boolean password) {
        runOnUiThread(new Runnable() { public void run() {
            EditText target = password ? mPasswordField : mUsernameField;
            target.requestFocus();
            // Puts the cursor after any prefilled text.
            target.setSelection(target.length());
            InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(target, InputMethodManager.SHOW_FORCED);
            }
        }});
    }

    /**
     * Hides the keyboard through the login fields' window tokens only; chat mode and its flag are
     * untouched.
     */
    public void hideKeyboard() {
        runOnUiThread(new Runnable() { public void run() {
            InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mUsernameField.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mPasswordField.getWindowToken(), 0);
            }
        }});
    }

    /** Open a URL through an app chooser; failures are ignored. */
    public void openUrl(String url) {
        // Null or empty URLs are ignored; a missing handler or parse failure is swallowed by the
        // catch.
        if (url == null || url.isEmpty()) return;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A null chooser title leaves the title to the system.
            startActivity(Intent.createChooser(i, null));
        } catch (Exception ignored) { }
    }

    public void reapplyImmersiveMode() {
        // Posted because changing system UI flags touches the decor view, which must happen on the
        // UI thread.
        runOnUiThread(new Runnable() { public void run() { applyImmersiveMode(); } });
    }

    private void applyImmersiveMode() {
        View root = getWindow().getDecorView();
        // IMMERSIVE_STICKY lets a swipe show the bars briefly, and the LAYOUT flags keep the
        // content laid out as if the bars were hidden, so the GL surface doesn't resize.
        root.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Kills the old PID, then starts the next activity and exits its own
     * process.
     */
    public static class Restarter extends android.app.Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent in   = getIntent();
            // A missing pid yields -1, which skips the kill below.
            int     pid = in.getIntExtra("pid", -1);
            // 1) Kill the old process.
            if (pid > 0) android.os.Process.killProcess(pid);
            // 2) Start the new game activity.
            Intent next = in.getParcelableExtra("next");
            // A missing launch intent only finishes this activity before the process exits.
            if (next != null) startActivity(next);
            finish();
            // 3) Kill ourselves (Process, not Activity) so no stale task lingers.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
