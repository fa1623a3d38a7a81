// Stand-in for PlayFab's client API, the game's server: accounts kept in memory (for the process)
// keyed by device id; the same id always logs into the same player. Results reach the callback on
// the main thread.
package com.playfab;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ClientAPI {
    public interface LoginWithAndroidDeviceID {
        void OnResult(LoginResult result);
        void OnError(PlayFabError error);
    }

    // device id -> player id
    private static final Map<String, String> sAccounts = new HashMap<String, String>();
    private static final SecureRandom sRandom = new SecureRandom();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public ClientAPI(Context context) {
    }

    public void LoginWithAndroidDeviceID(LoginWithAndroidDeviceIDRequest request, final LoginWithAndroidDeviceID callback) {
        String deviceId = request.AndroidDeviceId;
        String playFabId = null;
        boolean created = false;
        String errorMessage = null;

        if (deviceId == null || deviceId.isEmpty()) {
            errorMessage = "AndroidDeviceId is required";
        } else {
            synchronized (sAccounts) {
                playFabId = sAccounts.get(deviceId);
                if (playFabId == null) {
                    if (request.CreateAccount) {
                        playFabId = String.format("%016X", sRandom.nextLong());
                        sAccounts.put(deviceId, playFabId);
                        created = true;
                    } else {
                        errorMessage = "AccountNotFound: no account for AndroidDeviceId " + deviceId;
                    }
                }
            }
        }

        final PlayFabError error = errorMessage != null ? new PlayFabError(errorMessage) : null;
        final LoginResult result = error == null ? new LoginResult(playFabId, created) : null;
        mMainHandler.post(new Runnable() {
            public void run() {
                if (error != null) {
                    callback.OnError(error);
                } else {
                    callback.OnResult(result);
                }
            }
        });
    }
}
