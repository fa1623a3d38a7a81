/*
 * Checks, under Robolectric, that the engine's Java side passes lifecycle, renderer sizes,
 * touches, gestures, keys, text editing, device facts, screen timeout, clipboard, stored strings,
 * purchase data and pointer icons on to the native side in the expected order and form. Native
 * calls are observed as text lines from sg(), such as "MEngineRenderer.nativeResize(1280, 720)".
 * Clearing ShadowLog empties that record, so each test clears it once startup is through and
 * compares only what its own calls produced. Input reaches the engine on the GL thread; events()
 * polls for those lines, and tests that must hold several events at once block that thread with a
 * latch.
 */
package com.selmelia.mengine.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;

import com.obrara.christmas.litny.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class EngineTest extends GameRun {
    /**
     * Prefix of each input line; the text between it and the closing parenthesis lists, in order,
     * the pointer count, pointer ids, one action code per pointer, x values, y values, a third
     * per-pointer value (scroll amount or pinch scale in these tests), another per-pointer list
     * and a key code.
     */
    private static final String EVENT = "MEngineRenderer.nativeOnEvent(";

    /**
     * Set by start; tests that call startGame directly never use it.
     */
    private MEngineGLSurfaceView view;

    /** Starts the game and waits until the start's GL-thread calls are through. */
    private void start() {
        // The focus line is the last of the startup calls, so after it the log can be cleared
        // without losing a startup call into a test's record.
        startGame();
        view = activity.mGLView;
        awaitSG("MEngineRenderer.nativeOnWindowFocusChanged(true)");
        ShadowLog.clear();
    }

    /**
     * One pointer at (x, y) with zero times and no meta state.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** The nativeOnEvent lines after the GL thread has had time to send them. */
    private static List<String> events(int count) {
        // The list is rebuilt from the whole record on each pass; after 5 s whatever was found is
        // returned, so a shortfall shows up as a list mismatch in the assertion.
        long end = System.currentTimeMillis() + 5000;
        List<String> lines = new ArrayList<>();
        while (lines.size() < count && System.currentTimeMillis() < end) {
            idle();
            lines.clear();
            for (String line : sg()) {
                if (line.startsWith(EVENT)) {
                    lines.add(line.substring(EVENT.length(), line.length() - 1));
                }
            }
        }
        return lines;
    }

    @Test
    public void startReachesEngineAndPauseLosesFocusFirst() {
        // Startup must reach the engine in this order: activity init, text field init, resume,
        // then window focus.
        startGame();
        awaitSG("MEngineActivity.nativeMEngineActivityInit(com.obrara.christmas.litny.MainActivity)");
        awaitSG("MEngineEditText.nativeInit()");
        awaitSG("MEngineRenderer.nativeOnResume()");
        awaitSG("MEngineRenderer.nativeOnWindowFocusChanged(true)");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Back is not allowed to finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        ShadowLog.clear();
        controller.pause();
        awaitSG("MEngineRenderer.nativeOnPause()");
        // On pause, focus loss must reach the engine before nativeOnPause, and nothing else in
        // between.
        assertEquals(Arrays.asList("MEngineRenderer.nativeOnWindowFocusChanged(false)", "MEngineRenderer.nativeOnPause()"), sg());
    }

    @Test
    public void terminateProcessTellsEngineThenKills() {
        start();
        // The engine is told of the kill as the only native call, and then the process is killed.
        MEngineHelper.terminateProcess();
        assertEquals(Arrays.asList("MEngineActivity.nativeMEngineActivityKill()"), sg());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void rendererSendsStartSizeKeysResizeAndFrames() {
        start();
        List<String> gl = new ArrayList<>();
        // A GL10 proxy that records every call as its name plus argument list.
        GL10 g = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (p, m, a) -> gl.add(m.getName() + Arrays.toString(a)));
        // nativeInit must receive the view's larger side first and the smaller second.
        int w = Math.max(view.getWidth(), view.getHeight());
        int h = Math.min(view.getWidth(), view.getHeight());
        assertTrue(w > h);
        MEngineRenderer r = view.mRenderer;
        r.onSurfaceCreated(g, null);
        // While landscape is requested, a 720x1280 surface is reported as 1280x720 and the
        // viewport is set the same way; after portrait is requested at the next step, the same
        // call is passed on unswapped as 720x1280.
        r.onSurfaceChanged(g, 720, 1280);
        r.onDrawFrame(g);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        r.onSurfaceChanged(g, 720, 1280);
        assertEquals(Arrays.asList("MEngineRenderer.nativeInit(" + w + ", " + h + ")",
                "MEngineRenderer.nativeSetSystemKeys(" + MEvent.keyCodes.length + ", " + Arrays.toString(MEvent.keyCodes) + ")",
                "MEngineRenderer.nativeResize(1280, 720)", "MEngineRenderer.nativeRender()",
                "MEngineRenderer.nativeResize(720, 1280)"), sg());
        // Across all the renderer calls only three GL calls occur: the 1280x720 viewport, an
        // opaque black clear colour and a colour-buffer clear.
        assertEquals(Arrays.asList("glViewport[0, 0, 1280, 720]", "glClearColor[0.0, 0.0, 0.0, 1.0]",
                "glClear[" + GL10.GL_COLOR_BUFFER_BIT + "]"), gl);
    }

    @Test
    public void touchesReachEngine() {
        start();
        // Ids 0 and 5 differ from the indices 0 and 1, so the id column can be told apart from
        // pointer position.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[0].id = 0;
        props[1].id = 5;
        coords[0].x = 1;
        coords[1].x = 2;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // Index 1 shifted into the action marks id 5 as the pointer going down: its entry gets
        // action 0 while id 0 gets 2 (move).
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // With no index bits the pointer going up is index 0: id 0 gets 1 (up) and id 5 gets 2.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
        view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 11, 21));
        // A mouse hover arrives as action 10 with the hover position.
        MotionEvent hover = touch(MotionEvent.ACTION_HOVER_MOVE, 3, 4);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        view.onGenericMotionEvent(hover);
        MotionEvent.PointerCoords scroll = new MotionEvent.PointerCoords();
        // The scroll amount lands in the third value column with x and y at 0, as action 7.
        scroll.setAxisValue(MotionEvent.AXIS_VSCROLL, -1.5f);
        view.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {props[0]},
                new MotionEvent.PointerCoords[] {scroll}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        // Double tap (22) and long press (23) arrive as two entries with id 0, the second zeroed.
        view.onDoubleTap(touch(MotionEvent.ACTION_DOWN, 7, 8));
        view.onLongPress(touch(MotionEvent.ACTION_DOWN, 9, 6));
        assertEquals(Arrays.asList(
                "1, [0], [0], [10.00], [20.00], [0.00], [0], 0",
                "2, [0, 5], [2, 0], [1.00, 2.00], [0.00, 0.00], [0.00, 0.00], [0, 0], 0",
                "2, [0, 5], [1, 2], [1.00, 2.00], [0.00, 0.00], [0.00, 0.00], [0, 0], 0",
                "1, [0], [2], [11.00], [21.00], [0.00], [0], 0",
                "1, [0], [1], [11.00], [21.00], [0.00], [0], 0",
                "1, [0], [3], [11.00], [21.00], [0.00], [0], 0",
                "1, [0], [10], [3.00], [4.00], [0.00], [0], 0",
                "1, [0], [7], [0.00], [0.00], [-1.50], [0], 0",
                "2, [0, 0], [22, 22], [7.00, 0.00], [8.00, 0.00], [0.00, 0.00], [0, 0], 0",
                "2, [0, 0], [23, 23], [9.00, 0.00], [6.00, 0.00], [0.00, 0.00], [0, 0], 0"), events(10));
    }

    /**
     * Both fingers lie on the diagonal at (a, a) and (b, b), so the finger span is |b - a| times
     * the square root of 2 and the focus is ((a+b)/2, (a+b)/2).
     */
    private static MotionEvent twoFingers(int action, float a, float b) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[0].id = 0;
        props[1].id = 1;
        coords[0].x = coords[0].y = a;
        coords[1].x = coords[1].y = b;
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void pinchAndJoystickReachEngine() {
        start();
        // the GL thread is busy until the pinch is over: each focus must be the one at its event
        CountDownLatch busy = new CountDownLatch(1);
        // Queued first, this wait keeps the GL thread busy, so every pinch event below queues
        // behind it.
        view.queueEvent(() -> {
            try {
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The span starts at 200√2 with the focus at 200.
        view.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300));
        // Span 300√2 opens the pinch with scale 1.00 at focus 200; the step to 0 and 400 gives
        // 400/300 = 1.33 at focus 200; the step back to 0 and 300 gives 300/400 = 0.75 at focus
        // 150.
        view.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 50, 350));
        view.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 0, 400));
        view.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 0, 300));
        busy.countDown();

        // Only X, Y and GAS get ranges; X and Y have a flat of 0.1. Z is set on the event but has
        // no range.
        InputDevice pad = new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
                .addMotionRange(MotionEvent.AXIS_GAS, InputDevice.SOURCE_JOYSTICK, 0, 1, 0, 0, 0).build();
        MotionEvent.PointerCoords stick = new MotionEvent.PointerCoords();
        // Expected output shows -0.5 and 0.25 while neither 0.05 (inside X's 0.1 flat) nor Z's 0.7
        // appears; the move arrives as one three-entry line with action 18.
        stick.setAxisValue(MotionEvent.AXIS_X, 0.05f);
        stick.setAxisValue(MotionEvent.AXIS_Y, -0.5f);
        stick.setAxisValue(MotionEvent.AXIS_Z, 0.7f);
        stick.setAxisValue(MotionEvent.AXIS_GAS, 0.25f);
        MotionEvent.PointerProperties prop = new MotionEvent.PointerProperties();
        prop.id = 0;
        MotionEvent je = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {prop},
                new MotionEvent.PointerCoords[] {stick}, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(je).setDevice(pad);
        view.onGenericMotionEvent(je);
        // Nine lines: five touch events (down, pointer down, three moves), three pinch lines and
        // one joystick line.
        List<String> lines = events(9);
        // Keeps only pinch (24) and joystick (18) lines, dropping the plain touch lines.
        lines.removeIf(l -> !l.contains("[24, 24]") && !l.contains("[18, 18, 18]"));
        assertEquals(Arrays.asList("2, [0, 0], [24, 24], [200.00, 0.00], [200.00, 0.00], [1.00, 1.00], [0, 0], 0",
                "2, [0, 0], [24, 24], [200.00, 0.00], [200.00, 0.00], [1.33, 1.33], [0, 0], 0",
                "2, [0, 0], [24, 24], [150.00, 0.00], [150.00, 0.00], [0.75, 0.75], [0, 0], 0",
                "3, [1, 1, 1], [18, 18, 18], [0.00, 0.00, 0.00], [-0.50, 0.00, 0.25], [0.00, 0.00, 0.00], [0, 0, 0], 0"),
                lines);
    }

    @Test
    public void keysReachEngineAndOnlyEngineKeysAndBackAreConsumed() {
        start();
        // The one event object is reused; the key code argument decides what is reported.
        KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        // DPAD_LEFT (21) goes down as action 4 and up as 5, and both are consumed, as is BACK (4).
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, ev));
        assertTrue(view.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, ev));
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, ev));
        // VOLUME_UP (24) and A (29) still reach the engine as key downs, but return false so the
        // system can handle them.
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, ev));
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_A, ev));
        assertEquals(Arrays.asList("1, [0], [4], [0.00], [0.00], [0.00], [0], 21", "1, [0], [5], [0.00], [0.00], [0.00], [0], 21",
                "1, [0], [4], [0.00], [0.00], [0.00], [0], 4", "1, [0], [4], [0.00], [0.00], [0.00], [0], 24",
                "1, [0], [4], [0.00], [0.00], [0.00], [0], 29"), events(5));
        // Every code in the engine's key list must be consumed.
        for (long code : MEvent.keyCodes) {
            assertTrue(view.onKeyDown((int) code, ev));
        }
    }

    @Test
    public void textInputReachesEngineFilteredAndKeepsMaxLength() {
        start();
        MEngineEditText edit = view.getMengineEditText();
        MEngineGLSurfaceView.openIMEKeyboard();
        idle();
        assertTrue(edit.hasFocus());
        // Text containing the surrogate pair is rejected whole, so the engine hears an empty text;
        // the plain "hi" then passes.
        edit.setTextCpp("hi\uD83D\uDE00");
        edit.setTextCpp("hi");
        edit.selectTextCpp(0, 2);
        // Selections are reported as start and length: selecting 0..2 gives (0, 2), and a cursor
        // at 10 is clamped to the text's end, giving (2, 0).
        edit.setCursorPositionCpp(10);
        idle();
        awaitSG("MEngineEditText.nativeSelectionChanged(2, 0)");
        assertEquals(Arrays.asList("MEngineEditText.nativeSelectionChanged(0, 0)", "MEngineEditText.nativeTextChanged(\"\")",
                "MEngineEditText.nativeSelectionChanged(0, 0)", "MEngineEditText.nativeTextChanged(\"hi\")",
                "MEngineEditText.nativeSelectionChanged(0, 2)", "MEngineEditText.nativeSelectionChanged(2, 0)"), sg());
        MEngineGLSurfaceView.setMEditTextMaxLength(10);
        idle();
        // With room for 10 characters, the append is still dropped whole because of the surrogate
        // pair.
        edit.append("ok\uD83D\uDE00");
        assertEquals("hi", edit.getText().toString());

        MEngineGLSurfaceView.setMEditTextMaxLength(3);
        MEngineGLSurfaceView.setEditTextValidSymbols("ab\n");
        // With at most 3 characters from "ab\n", only "ab" is kept.
        edit.setTextCpp("abcab");
        idle();
        assertEquals("ab", edit.getText().toString());
        // "ba" is cut to fit the limit of 3, giving "abb"; the newline then adds nothing.
        edit.append("ba");
        edit.append("\n");
        assertEquals("abb", edit.getText().toString());
        // -1 lifts the length limit: "b\nx" adds "b" and the newline, and the x outside the valid
        // set is dropped, giving "abbb\n".
        MEngineGLSurfaceView.setMEditTextMaxLength(-1);
        idle();
        edit.append("b\nx");
        assertEquals("abbb\n", edit.getText().toString());
        // Exactly one ENTER (66) down and up pair reaches the engine over both newline appends.
        assertEquals(Arrays.asList("1, [0], [4], [0.00], [0.00], [0.00], [0], 66", "1, [0], [5], [0.00], [0.00], [0.00], [0], 66"), events(2));
        // An empty set of valid symbols accepts any character.
        MEngineGLSurfaceView.setEditTextValidSymbols("");
        idle();
        edit.append("x");
        assertEquals("abbb\nx", edit.getText().toString());
        // Closing the keyboard returns focus to the GL view.
        MEngineGLSurfaceView.closeIMEKeyboard();
        idle();
        assertTrue(view.hasFocus());
    }

    @Test
    public void deviceFactsComeFromTheDevice() {
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // 3 GiB free is reported in MiB: 3 × 1024 = 3072.
        mem.availMem = 3L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
        // getAndroidId_new returns the secure setting as stored; getAndroidId returns 32
        // characters, and it must be the same after a restart with other screen qualifiers.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        startGame(new Intent().putExtra("KD_OBB_PATH", "/obb/main.obb"));
        // Matches the diagonal in inches at 160 dp per inch: √(320² + 470²) / 160 ≈ 3.55, shown as
        // 3.6; at 1280x800 it is about 9.43, shown as 9.4, and that size no longer counts as a
        // phone.
        assertEquals(3.6f, activity.GetScreenMagnitude(), 0f);
        assertTrue(activity.IsPhoneDevice());
        assertEquals(320, (int) activity.getDisplaySize().first);
        assertEquals(470, (int) activity.getDisplaySize().second);
        assertTrue(activity.getTotalMemory() > 0);
        assertEquals(3072, activity.getAvailableMemory());
        assertEquals("/obb/main.obb", activity.GetObbFullPathName());
        assertEquals(activity.getFilesDir().getAbsolutePath(), activity.GetFileDirectory());
        assertFalse(activity.GetDeveloperMode() || activity.isWindowedMode() || activity.isDesktopMode());
        String id = activity.getAndroidId();
        assertEquals(32, id.length());
        assertEquals("a1b2", activity.getAndroidId_new());
        assertTrue(activity.someBoolMethod("x"));
        assertEquals("1.0", activity.mVersionName);
        // The first activity is torn down fully before the second start.
        controller.pause().stop().destroy();

        RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
        startGame();
        assertEquals(9.4f, activity.GetScreenMagnitude(), 0f);
        assertFalse(activity.IsPhoneDevice());
        assertEquals(id, activity.getAndroidId());
    }

    @Test
    public void screenSleepTimerAndKeepOn() {
        // A 30 s system screen timeout.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        start();
        activity.SetDeviceSleepMode(false);
        idle();
        assertFalse(activity.GetDeviceSleepMode());
        // With sleep mode off the screen stays on indefinitely.
        run(300000);
        assertTrue(view.getKeepScreenOn());

        activity.SetDeviceSleepMode(true);
        // With sleep mode on, the screen stays on for 90 s after the last touch: still on after 89
        // s, then on again for 89 s after the touch, and off once the full 90 s pass.
        run(89000);
        assertTrue(activity.GetDeviceSleepMode() && view.getKeepScreenOn());
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        run(89000);
        assertTrue(view.getKeepScreenOn());
        run(1000);
        assertFalse(view.getKeepScreenOn());

        // With a longer system timeout, reloading leaves the screen off.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        view.ReloadScreenOn();
        assertFalse(view.getKeepScreenOn());
    }

    @Test
    public void clipboardTextIsReadOnResume() {
        start();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("l", "gift code"));
        // The clipboard is read on resume, so a clip set while the game runs is seen after pause
        // and resume.
        controller.pause().resume();
        assertEquals("gift code", MEngineHelper.getClipboardText());
    }

    @Test
    public void storedStringsPurchaseDataAndGameCenterReachTheirPlaces() {
        start();
        activity.SetStringForKey("level", "7");
        assertEquals("7", activity.getSharedPreferences("MEnginePreferences", 0).getString("level", null));

        // Purchase and product data pass through to the engine unchanged.
        activity.SetRequestPurchaseData("gems", "{\"ok\":1}");
        activity.SetProductDetailsData("[gems]");
        awaitSG("MEngineActivity.nativeSetProductDetailsData");
        // Authentication reports ("login", 1) and an achievement ("report", 1), while
        // HandleCallback passes its own name and code through.
        activity.GameCenterAuthenticate();
        activity.GameCenterReportAchievement("a1", 1f);
        activity.GameCenterHandleCallback("load", 0);
        assertEquals(Arrays.asList("MEngineActivity.nativeSetRequestPurchaseData(\"gems\", \"{\"ok\":1}\")",
                "MEngineActivity.nativeSetProductDetailsData(\"[gems]\")", "MEngineActivity.nativeGameCenterCallback(\"login\", 1)",
                "MEngineActivity.nativeGameCenterCallback(\"report\", 1)", "MEngineActivity.nativeGameCenterCallback(\"load\", 0)"), sg());
    }

    @Test
    public void pointerIconIsResolvedUntilCleared() {
        start();
        PointerIcon hand = PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_HAND);
        MotionEvent ev = touch(MotionEvent.ACTION_HOVER_MOVE, 1, 1);
        // A set icon is returned for hover until it is cleared with null, after which another icon
        // is resolved.
        activity.setPointerIcon(hand);
        assertSame(hand, view.onResolvePointerIcon(ev, 0));
        activity.setPointerIcon(null);
        assertNotSame(hand, view.onResolvePointerIcon(ev, 0));
    }
}
