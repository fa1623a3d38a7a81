/*
 * Hosts the engine's single full-screen activity: it builds a frame holding a GL surface view and
 * a zero-width text field, forces landscape and immersive mode, and records device facts (screen
 * diagonal, free memory, version name, OBB path) that it exposes through getters. UI work
 * requested from outside the main thread is posted to the main-thread handler, while data bound
 * for native code (purchase results, product details) is queued to the GL thread. Local
 * notifications are scheduled with AlarmManager against a NotifBroadcast receiver found by name,
 * with two preference files mapping each game id to a numeric alarm id and to its text. Sharing
 * downloads an optional image in an AsyncTask, opens a chooser and reports back through
 * onActivityResult. onCreate must run before most methods, since it creates the handler and,
 * through init, the GL view; destroying the activity ends the process.
 */
package com.selmelia.mengine.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.PointerIcon;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.OpenUDID.OpenUDID_manager;

public class MEngineActivity extends Activity implements MEngineHelper.MEngineHelperListener {

    protected static native void nativeMEngineActivityInit(MEngineActivity pActivity);

    /**
     * Receives a key ("login", "report", or whatever GameCenterHandleCallback is given) together
     * with GAMECENTER_SUCCES or GAMECENTER_ERROR.
     */
    private native void nativeGameCenterCallback(String pKey,int pResult);

    /**
     * Invoked from onActivityResult once the share chooser started by ShareContent returns,
     * whatever its result code.
     */
    private native void nativeShareExtensionCallback();

    /**
     * Both purchase hooks are only invoked from Runnables queued on the GL thread by
     * SetProductDetailsData and SetRequestPurchaseData.
     */
    private static native void nativeSetProductDetailsData(String pMessage);
    private static native void nativeSetRequestPurchaseData(String pPurchaseKey,String pMessage);

    protected static native void nativeMEngineActivityKill();


    private static final String TAG = "MEngineActivity";
    /**
     * Diagonal size in inches below which IsPhoneDevice reports a phone; it is compared with
     * mScreenMagnitude.
     */
    private static final int MAGIC_PHONE_TABLET_LINE = 8;

    protected final  int GAMECENTER_SUCCES = 0;
    protected final  int GAMECENTER_ERROR = 1;

    /**
     * Name of the preference file mapping each game notification id to the integer used as the
     * PendingIntent request code.
     */
    private static final String LOCAL_NOTIF_PREF_IDS = "LOCAL_NOTIF_PREF_IDS";
    /**
     * Name of the preference file mapping each game notification id to the text stored on its
     * first send.
     */
    private static final String LOCAL_NOTIF_PREF_TEXT = "LOCAL_NOTIF_PREF_TEXT";
    private static final String PREFS_NAME = "MEnginePreferences";
    /**
     * Passed to startActivityForResult for the share chooser, so onActivityResult can recognise
     * its return.
     */
    private static final int SHARE_EXTENSION_REQUEST_CODE = 8347;
    /**
     * Set by ShareExtension before the download starts, and used by ShareContent as the
     * FileProvider authority.
     */
    protected String mShareAuthority;

    /**
     * Static reference set in onCreate; ShareContent and getAndroidId_new read it instead of the
     * enclosing instance.
     */
    public static MEngineActivity mContext = null;
    public MEngineGLSurfaceView mGLView;


    public String mObbFullPathName;

    /**
     * Starts empty in the constructor; onCreate appends the JVM's http.agent system property.
     */
    public StringBuilder mUserAgent;
    public Handler mMainThreadHandler;
    private String fileDirectory;
    public float mScreenMagnitude;
    public String mVersionName;
    /**
     * Free memory in MiB captured once in onCreate; it stays -1 until then.
     */
    public int availMemory = -1;
    /**
     * Shared between ShareContent's onPreExecute, which creates and shows it, and onPostExecute,
     * which dismisses it.
     */
    private ProgressDialog pDialog;

    public MEngineActivity() {
        mUserAgent = new StringBuilder();
    }


