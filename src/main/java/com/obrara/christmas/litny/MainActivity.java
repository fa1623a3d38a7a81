/*
 * Hosts the game's Android activity on top of the engine's base activity. Loading the native "SG"
 * library when the class initializes lets the engine's native init run at the start of onCreate,
 * before the base class's own setup; Crashlytics is then started through Fabric. The lifecycle
 * overrides only forward to the base class. playfabLogin sends a PlayFab device-ID login that logs
 * in or creates an account and logs the outcome.
 */
package com.obrara.christmas.litny;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.selmelia.mengine.lib.MEngineActivity;
import com.playfab.ClientAPI;
import com.playfab.LoginResult;
import com.playfab.LoginWithAndroidDeviceIDRequest;
import com.playfab.PlayFabError;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends MEngineActivity
{
    static
    {
        // Runs once when the class is first initialized, before onCreate, so the native methods
        // are bound before their first call.
        System.loadLibrary( "SG" );
    }

    private native static void nativeMainActivityInit( MainActivity pActivity );

    private native static void nativeMainActivityDestroy();

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Comes before super.onCreate, so the native engine side already holds this activity when
        // the base class sets itself up.
        nativeMEngineActivityInit( this );
        super.onCreate( savedInstanceState );

        // The developer_mode flag is read but does not affect Crashlytics setup
        String packageName = getApplicationContext().getPackageName();
        // getIdentifier returns 0 when no such boolean resource exists, and the check keeps
        // getBoolean from being asked for an unknown id.
        int resourceId = getApplicationContext().getResources().getIdentifier( "developer_mode", "bool", packageName );
        if( resourceId != 0 )
        {
            getApplicationContext().getResources().getBoolean( resourceId );
        }
        Fabric.with( this, new Crashlytics() );
    }

    @Override
    public void onDestroyHook()
    {
        // The native engine is shut down before the base class's own destroy hook runs.
        nativeMEngineActivityKill();
        super.onDestroyHook();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Ignores its argument and returns true for every input.
     */
    public boolean someBoolMethod( final String pString )
    {
        return true;
    }

    public void playfabLogin() {
        ClientAPI playfab = new ClientAPI(this);
        LoginWithAndroidDeviceIDRequest playfabRequest = new LoginWithAndroidDeviceIDRequest();

        /* describe the device */
        playfabRequest.AndroidDevice = Build.MANUFACTURER + " " + Build.MODEL;
        // ANDROID_ID from the secure settings is the identifier PlayFab links to the account.
        playfabRequest.AndroidDeviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        playfabRequest.OS = Build.VERSION.RELEASE;

        playfabRequest.CreateAccount = true; // create a new User if not exists

        // OnResult logs the full result at verbose level, and OnError logs only the error message.
        ClientAPI.LoginWithAndroidDeviceID loginWithAndroidDeviceIDCallback = new ClientAPI.LoginWithAndroidDeviceID() {
            @Override
            public void OnResult(LoginResult result) {
                Log.v("PLAYFAB", result.toString());
            }

            @Override
            public void OnError(PlayFabError error) {
                Log.e("PLAYFAB", error.ErrorMessage);
            }
        };

        playfab.LoginWithAndroidDeviceID(playfabRequest, loginWithAndroidDeviceIDCallback);
    }
}
