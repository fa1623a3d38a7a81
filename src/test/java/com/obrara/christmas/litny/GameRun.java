package com.obrara.christmas.litny;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game as Android does and reads what reached the engine stand-in (its SG log lines).
 */
public abstract class GameRun {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    /** Created, started, resumed, shown and focused, as Android starts the activity. */
    protected MainActivity startGame() {
        return startGame(null);
    }

    /** As startGame(), launched with the given intent. */
    protected MainActivity startGame(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible().windowFocusChanged(true);
        activity = controller.get();
        return activity;
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper through the given time. */
    protected static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The SG lines so far, oldest first. */
    public static List<String> sg() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SG")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Runs the main looper until a SG line starts with the text (GL-thread calls come late). */
    public static String awaitSG(String prefix) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (String line : sg()) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("no SG line " + prefix + " in " + sg());
        return null;
    }
}