    public boolean mDeveloperMode = false;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
       // Both calls run before super.onCreate, so the screen size is measured and landscape is
       // requested before any content view exists.
       setScreenMagnitude();
       ChangeOrientation();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hide the system UI again whenever it becomes visible
            final View decorView = getWindow().getDecorView();

            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(final int visibility) {
                    // Whenever the system bars reappear (the fullscreen flag is cleared, e.g.
                    // after a swipe), immersive mode is requested again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        MEngineActivity.this.hideSystemUI();
                    }
                }
            });
        }
        super.onCreate(savedInstanceState);
        mContext = this;
        mMainThreadHandler = new Handler(Looper.getMainLooper());


        try {
            // getExtras() returns null when the launching intent has no extras; the resulting
            // NullPointerException is caught and mObbFullPathName stays null.
            mObbFullPathName = getIntent().getExtras().getString("KD_OBB_PATH");
        } catch (NullPointerException e) {
            Log.d(TAG, "obb path is not set");
        }

        fileDirectory = this.getFilesDir().getAbsolutePath();

        ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // availMem is in bytes, so dividing by 1048576 gives whole MiB, e.g. 2147483648 bytes
        // becomes 2048.
        availMemory = (int)(memInfo.availMem / 1048576L);

        mUserAgent.append(System.getProperty("http.agent"));

        try {
            mVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; 
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands in for the version when the package lookup fails.
            mVersionName = "";
        }
        
        Log.v(TAG, "Application version: " + mVersionName);

        // retrieve developer mode setting if there is one.
        final int dev_mode_resId = getResources().getIdentifier("developer_mode", "bool", getPackageName());
        // getIdentifier returns 0 when the app defines no developer_mode bool resource, and
        // mDeveloperMode then stays false.
        if (dev_mode_resId != 0) {
            mDeveloperMode = getResources().getBoolean(dev_mode_resId);
            Log.v(TAG, "Developer Mode: " + mDeveloperMode);
        }

        // init comes last because it builds mGLView, which onResume and onPause dereference
        // directly.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.mGLView.onResume();

        // Refreshes the clipboard text each time the activity regains focus.
        MEngineHelper.getClipboardTextMain();
    }

    @Override
    public void onPause() {
        super.onPause();

        this.mGLView.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 4291 only re-hides the system UI, after a 500 ms delay. Every other code goes to
        // MFacebookManager and MTwitterManager.
        if( requestCode == 4291 ) {
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSystemUI();
                }
            },500);
        } else {
            MFacebookManager.onActivityResult(requestCode, resultCode, data);
            MTwitterManager.onActivityResult(requestCode, resultCode, data);
        }

        // This check is independent of the branch above, so the share code also reaches the two
        // manager classes before the native callback fires.
        if( requestCode == SHARE_EXTENSION_REQUEST_CODE ) {
            nativeShareExtensionCallback();
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the back key never finishes the activity.
        return;
    }


    private void init() {

        MEngineHelper.init(this, this);

        // FILL_PARENT makes the frame cover the whole window.
        final ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams (
                                                    ViewGroup.LayoutParams.FILL_PARENT ,
                                                    ViewGroup.LayoutParams.FILL_PARENT);

        final FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(framelayout_params);

        // Zero width keeps the text field from taking any screen space while it still sits in the
        // layout for text input.
        final ViewGroup.LayoutParams edittext_layout_params =  new ViewGroup.LayoutParams (
                                                        0,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
        
        final MEngineEditText edittext = new MEngineEditText(this);
        edittext.setLayoutParams(edittext_layout_params);

        this.mGLView = new MEngineGLSurfaceView(this);

        // Requests a 32-bit RGBA surface before the renderer is attached.
        this.mGLView.getHolder().setFormat(PixelFormat.RGBA_8888);
        this.mGLView.setMEngineRenderer(new MEngineRenderer());
        this.mGLView.setMengineEditText(edittext);
        this.mGLView.setParentActivity(this);

        // Index 0 puts the GL view at the bottom of the frame, with the text field added above it
        // at index 1.
        frameLayout.addView(this.mGLView,0);
        frameLayout.addView(edittext,1);

        setContentView(frameLayout);
    }

    public void SetContentView() {}
    public void SetProgressBar() {}

    /**
     * Queue a {@link Runnable} to execute on the GL Thread. Does nothing if the GL Surface view hasn't been created.
     * @param pRunnable The {@link Runnable} to execute
     *
     * @see android.opengl.GLSurfaceView#queueEvent(Runnable)
     */
    public void runOnGLThread(final Runnable pRunnable) {
        // Runnables queued before init has created the view are dropped silently.
        if(this.mGLView != null) {
            this.mGLView.queueEvent(pRunnable);
        }
    }

        /**
         * Queue a {@link Runnable} to execute on the Main Thread. 
         * @param pRunnable The {@link Runnable} to execute
         */
    public void runOnMainThread(final Runnable pRunnable) {

        // Requires onCreate to have run, since the handler is created there; any thread may call
        // this.
        this.mMainThreadHandler.post(pRunnable);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @SuppressLint({ "NewApi", "Override" }) 
    private void setScreenMagnitude() {

        int widthPixels;
        int heightPixels;

        WindowManager windowManager =   getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        widthPixels = displayMetrics.widthPixels;
        heightPixels = displayMetrics.heightPixels;

        //includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            try {
                widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }

        //includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                widthPixels = realSize.x;
                heightPixels = realSize.y;
            } catch (Exception ignored) {
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Pixels divided by dots per inch give inches per axis, and the diagonal follows from
        // Pythagoras: 1080 by 1920 pixels at 400 dpi gives 2.7 and 4.8 inches, and sqrt(7.29 +
        // 23.04) is about 5.507.
        double x = Math.pow(widthPixels/dm.xdpi,2);
        double y = Math.pow(heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);

        // Rounds to one decimal place, e.g. 5.507 becomes 55 tenths and then 5.5, which is below
        // 8, so the device counts as a phone.
        mScreenMagnitude = (float)(Math.round(screenInches * 10.0)/10.0);

        Log.d(TAG, "IsPhone : " + String.valueOf(mScreenMagnitude < MAGIC_PHONE_TABLET_LINE));
        Log.d(TAG, "Screen inches : " + String.valueOf(mScreenMagnitude));
    }

    public float GetScreenMagnitude()
    {
        return mScreenMagnitude;
    }

    /**
     * Always asks for landscape: API 8 and older get fixed landscape; later versions follow the
     * sensor between both landscape sides when the auto-rotate setting is 1, and otherwise lock to
     * the side matching the current rotation.
     */
    public void ChangeOrientation() {
        hideSystemUI();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            int autoOrientationIsEnable =
                    Settings.System.getInt(getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION, 0);
            if( autoOrientationIsEnable == 1 )
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else
            {
                int forcedRotation = getWindowManager().getDefaultDisplay().getRotation();
                // Rotations 0 and 90 map to normal landscape; 180 and 270 map to reverse
                // landscape.
                if( forcedRotation == Surface.ROTATION_0 || forcedRotation == Surface.ROTATION_90 )
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
        }
    }

    /**
     * Immersive sticky mode hides the status and navigation bars while keeping the layout stable;
     * below API 19 nothing changes.
     */
    public void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    public String GetObbFullPathName() {
        return mObbFullPathName;
    }

    public String GetFileDirectory() {
        return fileDirectory;
    }

    public boolean GetDeveloperMode() {
        return mDeveloperMode;
    }

    /**
     * Posted to the main thread because the flag is applied to the view; the getter below reads it
     * on the caller's thread.
     */
    public void SetDeviceSleepMode(final boolean enabled) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mGLView.setDeviceSleepMode(enabled);
            }
        });
    }


    public boolean GetDeviceSleepMode() {
        return mGLView.getDeviceSleepMode();
    }

    /**
     * Base implementations of these protected methods do no real work: authentication and
     * achievement reports answer GAMECENTER_ERROR at once, and the others are empty, so subclasses
     * may override them.
     */
    protected void GameCenterAuthenticate()
   {
        nativeGameCenterCallback("login",GAMECENTER_ERROR);
   }

    protected void GameCenterShowLeaderboards(String category)
   {
   }

    protected void GameCenterReportAchievement(String id,float progress)
   {
       nativeGameCenterCallback("report",GAMECENTER_ERROR);
   }

    protected void GameCenterSetPoint(String category,int point)
   {

   }



    protected void GameCenterLoadAchievements()
   {
   }

    protected boolean GameCenterIsPlayerAuthenticated()
   {
       // Without an override the player is never authenticated and the player id is empty.
       return false;
   }

   protected String GameCenterGetPlayerId()
   {
       return "";
   }

    protected void GameCenterStart() {
    }
    protected void GameCenterStop() {
    }

    protected void GameCenterHandleCallback(String key, int error) {
        // Forwards any key and error code straight to native code on the caller's thread.
        nativeGameCenterCallback(key, error);
    }
    public void LoginToGoogle()
    {
        // Opens the store listing for this package; if no app handles the market scheme, the same
        // listing is opened as a web page.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                String appName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + appName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "http://play.google.com/store/apps/details?id=" + appName)));
                }
            }
        });
    }

    public boolean isNotificationsEnable() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    public void LocalNotifSend(final String pText, final String pId, final double pTimer, final String pSoundName) {
        final MEngineActivity activity = this;
        mMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                // The receiver class is looked up as the package name plus ".NotifBroadcast"; when
                // it does not exist the request is ignored.
                Class<?> notif_cls = null;
                try {
                    notif_cls = Class.forName(getPackageName() +".NotifBroadcast");
                } catch (ClassNotFoundException e) {
                }
                if (notif_cls != null){
                    SharedPreferences settings = getSharedPreferences(LOCAL_NOTIF_PREF_IDS, MODE_PRIVATE);
                    // A game id already in the preferences keeps its numeric id, so sending it
                    // again replaces its alarm instead of adding one.
                    int tId = settings.getInt(pId, -1);

                    if (tId == -1){
                        // find the lowest id not yet used by a stored notification
                        boolean tfind = false;
                        int tcand_id = -1;
                        // Each pass rereads all stored ids and stops at the first candidate not in
                        // use: with ids 0, 1 and 3 stored, candidates 0 and 1 are taken and 2 is
                        // chosen; an empty file yields 0.
                        while (!tfind) {
                            boolean texist = false;
                            tcand_id++;
                            Map<String, ?> keys = settings.getAll();
                            if (keys != null) {
                                for (Map.Entry<String, ?> entry : keys.entrySet()) {
                                    // The cast holds because this class writes the file only
                                    // through putInt.
                                    Integer id = (Integer) entry.getValue();
                                    if (id == tcand_id) {
                                        texist = true;
                                    }
                                }
                            }
                            if (!texist) {
                                tId = tcand_id;
                                tfind = true;
                            }
                        }

                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt(pId, tId);
                        // commit writes synchronously, so the id is stored before the alarm is
                        // set.
                        editor.commit();

                        SharedPreferences settings_text = getSharedPreferences(LOCAL_NOTIF_PREF_TEXT, MODE_PRIVATE);
                        SharedPreferences.Editor editor_text = settings_text.edit();
                        // Text is saved only when a new id is allocated; a later send with the
                        // same id keeps the first text in this file.
                        editor_text.putString(pId, pText);
                        editor_text.commit();
                    }

                    // Fractional seconds are kept: a pTimer of 2.7 schedules the alarm 2700 ms
                    // from now.
                    long tmilli = (long) (pTimer * 1000L);
                    Intent intent = new Intent(activity, notif_cls);
                    intent.putExtra("notif_id", tId);
                    intent.putExtra("notif_game_id", pId);
                    intent.putExtra("notif_text", pText);
                    // add sound option to intent only if pSoundName is valid
                    if(pSoundName != null) {
                        intent.putExtra("notif_sound", pSoundName);
                    }
                    try {
                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        // The numeric id is the request code; FLAG_UPDATE_CURRENT refreshes the
                        // extras of an existing matching PendingIntent, and AlarmManager.set
                        // replaces any alarm for it.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, tId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // RTC_WAKEUP counts from wall-clock time and wakes the device when the
                        // alarm fires.
                        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + tmilli, pendingIntent);
                    } catch(SecurityException e) {

                    }
                }
            }
        });
    }

    public void LocalNotifCancel(final String pId)
    {
        final MEngineActivity activity = this;

        mMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                Class<?> notif_cls = null;
                try {
                    notif_cls = Class.forName(getPackageName() +".NotifBroadcast");
                } catch (ClassNotFoundException e) {
                }
                if (notif_cls != null) {
                    SharedPreferences settings = getSharedPreferences(LOCAL_NOTIF_PREF_IDS, MODE_PRIVATE);
                    int tId = settings.getInt(pId, -1);

                    // Unknown game ids are ignored; a known id is kept in the preferences
                    // afterwards, so a later send reuses it.
                    if (tId != -1){
                        Intent intent = new Intent(activity, notif_cls);
                        intent.putExtra("notif_id", tId);
                        SharedPreferences settings_text = getSharedPreferences(LOCAL_NOTIF_PREF_TEXT, MODE_PRIVATE);
                        intent.putExtra("notif_text", settings_text.getString(pId, ""));
                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        // The rebuilt intent matches the scheduled one by target class and request
                        // code, since intent matching ignores extras.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, tId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // Cancelling the PendingIntent and removing the alarm together ensures the
                        // broadcast cannot fire later.
                        pendingIntent.cancel();
                        am.cancel(pendingIntent);
                    }
                }
            }
        });
    }


    public void LocalNotifCancelAll()
    {
        final MEngineActivity activity = this;

        mMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                Class<?> notif_cls = null;
                try {
                    notif_cls = Class.forName(getPackageName() +".NotifBroadcast");
                } catch (ClassNotFoundException e) {
                }
                if (notif_cls != null) {
                    SharedPreferences settings = getSharedPreferences(LOCAL_NOTIF_PREF_IDS, MODE_PRIVATE);
                    Map<String, ?> keys = settings.getAll();
                    if (keys != null) {
                        // Applies the same cancel steps to every id in the preference file; the
                        // stored entries are left in place.
                        for (Map.Entry<String, ?> entry : keys.entrySet()) {
                            Integer tId = (Integer) entry.getValue();
                            Intent intent = new Intent(activity, notif_cls);
                            intent.putExtra("notif_id", tId);
                            SharedPreferences settings_text = getSharedPreferences(LOCAL_NOTIF_PREF_TEXT, MODE_PRIVATE);
                            intent.putExtra("notif_text", settings_text.getString(entry.getKey(), ""));
                            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, tId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            pendingIntent.cancel();
                            am.cancel(pendingIntent);
                        }
                    }
                }
            }
        });
    }

    public void ClearBadges()
    {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                NotificationManager nm =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Removes every notification this app currently shows; alarms that are still
                // pending are not affected.
                nm.cancelAll();
            }
        });
    }


    public void SetRequestPurchaseData(final String pMessage,final String pData)
    {
        // Purchase results are handed to native code on the GL thread, and are dropped if the GL
        // view does not exist yet.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MEngineActivity.nativeSetRequestPurchaseData(pMessage,pData);
            }
        });
    }

    public void SetProductDetailsData(final String pMessage)
    {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MEngineActivity.nativeSetProductDetailsData(pMessage);
            }
        });
    }

    public void SetStringForKey(String key,String data)
    {
        // Writes to the MEnginePreferences file; commit blocks until the value is stored.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, data);

        editor.commit();
    }

    public boolean IsPhoneDevice()
    {

        // True when the rounded diagonal from setScreenMagnitude is below 8 inches.
        return (mScreenMagnitude < MAGIC_PHONE_TABLET_LINE);
    }

    public boolean isDesktopMode()
    {
        return false;
    }


    public boolean isWindowedMode()
    {
        // Multi-window mode exists only from API 24, so older devices always report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&  isInMultiWindowMode();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @SuppressLint({ "NewApi", "Override" })
    public Pair<Integer,Integer> getDisplaySize() {

        int widthPixels;
        int heightPixels;

        WindowManager windowManager =   getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        widthPixels = displayMetrics.widthPixels;
        heightPixels = displayMetrics.heightPixels;

        //includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            try {
                widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }

        //includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                widthPixels = realSize.x;
                heightPixels = realSize.y;
            } catch (Exception ignored) {
            }
        }

        return Pair.create(widthPixels,heightPixels);
    }

    public int getTotalMemory(){
        String[] tokens;
        long totalMemory = -1;

        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            String firstLine = reader.readLine();//meminfo
            // The first line of /proc/meminfo has the form "MemTotal: 3882056 kB", so tokens[1] is
            // the total in kB.
            tokens = firstLine.split("\\s+");
            for (String num : tokens) {
                Log.i(firstLine, num + "\t");
            }
            //total Memory
            totalMemory = Integer.parseInt(tokens[1]) / 1024;
            reader.close();
        }catch(IOException e){
            // A read failure reports -1.
            totalMemory = -1;
        }

        return (int)totalMemory;
    }

    public void openSettings() {
        // Opens the system page for this app's details.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        i.setData(uri);
        startActivity(i);
    }

    protected void ShareExtension(final String title, final String text, final String imgLink) {
        // The authority is derived from the package name and must be set before ShareContent runs.
        mShareAuthority = getPackageName() + ".fileprovider";
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The task is created and executed on the main thread, as AsyncTask requires.
                new ShareContent().setTitle(title).execute(text, imgLink);
            }
        });
    }

    protected class ShareContent extends AsyncTask<String, Void, Intent> {
        /**
         * Chooser title used until setTitle replaces it.
         */
        String title = "Share using";

        public ShareContent setTitle(String title) {
            this.title = title;
            return this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the download and blocks the user with a
            // non-cancellable dialog.
            pDialog = new ProgressDialog(MEngineActivity.mContext);
            pDialog.setMessage("Share...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Intent doInBackground(String... args) {
            // Expects exactly two arguments: the share text and the image URL.
            String textShare = args[0];
            String imageUrl = args[1];

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, textShare);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Text only unless the image below is attached.
            shareIntent.setType("text/plain");

            try {
                // ********** download image *********
                URL url = new URL(imageUrl);
                HttpURLConnection con = (HttpURLConnection) url
                        .openConnection();
                // Any response other than HTTP 200 leaves a text-only share.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = new BufferedInputStream(con.getInputStream());

                    File imagePath = new File(getApplicationContext().getFilesDir(), "images");

                    if (!imagePath.exists() && !imagePath.mkdir()) {
                        throw new IOException("Cannot create image folder");
                    }
                    // The same file name is reused, so each share overwrites the previous image.
                    File downloadFile = new File(imagePath, "downloaded_image.png");

                    FileOutputStream fos = new FileOutputStream(downloadFile);
                    byte[] buf = new byte[1024];
                    int ch = -1;

                    while ((ch = is.read(buf)) != -1) {
                        fos.write(buf, 0, ch);
                    }
                    fos.close();
                    is.close();

                    // FileProvider turns the private file into a content URI, which the
                    // read-permission flag lets the receiving app open.
                    Uri contentUri = FileProvider.getUriForFile(
                            getApplicationContext(),
                            mShareAuthority,
                            downloadFile);

                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                }
            } catch (IOException e) {
                // Any I/O failure, including a bad URL, falls back to sharing just the text.
                shareIntent.setType("text/plain");
            }
            return shareIntent;
        }

        @Override
        protected void onPostExecute(Intent shareIntent) {
            pDialog.dismiss();
            // The request code makes onActivityResult call nativeShareExtensionCallback when the
            // chooser returns.
            MEngineActivity.this.startActivityForResult(Intent.createChooser(shareIntent, title), SHARE_EXTENSION_REQUEST_CODE);
        }
    }


    public int getAvailableMemory() {
        // Returns the onCreate snapshot in MiB, not a current value.
        return availMemory;
    }

    public String getAdvertisingId() {
        return "";
    }

    public String getAndroidId() {
        // Returns the OpenUDID value, or an empty string when none is available.
        String id = OpenUDID_manager.getOpenUDID();
        if (id == null) {
            id = "";
        }
        return id;
    }

    public String getAndroidId_new() {
        // Reads Settings.Secure.ANDROID_ID through the static mContext.
        return Settings.Secure.getString(MEngineActivity.mContext.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setPointerIcon(PointerIcon icon) {
        // Forwards the pointer icon to the GL view.
        mGLView.setCustomPointerIcon(icon);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Kill the whole process when the activity is destroyed
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    /**
     * MEngineHelperListener implementation
     */
    public void onDestroyHook() {
        // Called through the MEngineHelperListener interface and ends the process in the same way.
        android.os.Process.killProcess(android.os.Process.myPid());
    }



}
