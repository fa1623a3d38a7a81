package com.selmelia.mengine.lib;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.OpenUDID.OpenUDID_manager;

/**
 * Static access to the engine's activity for the Java classes and for native code: its context,
 * its GL and main threads, the clipboard and the process end.
 */
public class MEngineHelper {

    /**
     * Implemented by the activity that hosts the engine.
     */
    public interface MEngineHelperListener {
        void onDestroyHook();

        void runOnGLThread(Runnable pRunnable);

        void runOnMainThread(Runnable pRunnable);
    }

    private static Context sContext = null;
    private static MEngineHelperListener sListener = null;
    // Read on the main thread by getClipboardTextMain, so the engine can read it from any thread.
    private static volatile String sClipboardText = "";

    public static void init(final Context pContext, final MEngineHelperListener pListener) {
        sContext = pContext;
        sListener = pListener;
        OpenUDID_manager.sync(pContext);
    }

    public static Context getContext() {
        return sContext;
    }

    public static MEngineHelperListener getListener() {
        return sListener;
    }

    public static void runOnGLThread(final Runnable pRunnable) {
        sListener.runOnGLThread(pRunnable);
    }

    public static void runOnMainThread(final Runnable pRunnable) {
        sListener.runOnMainThread(pRunnable);
    }

    /**
     * Must run on the main thread. Keeps the clipboard's current text, or "" when it holds none.
     */
    public static void getClipboardTextMain() {
        ClipboardManager clipboard = (ClipboardManager) sContext.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = "";
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
            text = clip.getItemAt(0).getText().toString();
        }
        sClipboardText = text;
    }

    public static String getClipboardText() {
        return sClipboardText;
    }

    public static void terminateProcess() {
        sListener.onDestroyHook();
    }
}
